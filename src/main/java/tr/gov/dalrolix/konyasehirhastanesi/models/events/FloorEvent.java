/*
 * Carries the floor now on the map, stored as given and never replaced.
 */
package tr.gov.dalrolix.konyasehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.Floor;

/**
 * The map now shows this floor.
 */
public class FloorEvent {
    private final Floor floor;

    public FloorEvent(Floor floor) {
        this.floor = floor;
    }

    public Floor getFloor() {
        return floor;
    }
}
