package es.zaltaren.sdk.model.calibration;

/**
 * The kinds of calibration scans the server keeps per floor.
 */
public enum ScansType {
    WIFI, BLE, GT
}
