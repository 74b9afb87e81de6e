package es.zaltaren.sdk.location.internal.sensor.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import es.zaltaren.sdk.location.internal.scan.SensorDataListener;
import es.zaltaren.sdk.location.internal.scan.SensorSet;

/**
 * The device sensors that positioning listens to, grouped by rate: the barometer slow (10 Hz),
 * the accelerometer and the gyroscope fast (200 Hz), the magnetometer at the normal rate.
 */
public final class SensorCollector extends SensorSet {
    public final Sensor slowSensor;
    public final Sensor fastSensor;
    public final Sensor normalSensor;
    public final Sensor secondFastSensor;

    public SensorCollector(Context context, SensorDataListener listener) {
        super(context);
        this.sensorListener = listener;
        this.slowSensor = pressure;
        this.fastSensor = accelerometer;
        this.normalSensor = magnetometer;
        this.secondFastSensor = gyroscope;
    }

    public void register() {
        register(slowSensor, 100000);
        register(fastSensor, 5000);
        register(normalSensor, SensorManager.SENSOR_DELAY_NORMAL);
        register(secondFastSensor, 5000);
    }

    public void unregister() {
        sensorManager.unregisterListener(sensorListener);
    }

    private void register(Sensor sensor, int periodUs) {
        if (sensor != null) {
            sensorManager.registerListener(sensorListener, sensor, periodUs);
        }
    }
}
