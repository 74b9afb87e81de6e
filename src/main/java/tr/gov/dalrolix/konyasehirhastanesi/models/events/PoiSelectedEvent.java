package tr.gov.dalrolix.konyasehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.Poi;

/**
 * A route to this POI of the given building was asked for; the flag is handed on to the route
 * request.
 */
public class PoiSelectedEvent {
    private final Poi poi;
    private final boolean centerOnRoute;

    public PoiSelectedEvent(String buildingIdentifier, Poi poi, boolean centerOnRoute) {
        this.poi = poi;
        this.centerOnRoute = centerOnRoute;
    }

    public Poi getPoi() {
        return poi;
    }

    public boolean isCenterOnRoute() {
        return centerOnRoute;
    }
}
