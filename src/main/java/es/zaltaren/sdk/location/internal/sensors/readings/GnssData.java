package es.zaltaren.sdk.location.internal.sensors.readings;

import android.location.GpsSatellite;

import es.zaltaren.sdk.location.internal.sensing.gps.GpsStatusCalculator;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A GNSS status snapshot: the satellites, how many are in view and in the fix, their mean SNR,
 * the mean SNR and share of those in the fix, and the environment they suggest.
 */
public final class GnssData {
    public final long timestamp;
    public final Collection<GpsSatellite> satellites;
    public final int satellitesInView;
    public final int satellitesInFix;
    public final float meanSnr;
    public final float icaoSnr;
    public final float icaoProportion;
    public final GpsStatusCalculator.Status environment;

    public GnssData(long timestamp, Collection<GpsSatellite> satellites, float meanSnr, float icaoSnr,
                    float icaoProportion, GpsStatusCalculator.Status environment) {
        this.timestamp = timestamp;
        this.satellites = new ArrayList<>(satellites);
        this.meanSnr = meanSnr;
        this.icaoSnr = icaoSnr;
        this.icaoProportion = icaoProportion;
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
