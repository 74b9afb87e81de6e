/*
 * Assembles a building's cartography through the nested Builder: the building, its floors, its
 * indoor and outdoor points of interest, its events and its geofences. On top of what BuildingInfo
 * holds, it adds the path graph and a positioning-server flag. The package-private constructor
 * reads the builder's fields directly, so build() is the way in. containsPoint then checks an
 * indoor point against the building's identifier, its width and height, and its floor list.
 */
package es.zaltaren.sdk.model.cartography.internal;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.routing.graph.GraphModel;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The building document: the building info plus its path graph ({@link #routeGraph}, also read
 * as {@link #graph}) and whether it names a positioning server.
 */
public class BuildingData extends BuildingInfo {
    public final List<CartographyModel> geofences;
    public final Object routeGraph;
    public final GraphModel graph;
    public final boolean hasServerUrl;

    BuildingData(Builder builder) {
        super(builder.building, builder.floors, builder.indoorPois, builder.outdoorPois, builder.events,
                builder.geofenceList != null ? builder.geofenceList : new ArrayList<Geofence>(builder.geofences));
        geofences = builder.geofences;
        routeGraph = builder.paths;
        // paths must be null or a GraphModel, or this cast throws ClassCastException and no
        // BuildingData is built; when it succeeds, routeGraph and graph refer to the same object.
        graph = (GraphModel) builder.paths;
        hasServerUrl = builder.hasServerUrl;
    }

    /**
     * An indoor point of this building, on one of its floors and within its width and height.
     */
    public boolean containsPoint(Point point) {
        // isIndoor is checked first, so the building identifier is non-null before equals is
        // called on it; an outdoor point, or a point of another building, returns false.
        if (!point.isIndoor() || !point.getBuildingIdentifier().equals(building.getIdentifier())) {
            return false;
        }
        double x = point.getCartesianCoordinate().getX();
        double y = point.getCartesianCoordinate().getY();
        // The bounds are inclusive: with a width of 50 and a height of 30, x = 50 and y = 30 pass,
        // while x = -0.1 or x = 50.1 fails.
        if (x < 0 || y < 0 || x > building.getDimensions().getWidth() || y > building.getDimensions().getHeight()) {
            return false;
        }
        // The floor identifier must match one of this building's floors, so an empty floor list
        // means no point is contained.
        for (Floor floor : floors) {
            if (floor.getIdentifier().equals(point.getFloorIdentifier())) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        Building building;
        Collection<Floor> floors;
        Collection<Poi> indoorPois;
        Collection<Poi> outdoorPois;
        Collection<ZaltarenEvent> events;
        List<Geofence> geofenceList;
        /**
         * Starts empty, so if geofences(List) is never called, the built info's geofences are an
         * empty list rather than null.
         */
        public List geofences = new ArrayList<CartographyModel>();
        public boolean hasServerUrl;
        /**
         * The path graph, kept untyped as routeGraph and cast to GraphModel by the constructor.
         */
        public Object paths;

        public Builder() {
        }

        /**
         * Starts from a built BuildingData so it can be changed. The collections are shared rather
         * than copied. geofenceList is not copied, so unless geofences(List) is called again,
         * build() gives BuildingInfo a fresh copy of geofences.
         */
        public Builder(BuildingData data) {
            building = data.building;
            floors = data.floors;
            indoorPois = data.indoorPOIs;
            outdoorPois = data.outdoorPOIs;
            events = data.events;
            geofences = data.geofences;
            hasServerUrl = data.hasServerUrl;
            paths = data.routeGraph;
        }

        public Builder from(Building building) {
            this.building = building;
            return this;
        }

        public Builder floors(Collection<Floor> floors) {
            this.floors = floors;
            return this;
        }

        public Builder indoorPois(Collection<Poi> pois) {
            this.indoorPois = pois;
            return this;
        }

        public Builder indoorPOIs(Collection<Poi> pois) {
            return indoorPois(pois);
        }

        public Builder outdoorPois(Collection<Poi> pois) {
            this.outdoorPois = pois;
            return this;
        }

        public Builder outdoorPOIs(Collection<Poi> pois) {
            return outdoorPois(pois);
        }

        public Builder events(Collection<ZaltarenEvent> events) {
            this.events = events;
            return this;
        }

        /** The geofences handed out by {@link BuildingInfo#getGeofences()}. */
        public Builder geofences(List<Geofence> geofences) {
            this.geofenceList = geofences;
            return this;
        }

        public BuildingData build() {
            return new BuildingData(this);
        }
    }
}
