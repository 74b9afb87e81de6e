package es.zaltaren.sdk.calibration;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.calibration.CalibrationReport;

/**
 * Hears a running calibration on the main thread: its report each time a point or a scan is
 * recorded, and the error that ends it early.
 */
public interface CalibrationListener {

    void onCalibrationUpdate(CalibrationReport report);

    void onCalibrationError(Error error);
}
