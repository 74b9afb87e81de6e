package es.zaltaren.sdk.model.navigation;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;

/**
 * Where the user is on the route: the closest point of it and its step, the metres left to the
 * goal, the indication being followed (its distance is what is left of it, so the distance to
 * the next indication) and the next one ({@link Indication#END} after the last).
 */
public class NavigationProgress {
    private final Point closestPointInRoute;
    private final RouteStep routeStep;
    private final double distanceToGoal;
    private final Indication currentIndication;
    private final Indication nextIndication;

    public NavigationProgress(Point closestPointInRoute, RouteStep routeStep, double distanceToGoal,
            Indication currentIndication, Indication nextIndication) {
        this.closestPointInRoute = closestPointInRoute;
        this.routeStep = routeStep;
        this.distanceToGoal = distanceToGoal;
        this.currentIndication = currentIndication;
        this.nextIndication = nextIndication;
    }

    public Point getClosestPointInRoute() {
        return closestPointInRoute;
    }

    public RouteStep getRouteStep() {
        return routeStep;
    }

    public double getDistanceToGoal() {
        return distanceToGoal;
    }

    public Indication getCurrentIndication() {
        return currentIndication;
    }

    public Indication getNextIndication() {
        return nextIndication;
    }
}
