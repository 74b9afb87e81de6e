package tr.gov.dalrolix.konyasehirhastanesi.models.events;

import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;

import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

/**
 * A route to show with its current indication (null when there is no live navigation); with no
 * arguments the route is cleared.
 */
public class RouteEvent {
    private Route route;
    private Indication indication;
    private ELanguage language;

    public RouteEvent() {
    }

    public RouteEvent(Route route, Indication indication, ELanguage language) {
        this.route = route;
        this.indication = indication;
        this.language = language;
    }

    public boolean isCleared() {
        return route == null;
    }

    public Route getRoute() {
        return route;
    }

    public Indication getIndication() {
        return indication;
    }

    public ELanguage getLanguage() {
        return language;
    }
}
