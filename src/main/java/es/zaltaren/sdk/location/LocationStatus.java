package es.zaltaren.sdk.location;

/**
 * States of a location request reported to {@link LocationListener#onStatusChanged}.
 */
public enum LocationStatus {
    STARTING,
    CALCULATING,
    PREPARING_POSITIONING_MODEL,
    USER_NOT_IN_BUILDING,
    GLOBAL_LOCATION_NOT_FOUND,
    WIFI_SCAN_THROTTLED,
    BLE_NOT_AVAILABLE,
    BLE_SENSOR_DISABLED_BY_USER,
    COMPASS_CALIBRATION_NEEDED,
    COMPASS_CALIBRATION_NOT_NEEDED,
    STOPPED
}
