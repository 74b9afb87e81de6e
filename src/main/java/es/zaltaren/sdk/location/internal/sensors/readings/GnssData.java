package es.zaltaren.sdk.location.internal.sensors.readings;

import android.location.GpsSatellite;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A GNSS status snapshot: the satellites, how many are in view and in the fix, their mean SNR and
 * the environment it suggests.
 */
public final class GnssData {

    public enum Environment {
        UNKNOWN,
        INDOOR,
        OUTDOOR
    }

    public final long timestamp;
    public final Collection<GpsSatellite> satellites;
    public final int satellitesInView;
    public final int satellitesInFix;
    public final float meanSnr;
    public final Environment environment;

    public GnssData(long timestamp, Collection<GpsSatellite> satellites, float meanSnr, Environment environment) {
        this.timestamp = timestamp;
        this.satellites = new ArrayList<>(satellites);
        this.meanSnr = meanSnr;
        this.environment = environment;
        int inFix = 0;
        for (GpsSatellite satellite : satellites) {
            if (satellite.usedInFix()) {
                inFix++;
            }
        }
        this.satellitesInView = this.satellites.size();
        this.satellitesInFix = inFix;
    }
}
