package tr.gov.dalrolix.konyasehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.Poi;

/**
 * A route to this POI of the given building was asked for; the flag is handed on to the route
 * request.
 */
public class PoiSelectedEvent {
    private final Poi poi;
    private final boolean accessible;

    public PoiSelectedEvent(String buildingIdentifier, Poi poi, boolean accessible) {
        this.poi = poi;
        this.accessible = accessible;
    }

    public Poi getPoi() {
        return poi;
    }

    public boolean isAccessible() {
        return accessible;
    }
}
