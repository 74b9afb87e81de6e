/*
 * Groups one building with its floors, indoor and outdoor POIs, events and geofences. The
 * constructor replaces each null collection with an empty list, so the getters never return null.
 * The collections are kept by reference, not copied. Two instances are equal when their buildings
 * are equal, whatever their collections hold.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Collection;
import java.util.Collections;

/**
 * Everything known of one building: the building, its floors, POIs, events and geofences.
 */
public class BuildingInfo {
    protected final Building building;
    protected final Collection<Floor> floors;
    protected final Collection<Poi> indoorPOIs;
    protected final Collection<Poi> outdoorPOIs;
    protected final Collection<ZaltarenEvent> events;
    protected final Collection<Geofence> geofenceList;

    /**
     * Protected, so instances come only from subclasses or from code in this package.
     */
    protected BuildingInfo(Building building, Collection<Floor> floors, Collection<Poi> indoorPOIs,
            Collection<Poi> outdoorPOIs, Collection<ZaltarenEvent> events, Collection<Geofence> geofences) {
        this.building = building;
        this.floors = orEmpty(floors);
        this.indoorPOIs = orEmpty(indoorPOIs);
        this.outdoorPOIs = orEmpty(outdoorPOIs);
        this.events = orEmpty(events);
        this.geofenceList = orEmpty(geofences);
    }

    /**
     * A non-null collection is returned as it is. Null becomes an immutable empty list, which
     * cannot be added to.
     */
    private static <T> Collection<T> orEmpty(Collection<T> collection) {
        return collection == null ? Collections.<T>emptyList() : collection;
    }

    public Building getBuilding() {
        return building;
    }

    public Collection<Floor> getFloors() {
        return floors;
    }

    public Collection<Poi> getIndoorPOIs() {
        return indoorPOIs;
    }

    public Collection<Poi> getOutdoorPOIs() {
        return outdoorPOIs;
    }

    public Collection<ZaltarenEvent> getEvents() {
        return events;
    }

    public Collection<Geofence> getGeofences() {
        return geofenceList;
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to Building.equals, which compares identifiers only. An instance with a null
        // building equals nothing.
        return o instanceof BuildingInfo && building != null && building.equals(((BuildingInfo) o).building);
    }

    @Override
    public int hashCode() {
        return building == null ? 0 : building.hashCode();
    }
}
