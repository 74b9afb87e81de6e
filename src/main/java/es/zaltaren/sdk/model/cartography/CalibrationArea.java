package es.zaltaren.sdk.model.cartography;

import java.util.List;

/**
 * An area of a floor where calibration data was taken.
 */
public interface CalibrationArea {
    List<Point> getPoints();
}
