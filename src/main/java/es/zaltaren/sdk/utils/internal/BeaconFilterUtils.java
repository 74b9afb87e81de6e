package es.zaltaren.sdk.utils.internal;

import es.zaltaren.sdk.model.location.BeaconFilter;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * Beacon filters as the scanner's regions: one per UUID, any major and minor.
 */
public final class BeaconFilterUtils {
    private BeaconFilterUtils() {
    }

    public static List<Region> convert(List<BeaconFilter> filters) {
        List<Region> regions = new ArrayList<>();
        for (BeaconFilter filter : filters) {
            regions.add(new Region(filter.getUuid(), Identifier.parse(filter.getUuid()), null, null));
        }
        return regions;
    }
}
