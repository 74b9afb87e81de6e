package es.zaltaren.sdk.utils.geometry;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * Whether two indoor points stand at the same place: same floor, and less than a millimetre apart.
 */
public final class PointEquality {
    private static final double TOLERANCE = 1e-3;

    private PointEquality() {
    }

    public static boolean areEqual(Point a, Point b) {
        return a.getFloorIdentifier().equals(b.getFloorIdentifier())
                && a.getCartesianCoordinate().distanceTo(b.getCartesianCoordinate()) < TOLERANCE;
    }
}
