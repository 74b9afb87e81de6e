/*
 * Bundles the result of a directions request in an immutable holder filled through the nested
 * Builder: the steps, their indications, the building and its floors. Lists are stored as the
 * builder had them, not copied, and any part not set is null. getPoints works out the route's
 * polyline from the steps.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A route computed for a request: its steps, the indications that describe them, the building
 * and its floors, and the restrictions (labels of edges that are not accessible) it goes through.
 */
public class Route {
    private final DirectionsRequest request;
    private final List<RouteStep> steps;
    private final List<Indication> indications;
    private final Building building;
    private final Collection<Floor> buildingFloors;
    /**
     * Edge labels as given to the builder; no element type is fixed here.
     */
    private final List restrictions;

    private Route(Builder builder) {
        request = builder.request;
        steps = builder.steps;
        indications = builder.indications;
        building = builder.building;
        buildingFloors = builder.buildingFloors;
        restrictions = builder.restrictions;
    }

    public DirectionsRequest getRequest() {
        return request;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    public RouteStep getStep(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size - 1.
        return steps.get(index);
    }

    /** The start of every step, then the end of the last one. */
    public List<Point> getPoints() {
        // For steps A→B and B→C this gives A, B, C, so n steps make n + 1 points and no steps make
        // an empty list. Only the last step's end is read, so each other step's end is taken to be
        // the next step's start. A route built without steps makes this throw
        // NullPointerException.
        List<Point> points = new ArrayList<>();
        for (RouteStep step : steps) {
            points.add(step.getFrom());
        }
        if (!steps.isEmpty()) {
            points.add(steps.get(steps.size() - 1).getTo());
        }
        return points;
    }

    public List<Indication> getIndications() {
        return indications;
    }

    public Building getBuilding() {
        return building;
    }

    public Collection<Floor> getBuildingFloors() {
        return buildingFloors;
    }

    public List getRestrictions() {
        return restrictions;
    }

    public static final class Builder {
        private DirectionsRequest request;
        private List<RouteStep> steps;
        private List<Indication> indications;
        private Building building;
        private Collection<Floor> buildingFloors;
        private List restrictions;

        public Builder request(DirectionsRequest request) {
            this.request = request;
            return this;
        }

        public Builder steps(List<RouteStep> steps) {
            this.steps = steps;
            return this;
        }

        public Builder indications(List<Indication> indications) {
            this.indications = indications;
            return this;
        }

        public Builder building(Building building) {
            this.building = building;
            return this;
        }

        public Builder buildingFloors(Collection<Floor> buildingFloors) {
            this.buildingFloors = buildingFloors;
            return this;
        }

        public Builder restrictions(List restrictions) {
            this.restrictions = restrictions;
            return this;
        }

        public Route build() {
            return new Route(this);
        }
    }
}
