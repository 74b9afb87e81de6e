package es.zaltaren.sdk.model.calibration;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.List;

/**
 * The state of a calibration: the points that count (in the building's cartesian frame), the
 * radio scans recorded, and whether it can be saved.
 */
public final class CalibrationReport {
    private final List<CartesianCoordinate> points;
    private final int scanCount;
    private final boolean valid;

    public CalibrationReport(List<CartesianCoordinate> points, int scanCount, boolean valid) {
        this.points = points;
        this.scanCount = scanCount;
        this.valid = valid;
    }

    public List<CartesianCoordinate> getPoints() {
        return points;
    }

    public int getScanCount() {
        return scanCount;
    }

    public boolean isValid() {
        return valid;
    }
}
