package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.location.Location;

/**
 * Follows the user along a route: each location given to {@link #updateWithLocation} is reported
 * to the listener as progress, as outside the route, or as the destination reached.
 */
public interface NavigationManager {

    void requestNavigationUpdates(NavigationRequest request, NavigationListener listener);

    void updateWithLocation(Location location);

    void removeUpdates();

    boolean isRunning();
}
