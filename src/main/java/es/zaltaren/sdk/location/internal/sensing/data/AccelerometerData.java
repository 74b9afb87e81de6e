package es.zaltaren.sdk.location.internal.sensing.data;

import es.zaltaren.sdk.location.internal.sensor.sample.AccelerationSample;

/**
 * An accelerometer event: epoch milliseconds, the three axes in m/s² and the seconds since the
 * previous event.
 */
public final class AccelerometerData implements AccelerationSample {
    public final long timestamp;
    public final float[] values;
    public final float dt;

    public AccelerometerData(long timestamp, float[] values, float dt) {
        this.timestamp = timestamp;
        this.values = values.clone();
        this.dt = dt;
    }

    @Override
    public float getX() {
        return values[0];
    }

    @Override
    public float getY() {
        return values[1];
    }

    @Override
    public float getZ() {
        return values[2];
    }
}
