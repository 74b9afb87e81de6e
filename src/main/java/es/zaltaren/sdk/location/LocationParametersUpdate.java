/*
 * Immutable change to a running request, made through Builder. Only devicesToFollow() sets
 * updateDevicesToFollow, so an update can either replace the followed devices, even with an empty
 * list, or leave them alone. The route fields (id, delimiting flag, building and points) are
 * always carried. Builder's copy constructor derives a modified update from an existing one.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A change to the running request: the devices whose positions to follow, or the route (its id,
 * building and points) that limits the position.
 */
public final class LocationParametersUpdate {
    /**
     * True only when devicesToFollow() was called on the builder; this tells an empty
     * devicesToFollow apart from no change at all.
     */
    private final boolean updateDevicesToFollow;
    private final List<String> devicesToFollow;
    private final int routeId;
    private final boolean locationDelimitedByRoute;
    private final String buildingIdentifier;
    private final List<Point> routePoints;

    private LocationParametersUpdate(Builder builder) {
        this.updateDevicesToFollow = builder.updateDevicesToFollow;
        // Both lists are copied, so changes to the builder after build do not reach this update.
        this.devicesToFollow = Collections.unmodifiableList(new ArrayList<>(builder.devicesToFollow));
        this.routeId = builder.routeId;
        this.locationDelimitedByRoute = builder.locationDelimitedByRoute;
        this.buildingIdentifier = builder.buildingIdentifier;
        this.routePoints = Collections.unmodifiableList(new ArrayList<>(builder.routePoints));
    }

    public boolean getUpdateDevicesToFollow() {
        return updateDevicesToFollow;
    }

    /**
     * Exposed only as an Iterable over the unmodifiable copy.
     */
    public Iterable<String> getDevicesToFollow() {
        return devicesToFollow;
    }

    public int getRouteId() {
        return routeId;
    }

    public boolean isLocationDelimitedByRoute() {
        return locationDelimitedByRoute;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public List<Point> getRoutePoints() {
        return routePoints;
    }

    public static final class Builder {
        private boolean updateDevicesToFollow;
        private final List<String> devicesToFollow = new ArrayList<>();
        private int routeId;
        private boolean locationDelimitedByRoute;
        private String buildingIdentifier = "";
        private final List<Point> routePoints = new ArrayList<>();

        public Builder() {
        }

        /**
         * Also carries the updateDevicesToFollow flag, so an update derived from one that replaced
         * devices still replaces them.
         */
        public Builder(LocationParametersUpdate update) {
            this.updateDevicesToFollow = update.updateDevicesToFollow;
            this.devicesToFollow.addAll(update.devicesToFollow);
            this.routeId = update.routeId;
            this.locationDelimitedByRoute = update.locationDelimitedByRoute;
            this.buildingIdentifier = update.buildingIdentifier;
            this.routePoints.addAll(update.routePoints);
        }

        /**
         * Replaces any earlier list rather than appending, and sets the flag; a null list throws
         * NullPointerException from addAll.
         */
        public Builder devicesToFollow(List<String> devices) {
            this.updateDevicesToFollow = true;
            this.devicesToFollow.clear();
            this.devicesToFollow.addAll(devices);
            return this;
        }

        public Builder routeId(int routeId) {
            this.routeId = routeId;
            return this;
        }

        public Builder locationDelimitedByRoute(boolean delimited) {
            this.locationDelimitedByRoute = delimited;
            return this;
        }

        public Builder buildingIdentifier(String buildingIdentifier) {
            this.buildingIdentifier = buildingIdentifier;
            return this;
        }

        /**
         * Appends, so after the copy constructor the points are added after those already copied.
         */
        public Builder addRoutePoints(List<Point> points) {
            this.routePoints.addAll(points);
            return this;
        }

        public LocationParametersUpdate build() {
            return new LocationParametersUpdate(this);
        }
    }
}
