/*
 * Builds route steps from an ordered list of points: n points give n-1 steps indexed from 0, each
 * with the cartesian distance between its two points.
 */
package es.zaltaren.sdk.directions.route.path;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.RouteStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a route's points into its steps, one for each pair of consecutive points.
 */
public final class RouteStepConverter {

    private RouteStepConverter() {
    }

    public static List<RouteStep> convert(ArrayList points) {
        List<RouteStep> steps = new ArrayList<>();
        // Starting at 1 pairs each point with the one before it, so an empty or one-point list
        // gives no steps.
        for (int i = 1; i < points.size(); i++) {
            Point from = (Point) points.get(i - 1);
            Point to = (Point) points.get(i);
            // A step between two floors gets distance 0, even when its points' coordinates differ.
            double distance = from.getFloorIdentifier().equals(to.getFloorIdentifier())
                    ? from.getCartesianCoordinate().distanceTo(to.getCartesianCoordinate()) : 0;
            steps.add(new RouteStep(i - 1, from, to, distance));
        }
        return steps;
    }
}
