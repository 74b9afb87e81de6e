package es.zaltaren.sdk.location.internal.sensor.data;

/**
 * A motion or pressure reading recorded by a calibration: the Android sensor type and its values.
 */
public final class SensorScanData {
    public final long timestamp;
    public final int type;
    public final float[] values;

    public SensorScanData(long timestamp, int type, float[] values) {
        this.timestamp = timestamp;
        this.type = type;
        this.values = values;
    }
}
