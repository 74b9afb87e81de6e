/*
 * Keeps a polygon's cartesian vertices and the points made from them. A shape starts with no
 * points, and since the shape is immutable, setting points means starting a Builder from it and
 * building a new shape.
 */
package es.zaltaren.sdk.model.cartography.internal;

import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A polygon given in cartesian coordinates, with its points once converted.
 */
public class CartesianShape implements CalibrationArea {
    public final List<CartesianCoordinate> coordinates;
    private final List<Point> points;

    public CartesianShape(List<CartesianCoordinate> coordinates) {
        // The empty list is immutable, so points start empty and cannot be added to in place.
        this(coordinates, Collections.<Point>emptyList());
    }

    private CartesianShape(List<CartesianCoordinate> coordinates, List<Point> points) {
        this.coordinates = coordinates;
        this.points = points;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }

    public static final class Builder {
        private final List<CartesianCoordinate> coordinates;
        private List<Point> points = new ArrayList<>();

        /**
         * Shares the shape's coordinate and point lists until points(List) replaces the point
         * list.
         */
        public Builder(CartesianShape shape) {
            coordinates = shape.coordinates;
            points = shape.points;
        }

        public Builder points(List<Point> points) {
            // Copied, so later changes to the caller's list do not reach the built shape.
            this.points = new ArrayList<>(points);
            return this;
        }

        public CartesianShape build() {
            return new CartesianShape(coordinates, points);
        }
    }
}
