/*
 * Receives Android sensor events and turns accelerometer, gyroscope, magnetometer and pressure
 * samples into timestamped data objects. Each object carries the seconds elapsed since the
 * previous sample of that type and goes to the shared PhoneInHandDetector. The latest light
 * reading is kept to gate motion detection. Accumulated accelerometer time drives a roughly 2 Hz
 * poll of the native processor for motion data and its native result. Each pressure sample also
 * forwards the processor's pressure result, and magnetometer accuracy changes are reported as
 * compass calibration status.
 */
package es.zaltaren.sdk.location.internal.scan;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensing.data.AccelerometerData;
import es.zaltaren.sdk.location.internal.sensing.data.GyroscopeData;
import es.zaltaren.sdk.location.internal.sensing.data.MagnetometerData;
import es.zaltaren.sdk.location.internal.sensors.readings.MotionData;
import es.zaltaren.sdk.location.internal.sensing.data.PressureData;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.utils.location.status.StatusReporter;
import es.zaltaren.sdk.v1.nat.DefaultNativeProcessor;
import es.zaltaren.sdk.v1.nat.NativeProcessor;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_GYROSCOPE;
import static android.hardware.Sensor.TYPE_GYROSCOPE_UNCALIBRATED;
import static android.hardware.Sensor.TYPE_LIGHT;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static android.hardware.Sensor.TYPE_PRESSURE;
import static android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_LOW;
import static android.hardware.SensorManager.SENSOR_STATUS_UNRELIABLE;

public final class SensorDataListener implements SensorEventListener {
    private final String TAG = SensorDataListener.class.getSimpleName();
    /**
     * These hold the nanosecond timestamp of the last event of each type. A value of 0 means none
     * has been seen, so the first sample of each type only records its time, since no interval
     * exists yet.
     */
    private long lastGyroscopeTimestamp = 0;
    private long lastAccelerometerTimestamp = 0;
    private long lastMagnetometerTimestamp = 0;
    private long lastPressureTimestamp = 0;
    /**
     * The latest light value starts at 2.0, so motion can be flagged before any light event
     * arrives. A reading of 0 blocks the moving flag.
     */
    private float light = 2.0f;
    private boolean motionDetected = false;
    /**
     * Seconds of accelerometer time gathered since the last native poll.
     */
    private float accumulatedTime = 0f;
    public NativeProcessor nativeProcessor;
    private final long bootTimeOffset;

    public SensorDataListener(boolean useFileRecognition) {
        this.nativeProcessor = new DefaultNativeProcessor(useFileRecognition, ScanSettings.current());
        // Wall-clock time minus elapsed realtime at construction. Adding it to a since-boot
        // millisecond value gives epoch milliseconds.
        bootTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    private long toEpochMillis(SensorEvent event) {
        // Treats the event timestamp as nanoseconds on the elapsed-realtime clock. For example,
        // 5,000,000,000 ns becomes 5000 ms plus the offset, with sub-millisecond parts truncated.
        return event.timestamp / 1000000 + bootTimeOffset;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == TYPE_MAGNETIC_FIELD) {
            // UNRELIABLE or LOW accuracy asks for calibration, and any other accuracy reports that
            // none is needed. Only the magnetometer is checked.
            if (accuracy == SENSOR_STATUS_UNRELIABLE || accuracy == SENSOR_STATUS_ACCURACY_LOW) {
                StatusReporter.report(LocationStatus.COMPASS_CALIBRATION_NEEDED);
            } else {
                StatusReporter.report(LocationStatus.COMPASS_CALIBRATION_NOT_NEEDED);
            }
        }
    }

    public void onSensorChanged(SensorEvent event) {
        PhoneInHandDetector pihd = PhoneInHandDetector.getInstance();
        switch (event.sensor.getType()) {
            case TYPE_ACCELEROMETER:
                if (lastAccelerometerTimestamp != 0) {
                    // For example, timestamps of 1,000,000,000 and 1,020,000,000 ns give dt = 0.02
                    // s.
                    float dt = (event.timestamp - lastAccelerometerTimestamp) * 1e-9f;
                    pihd.onAccelerometer(new AccelerometerData(toEpochMillis(event), event.values, dt));
                    accumulatedTime += dt;
                    // At 0.02 s per sample the poll comes after about 25 samples. The counter
                    // resets to 0 instead of subtracting 0.5, so any excess beyond 0.5 s is
                    // dropped.
                    if (accumulatedTime >= 0.5) {
                        accumulatedTime = 0f;
                        // Process data with a frequency of 2Hz
                        MotionData result = nativeProcessor.getMotionData();
                        pihd.nativeResult = nativeProcessor.getNativeResult();
                        ScanSettings.current();
                        // moving is true only when ScanSettings enables motion detection, the
                        // native motionState cast to int equals 1, and the last light value is
                        // above 0. In every other case it is false, and motionDetected follows the
                        // result.
                        if (ScanSettings.useMotionDetection() && (int) result.motionState == 1 && light > 0f) {
                            result.moving = true;
                            if (!motionDetected) {
                                motionDetected = true;
                            }
                        } else {
                            result.moving = false;
                            if (motionDetected) {
                                motionDetected = false;
                            }
                        }
                        pihd.onMotion(result);
                    }
                }
                lastAccelerometerTimestamp = event.timestamp;
                break;
            case TYPE_GYROSCOPE:
            // Calibrated and uncalibrated gyroscope events share one last timestamp. The sensor
            // type goes into GyroscopeData so the receiver can tell them apart.
            case TYPE_GYROSCOPE_UNCALIBRATED:
                if (lastGyroscopeTimestamp != 0) {
                    float dt = (event.timestamp - lastGyroscopeTimestamp) * 1e-9f;
                    long gyroscopeTimestamp = toEpochMillis(event);
                    pihd.onGyroscope(new GyroscopeData(gyroscopeTimestamp, event.values, dt, event.sensor.getType()));
                }
                lastGyroscopeTimestamp = event.timestamp;
                break;
            case TYPE_MAGNETIC_FIELD:
                float dt = 0.0f;
                if (this.lastMagnetometerTimestamp != 0)
                {
                    dt = (event.timestamp - this.lastMagnetometerTimestamp) * 1e-9f;
                    long magnetometerTimestamp = toEpochMillis(event);
                    // The event's accuracy travels with the reading alongside the interval.
                    pihd.onMagnetometer(new MagnetometerData(magnetometerTimestamp, event.values, dt, event. accuracy));
                }
                this.lastMagnetometerTimestamp = event.timestamp;
                break;
            case TYPE_LIGHT:
                // Keeps only the first value, the ambient light level.
                this.light = event.values[0];
                break;
            case TYPE_PRESSURE:
                if (this.lastPressureTimestamp != 0) {
                    // dt here is the variable declared in the magnetometer case; it stays in scope
                    // across the switch and is assigned before use.
                    dt = (event.timestamp - this.lastPressureTimestamp) * 1e-09f;
                    long pressureDataTimestamp = toEpochMillis(event);
                    float pressureValue = event.values[0];
                    pihd.onPressure(new PressureData(pressureDataTimestamp, pressureValue, dt));
                    // The processor's pressure result is forwarded after every pressure sample
                    // except the first.
                    pihd.onPressureResult(this.nativeProcessor.getPressureResult());
                }
                this.lastPressureTimestamp = event.timestamp;
                break;
        }
    }


}
