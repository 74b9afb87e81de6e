/*
 * Turns a stream of locations into navigation events along one route. requestNavigationUpdates
 * stores the route request and listener, and removeUpdates clears them. For each location,
 * updateWithLocation snaps it onto the nearest same-floor step, then reports one of three
 * outcomes: outside the route, destination reached, or progress with distance left and the current
 * and next indications. The stored pair is the only shared state; it is guarded by the instance
 * lock, and the geometry runs outside the lock.
 */
package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.directions.route.path.PointProjector;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;

import java.util.List;

/**
 * Navigation along one route at a time, computed from each location on the caller's thread.
 */
public class NavigationManagerImpl implements NavigationManager {
    /**
     * Set and cleared together with listener; a non-null request means navigation is running.
     */
    private NavigationRequest request;
    private NavigationListener listener;

    @Override
    public synchronized void requestNavigationUpdates(NavigationRequest request, NavigationListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public synchronized void removeUpdates() {
        request = null;
        listener = null;
    }

    @Override
    public synchronized boolean isRunning() {
        return request != null;
    }

    /**
     * Projects the location onto the steps of its floor. Farther than the outside-route
     * threshold (or on a floor the route does not walk) the user is outside the route; within
     * the goal threshold of the end the destination is reached; otherwise progress is reported.
     */
    @Override
    public void updateWithLocation(Location location) {
        NavigationRequest request;
        NavigationListener listener;
        // Reads both fields under the lock so they come from the same request, then works on local
        // copies so a concurrent removeUpdates cannot clear them mid-computation.
        synchronized (this) {
            request = this.request;
            listener = this.listener;
        }
        // Nothing is reported for locations without a position or outdoors, so the listener hears
        // nothing until the user is inside again.
        if (request == null || location.getPosition() == null || location.getPosition().isOutdoor()) {
            return;
        }
        Route route = request.getRoute();
        Point position = location.getPosition();
        RouteStep closestStep = null;
        CartesianCoordinate closest = null;
        for (RouteStep step : route.getSteps()) {
            // Floor-change steps are skipped because their ends lie on different floors, and a
            // segment on another floor cannot be projected onto.
            if (!step.isFloorChange() && step.getFrom().getFloorIdentifier().equals(position.getFloorIdentifier())) {
                CartesianCoordinate onStep = PointProjector.closest(step.getFrom().getCartesianCoordinate(),
                        step.getTo().getCartesianCoordinate(), position.getCartesianCoordinate());
                // Strict less-than keeps the earlier step on a tie, for example where two steps
                // meet at a shared corner.
                if (closest == null || onStep.distanceTo(position.getCartesianCoordinate())
                        < closest.distanceTo(position.getCartesianCoordinate())) {
                    closest = onStep;
                    closestStep = step;
                }
            }
        }
        // When no step lies on the user's floor, closest stays null and that alone counts as
        // outside the route.
        if (closest == null || closest.distanceTo(position.getCartesianCoordinate()) > request.getOutsideRouteThreshold()) {
            listener.onUserOutsideRoute();
            return;
        }
        double leftInStep = closest.distanceTo(closestStep.getTo().getCartesianCoordinate());
        // Step ids are used as list indices, so they must match the steps' positions. Example:
        // closest is step 1 with 2 m left, and steps 2 and 3 are 5 m and 4 m, so distanceToGoal is
        // 2 + 5 + 4 = 11.
        double distanceToGoal = leftInStep + distanceAfter(route.getSteps(), closestStep.getId(), route.getSteps().size() - 1);
        if (distanceToGoal <= request.getDistanceToGoalThreshold()) {
            listener.onDestinationReached();
            return;
        }
        Indication current = Indication.END;
        Indication next = Indication.END;
        List<Indication> indications = route.getIndications();
        for (int i = 0; i < indications.size(); i++) {
            Indication indication = indications.get(i);
            // Takes the first indication whose step range covers the closest step. Its distance
            // becomes the metres left to that range's last step. If none covers it, current and
            // next both stay END.
            if (indication.getStepIdxOrigin() <= closestStep.getId() && closestStep.getId() <= indication.getStepIdxDestination()) {
                current = new Indication.Builder(indication).setDistance(leftInStep
                        + distanceAfter(route.getSteps(), closestStep.getId(), indication.getStepIdxDestination())).build();
                // After the last indication, next is END.
                next = i + 1 < indications.size() ? indications.get(i + 1) : Indication.END;
                break;
            }
        }
        Building building = route.getBuilding();
        // The snapped cartesian point is turned into a geographic one using the building's
        // dimensions, center and rotation, so the progress point carries both coordinate forms.
        Point closestPoint = new Point(building.getIdentifier(), position.getFloorIdentifier(),
                new CoordinateConverter(building.getDimensions(), building.getCenter(), building.getRotation())
                        .toCoordinate(closest), closest);
        listener.onProgress(new NavigationProgress(closestPoint, closestStep, distanceToGoal, current, next));
    }

    /** The metres of the steps after step {@code id} up to step {@code last}. */
    private static double distanceAfter(List<RouteStep> steps, int id, int last) {
        double distance = 0;
        // Starts after id, because the part of step id still to walk is already counted in
        // leftInStep. If id equals last, the result is 0.
        for (int i = id + 1; i <= last; i++) {
            distance += steps.get(i).getDistance();
        }
        return distance;
    }
}
