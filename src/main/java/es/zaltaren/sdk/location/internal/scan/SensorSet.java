/*
 * Looks up the device's default gyroscope, magnetometer, accelerometer, light and pressure sensors
 * once, at construction, and exposes them together with the SensorManager. getDefaultSensor
 * returns null for any sensor the device lacks, so each of those fields may be null. hasGyroscope
 * comes from the package manager's feature flag, separately from the gyroscope lookup, so the two
 * can disagree. sensorListener is left for callers to assign.
 */
package es.zaltaren.sdk.location.internal.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_GYROSCOPE;
import static android.hardware.Sensor.TYPE_LIGHT;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static android.hardware.Sensor.TYPE_PRESSURE;

public class SensorSet {
    private static final String TAG = SensorSet.class.getSimpleName();
    public final SensorManager sensorManager;

    public final Sensor gyroscope;
    public final Sensor magnetometer;
    public final Sensor accelerometer;
    public final Sensor light;
    public final Sensor pressure;

    public SensorDataListener sensorListener;
    public boolean hasGyroscope;

    public SensorSet(Context context) {
        // Sensors
        PackageManager pm = context.getPackageManager();
        hasGyroscope = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        gyroscope = sensorManager.getDefaultSensor(TYPE_GYROSCOPE);
        magnetometer = sensorManager.getDefaultSensor(TYPE_MAGNETIC_FIELD);
        accelerometer = sensorManager.getDefaultSensor(TYPE_ACCELEROMETER);
        light = sensorManager.getDefaultSensor(TYPE_LIGHT);
        pressure = sensorManager.getDefaultSensor(TYPE_PRESSURE);
    }

    public static void release() {
        // Does nothing
    }
}
