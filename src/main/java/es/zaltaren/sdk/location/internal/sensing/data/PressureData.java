package es.zaltaren.sdk.location.internal.sensing.data;

import es.zaltaren.sdk.location.internal.sensor.sample.PressureSample;

/**
 * A barometer event: epoch milliseconds, hPa and the seconds since the previous event.
 */
public final class PressureData implements PressureSample {
    public final long timestamp;
    public final float pressure;
    public final float dt;

    public PressureData(long timestamp, float pressure, float dt) {
        this.timestamp = timestamp;
        this.pressure = pressure;
        this.dt = dt;
    }
}
