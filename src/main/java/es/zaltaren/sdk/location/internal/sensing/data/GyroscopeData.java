package es.zaltaren.sdk.location.internal.sensing.data;

import es.zaltaren.sdk.location.internal.sensor.sample.GyroscopeSample;

/**
 * A gyroscope event (calibrated or not, as type tells): epoch milliseconds, rad/s per axis and the
 * seconds since the previous event.
 */
public final class GyroscopeData implements GyroscopeSample {
    public final long timestamp;
    public final float[] values;
    public final float dt;
    public final int type;

    public GyroscopeData(long timestamp, float[] values, float dt, int type) {
        this.timestamp = timestamp;
        this.values = values.clone();
        this.dt = dt;
        this.type = type;
    }
}
