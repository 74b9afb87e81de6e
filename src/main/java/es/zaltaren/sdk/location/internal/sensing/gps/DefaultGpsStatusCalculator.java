/*
 * Averages the SNR of the satellites heard, and separately of those heard that are in the fix,
 * then sets the environment by comparing the first mean with the configured threshold.
 * calculateStatus stores all three figures in fields; the getters return the values of the last
 * call and stay 0 before the first.
 */
package es.zaltaren.sdk.location.internal.sensing.gps;

import android.location.GpsSatellite;

import es.zaltaren.sdk.location.internal.classifier.config.ClassifierConfig;

import java.util.List;

/**
 * OUTDOOR when the mean SNR of the satellites heard (SNR above 0) is above the classifier's
 * threshold, INDOOR when it is not, UNKNOWN when none is heard.
 */
public final class DefaultGpsStatusCalculator implements GpsStatusCalculator {
    private final ClassifierConfig config;
    private float snr;
    private float icaoSnr;
    private Proportion icaoProportion = new Proportion(0f);

    public DefaultGpsStatusCalculator(ClassifierConfig config) {
        this.config = config;
    }

    @Override
    public Status calculateStatus(List<GpsSatellite> satellites) {
        float sum = 0f;
        float fixSum = 0f;
        int heard = 0;
        int inFix = 0;
        for (GpsSatellite satellite : satellites) {
            // A satellite with SNR 0 or below is skipped entirely, so it counts as neither heard
            // nor in the fix even when usedInFix is true.
            if (satellite.getSnr() > 0) {
                sum += satellite.getSnr();
                heard++;
                if (satellite.usedInFix()) {
                    fixSum += satellite.getSnr();
                    inFix++;
                }
            }
        }
        snr = heard == 0 ? 0f : sum / heard;
        icaoSnr = inFix == 0 ? 0f : fixSum / inFix;
        // Example: SNRs 30, 20, 0 and 40, with 30 and 40 in the fix, give snr 30, icaoSnr 35 and
        // proportion 2/3.
        icaoProportion = new Proportion(heard == 0 ? 0f : (float) inFix / heard);
        if (heard == 0) {
            return Status.UNKNOWN;
        }
        // A mean exactly equal to the threshold gives INDOOR.
        return snr > config.threshold ? Status.OUTDOOR : Status.INDOOR;
    }

    @Override
    public float getSnr() {
        return snr;
    }

    @Override
    public float getIcaoSnr() {
        return icaoSnr;
    }

    @Override
    public Proportion getIcaoProportion() {
        return icaoProportion;
    }
}
