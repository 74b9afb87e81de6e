/*
 * Carries either a POI or a category for the detail panel, each with a language, or nothing at all
 * to clear the panel.
 */
package tr.gov.dalrolix.konyasehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

/**
 * The detail panel shows a POI or a category; with no arguments it is cleared.
 */
public class PoiDetailEvent {
    private Poi poi;
    private PoiCategory poiCategory;
    private ELanguage language;

    public PoiDetailEvent() {
    }

    public PoiDetailEvent(Poi poi, ELanguage language) {
        this.poi = poi;
        this.language = language;
    }

    public PoiDetailEvent(PoiCategory poiCategory, ELanguage language) {
        this.poiCategory = poiCategory;
        this.language = language;
    }

    /**
     * True for the no-argument form, and also when a null POI or category was passed to the other
     * constructors; the language may then still be set.
     */
    public boolean isCleared() {
        return poi == null && poiCategory == null;
    }

    public Poi getPoi() {
        return poi;
    }

    public PoiCategory getPoiCategory() {
        return poiCategory;
    }

    public ELanguage getLanguage() {
        return language;
    }
}
