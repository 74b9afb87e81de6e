package es.zaltaren.sdk.location.internal.sensor.data;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

/**
 * A ground-truth mark of a calibration: where the user said they stood, and when.
 */
public final class GtScanData {
    public final long timestamp;
    public final CartesianCoordinate position;

    public GtScanData(long timestamp, CartesianCoordinate position) {
        this.timestamp = timestamp;
        this.position = position;
    }
}
