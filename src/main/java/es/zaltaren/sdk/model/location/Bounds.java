/*
 * Holds the four geographic corners of a building as one immutable value. The constructor takes
 * them in the order north-east, north-west, south-east, south-west, and each getter returns the
 * corner stored for it.
 */
package es.zaltaren.sdk.model.location;

/**
 * The four geographic corners of a building.
 */
public final class Bounds {
    private final Coordinate northEast, northWest, southEast, southWest;

    /**
     * The corners are kept as given, with no null check and no check that they form a rectangle.
     */
    public Bounds(Coordinate northEast, Coordinate northWest, Coordinate southEast, Coordinate southWest) {
        this.northEast = northEast;
        this.northWest = northWest;
        this.southEast = southEast;
        this.southWest = southWest;
    }

    public Coordinate getNorthEast() {
        return northEast;
    }

    public Coordinate getNorthWest() {
        return northWest;
    }

    public Coordinate getSouthEast() {
        return southEast;
    }

    public Coordinate getSouthWest() {
        return southWest;
    }
}
