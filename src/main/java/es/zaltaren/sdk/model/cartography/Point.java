/*
 * Holds an immutable position that is always geographic and is indoor only when the building, the
 * floor and the cartesian position are all set. The four-argument constructor fills every part,
 * while the one-argument constructor leaves the indoor parts null and so gives an outdoor point.
 * isIndoor and isOutdoor work out the kind from which fields are null, so no flag is stored.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * A position: geographic always, and for indoor points also the building, floor and cartesian
 * position on that floor.
 */
public class Point implements java.io.Serializable {
    private final String buildingIdentifier;
    private final String floorIdentifier;
    private final Coordinate coordinate;
    private final CartesianCoordinate cartesianCoordinate;

    public Point(String buildingIdentifier, String floorIdentifier, Coordinate coordinate,
            CartesianCoordinate cartesianCoordinate) {
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        this.coordinate = coordinate;
        this.cartesianCoordinate = cartesianCoordinate;
    }

    public Point(Coordinate coordinate) {
        // Outdoor by construction: isIndoor returns false because the building identifier is null.
        this(null, null, coordinate, null);
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return cartesianCoordinate;
    }

    public boolean isIndoor() {
        // All three indoor parts must be set, so a point with a building and a floor but no
        // cartesian position counts as outdoor.
        return buildingIdentifier != null && floorIdentifier != null && cartesianCoordinate != null;
    }

    public boolean isOutdoor() {
        return !isIndoor();
    }

    @Override
    public String toString() {
        // Null parts print as "null", so an outdoor point shows as Point{null/null <coordinate>
        // null}.
        return "Point{" + buildingIdentifier + "/" + floorIdentifier + " " + coordinate + " "
                + cartesianCoordinate + "}";
    }
}
