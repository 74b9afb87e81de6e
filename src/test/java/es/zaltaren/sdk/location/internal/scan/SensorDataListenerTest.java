/*
 * Drives SensorDataListener directly with events built by Robolectric, without registering it with
 * a SensorManager. It checks two results: the motion flag on PhoneInHandDetector's shared
 * instance, and the compass statuses that StatusReporter passes to its static listener. The
 * detector is a singleton, so the second half of the first test starts from whatever state the
 * first half left in it.
 */
package es.zaltaren.sdk.location.internal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.utils.location.status.StatusReporter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorDataListenerTest {

    /**
     * The timestamp is in nanoseconds, as in a real SensorEvent, and the values go in the order
     * given, which for the accelerometer is x, then y, then z.
     */
    private static void feed(SensorDataListener listener, Sensor sensor, long ns, float... values) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(ns).setValues(values).build());
    }

    /** Walking-like acceleration is reported as moving at 2 Hz, but not while the light reads 0. */
    @Test
    public void motionIsGatedEveryHalfSecondAndByLight() {
        SensorDataListener listener = new SensorDataListener(false);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        long t = 1_000_000_000L;
        // Samples are 20 ms apart for i = 0..25, so 26 readings span exactly 500 ms, from 1.00 s
        // to 1.50 s, with z swinging between 14 and 6 on each sample.
        for (int i = 0; i <= 25; i++, t += 20_000_000L) {
            feed(listener, accelerometer, t, 1f, 2f, i % 2 == 0 ? 14f : 6f);
        }
        assertTrue(PhoneInHandDetector.getInstance().getMotionData().moving);

        // The dark reading comes at 1.52 s. The 25 samples below then run from 1.52 s to 2.00 s,
        // ending 500 ms after the first run's last sample.
        feed(listener, light, t, 0f);
        for (int i = 0; i < 25; i++, t += 20_000_000L) {
            feed(listener, accelerometer, t, 1f, 2f, i % 2 == 0 ? 14f : 6f);
        }
        assertFalse(PhoneInHandDetector.getInstance().getMotionData().moving);
    }

    /** A low-accuracy magnetometer asks the app for a compass calibration, on the main thread. */
    @Test
    public void magnetometerAccuracyReportsCompassStatus() {
        final List<LocationStatus> statuses = new ArrayList<>();
        StatusReporter.setListener(new StatusReporter.Listener() {
            @Override
            public void onStatusChanged(LocationStatus status) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                statuses.add(status);
            }
        });
        SensorDataListener listener = new SensorDataListener(false);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        // idle() runs any deliveries queued on the main looper before the list is checked, and
        // both accuracy changes must arrive in call order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(LocationStatus.COMPASS_CALIBRATION_NEEDED, LocationStatus.COMPASS_CALIBRATION_NOT_NEEDED), statuses);
        // Clears the static listener so later tests do not add to this test's list.
        StatusReporter.setListener(null);
    }
}
