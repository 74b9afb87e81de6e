/*
 * Turns off the fragment's progress indicator after PoiRouteCallback's floor map load fails; it is
 * posted to the UI thread from that callback's onError.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

class HideLoadingOnPoiRouteErrorRunnable implements Runnable {
    private final PoiRouteCallback poiRoute;

    HideLoadingOnPoiRouteErrorRunnable(PoiRouteCallback poiRoute) {
        this.poiRoute = poiRoute;
    }

    @Override
    public void run() {
        poiRoute.locationCallback.routeStart.fragment.showProgress(false);
    }
}
