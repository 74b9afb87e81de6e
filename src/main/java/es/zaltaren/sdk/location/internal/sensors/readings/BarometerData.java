package es.zaltaren.sdk.location.internal.sensors.readings;

/**
 * The latest barometer reading in hPa; timestamp 0 means none yet.
 */
public final class BarometerData {
    public final long timestamp;
    public final float pressure;

    public BarometerData(long timestamp, float pressure) {
        this.timestamp = timestamp;
        this.pressure = pressure;
    }
}
