package es.zaltaren.sdk.calibration;

/**
 * Records calibrations. Obtained from {@code ZaltarenSdk.calibrationManager()}; positioning asks
 * it whether a session is recording and cancels it when Wi-Fi scans are throttled.
 */
public interface CalibrationManager {
    boolean isCalibrating();

    void cancelOngoingCalibrationForWifiThrottling();
}
