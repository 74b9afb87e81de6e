package tr.gov.dalrolix.konyasehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

/**
 * A search result to show on the map: a POI or a category; the other one is null.
 */
public class PoiEvent {
    private Poi poi;
    private PoiCategory category;

    public PoiEvent(Poi poi) {
        this.poi = poi;
    }

    public PoiEvent(PoiCategory category) {
        this.category = category;
    }

    public Poi getPoi() {
        return poi;
    }

    public PoiCategory getCategory() {
        return category;
    }
}
