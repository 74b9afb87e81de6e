package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.navigation.NavigationProgress;

/**
 * Receives the navigation updates along a route, one call for each location.
 */
public interface NavigationListener {

    void onProgress(NavigationProgress navigationProgress);

    void onUserOutsideRoute();

    void onDestinationReached();
}
