package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * One straight stretch of a route, from one point to the next, numbered from 0.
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

    /** Metres from its start to its end (0 when it only changes floor). */
    public double getDistance() {
        return distance;
    }

    public boolean isFloorChange() {
        return !from.getFloorIdentifier().equals(to.getFloorIdentifier());
    }
}
