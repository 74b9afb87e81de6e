package es.zaltaren.sdk.directions;

import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;

/**
 * Computes routes between indoor points of a building.
 */
public interface DirectionsManager {

    boolean requestDirections(DirectionsRequest request, Handler<Route> callback);
}
