package es.zaltaren.sdk.location.internal.estimation;

import static org.junit.Assert.assertEquals;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.location.internal.estimation.IndoorOutdoorEstimator.Environment;
import es.zaltaren.sdk.location.internal.satellites.SatelliteInfo;
import es.zaltaren.sdk.location.internal.satellites.SatelliteSnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Indoor/outdoor decisions from the satellites' signal, with the default threshold of 25. */
@RunWith(RobolectricTestRunner.class)
public class HmmIndoorOutdoorEstimatorTest {

    private static List<SatelliteSnapshot> seen(float... snrs) {
        List<SatelliteInfo> satellites = new ArrayList<>();
        for (float snr : snrs) {
            satellites.add(new SatelliteInfo(0, snr, 0, 0, 0, true, true, true));
        }
        return Collections.singletonList(new SatelliteSnapshot(0, satellites));
    }

    @Test
    public void strongSignalIsOutdoorTooFewSatellitesOrThresholdIsIndoor() {
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        HmmIndoorOutdoorEstimator estimator = new HmmIndoorOutdoorEstimator();
        // Satellites with SNR 0 are left out of the mean
        assertEquals(Environment.OUTDOOR, estimator.classify(seen(40, 40, 40, 40, 40, 0, 0, 0)));
        assertEquals(40f, estimator.getMeanSignal(), 0f);
        // Four satellites are too few: indoor observations, reported with a mean of 0
        estimator.classify(seen(40, 40, 40, 40));
        assertEquals(Environment.INDOOR, estimator.classify(seen(40, 40, 40, 40)));
        assertEquals(0f, estimator.getMeanSignal(), 0f);
        // A mean equal to the threshold is an indoor observation
        assertEquals(Environment.INDOOR, new HmmIndoorOutdoorEstimator().classify(seen(25, 25, 25, 25, 25)));
    }
}
