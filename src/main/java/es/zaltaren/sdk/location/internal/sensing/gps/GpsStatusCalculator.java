package es.zaltaren.sdk.location.internal.sensing.gps;

import android.location.GpsSatellite;

import java.util.List;

/**
 * Reads a GNSS status: the mean SNR of the satellites heard, the mean SNR and the share of those
 * used in the fix, and the environment they suggest.
 */
public interface GpsStatusCalculator {

    enum Status {
        UNKNOWN,
        INDOOR,
        OUTDOOR
    }

    final class Proportion {
        public final float value;

        public Proportion(float value) {
            this.value = value;
        }
    }

    Status calculateStatus(List<GpsSatellite> satellites);

    float getSnr();

    float getIcaoSnr();

    Proportion getIcaoProportion();
}
