package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * A straight stretch of a route between two consecutive points; its distance is 0 where it
 * changes floor.
 */
public class RouteStep {
    private final int id;
    private final Point from;
    private final Point to;
    private final double distance;

    public RouteStep(int id, Point from, Point to, double distance) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.distance = distance;
    }

    public int getId() {
        return id;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isFloorChange() {
        return !from.getFloorIdentifier().equals(to.getFloorIdentifier());
    }
}
