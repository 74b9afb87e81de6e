package es.zaltaren.sdk.location.internal.sensing.data;

import es.zaltaren.sdk.location.internal.sensor.sample.MagnetometerSample;

/**
 * A magnetometer event: epoch milliseconds, µT per axis, the seconds since the previous event and
 * the sensor's accuracy.
 */
public final class MagnetometerData implements MagnetometerSample {
    public final long timestamp;
    public final float[] values;
    public final float dt;
    public final int accuracy;

    public MagnetometerData(long timestamp, float[] values, float dt, int accuracy) {
        this.timestamp = timestamp;
        this.values = values.clone();
        this.dt = dt;
        this.accuracy = accuracy;
    }
}
