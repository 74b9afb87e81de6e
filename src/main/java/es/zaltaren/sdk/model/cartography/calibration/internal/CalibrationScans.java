/*
 * Holds scan positions received as cartesian coordinates and, once converted, the matching points.
 * getPoints returns an empty list until setPoints is called.
 */
package es.zaltaren.sdk.model.cartography.calibration.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Scan positions as the server sends them (cartesian), and once converted to points.
 */
public class CalibrationScans implements Scans {
    public final Collection<CartesianCoordinate> cartesianPoints;
    private List<Point> points = new ArrayList<>();

    public CalibrationScans(Collection<CartesianCoordinate> cartesianPoints) {
        this.cartesianPoints = cartesianPoints;
    }

    public void setPoints(List<Point> points) {
        // Stores the caller's list itself, so passing null makes getPoints return null.
        this.points = points;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }
}
