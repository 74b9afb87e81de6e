/*
 * An immutable navigation request holding a route and two distance thresholds in metres, built
 * only through the nested Builder. NavigationManagerImpl reads the outside-route threshold before
 * the arrival threshold for each location.
 */
package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.directions.Route;

/**
 * The route to follow, how near the goal (metres) counts as arrived, and how far from the route
 * counts as outside it.
 */
public class NavigationRequest {
    private final Route route;
    private final double distanceToGoalThreshold;
    private final double outsideRouteThreshold;

    /**
     * Copies the builder's values, so changing the builder after build() does not alter the
     * request.
     */
    private NavigationRequest(Builder builder) {
        route = builder.route;
        distanceToGoalThreshold = builder.distanceToGoalThreshold;
        outsideRouteThreshold = builder.outsideRouteThreshold;
    }

    public Route getRoute() {
        return route;
    }

    public double getDistanceToGoalThreshold() {
        return distanceToGoalThreshold;
    }

    public double getOutsideRouteThreshold() {
        return outsideRouteThreshold;
    }

    /**
     * Unset thresholds stay 0.0. With an outside threshold of 0, any distance above zero from the
     * route counts as outside. With an arrival threshold of 0, arrival needs zero metres left.
     */
    public static final class Builder {
        private Route route;
        private double distanceToGoalThreshold;
        private double outsideRouteThreshold;

        public Builder route(Route route) {
            this.route = route;
            return this;
        }

        public Builder distanceToGoalThreshold(double distanceToGoalThreshold) {
            this.distanceToGoalThreshold = distanceToGoalThreshold;
            return this;
        }

        public Builder outsideRouteThreshold(double outsideRouteThreshold) {
            this.outsideRouteThreshold = outsideRouteThreshold;
            return this;
        }

        /**
         * Nothing is validated here; a missing route only shows up when a location is processed.
         */
        public NavigationRequest build() {
            return new NavigationRequest(this);
        }
    }
}
