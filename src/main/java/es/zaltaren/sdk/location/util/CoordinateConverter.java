package es.zaltaren.sdk.location.util;

import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;

/**
 * Converts between a building's cartesian frame (metres from its bottom-left corner, x along
 * the building's width, y along its height) and geographic coordinates. The building's centre
 * sits at the given coordinate, and its x axis is turned by the rotation counter-clockwise from
 * east. Distances use a local flat-earth approximation, fine at a building's scale.
 */
public class CoordinateConverter {
    private static final double EARTH_RADIUS = 6378137.0;

    private final Dimensions dimensions;
    private final Coordinate center;
    private final Angle rotation;

    public CoordinateConverter(Dimensions dimensions, Coordinate center, Angle rotation) {
        this.dimensions = dimensions;
        this.center = center;
        this.rotation = rotation;
    }

    public Coordinate toCoordinate(CartesianCoordinate point) {
        double dx = point.getX() - dimensions.getWidth() / 2;
        double dy = point.getY() - dimensions.getHeight() / 2;
        double cos = Math.cos(rotation.radians()), sin = Math.sin(rotation.radians());
        double east = dx * cos - dy * sin;
        double north = dx * sin + dy * cos;
        double latitude = center.getLatitude() + Math.toDegrees(north / EARTH_RADIUS);
        double longitude = center.getLongitude()
                + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(center.getLatitude()))));
        return new Coordinate(latitude, longitude);
    }

    public CartesianCoordinate toCartesianCoordinate(Coordinate coordinate) {
        double north = Math.toRadians(coordinate.getLatitude() - center.getLatitude()) * EARTH_RADIUS;
        double east = Math.toRadians(coordinate.getLongitude() - center.getLongitude()) * EARTH_RADIUS
                * Math.cos(Math.toRadians(center.getLatitude()));
        double cos = Math.cos(rotation.radians()), sin = Math.sin(rotation.radians());
        double dx = east * cos + north * sin;
        double dy = -east * sin + north * cos;
        return new CartesianCoordinate(dx + dimensions.getWidth() / 2, dy + dimensions.getHeight() / 2);
    }

    /** A bearing in the cartesian frame (from the y axis, clockwise) as a geographic bearing. */
    public Angle toAngle(Angle cartesianBearing) {
        return Angle.fromRadians(cartesianBearing.radians() - rotation.radians());
    }
}
