/*
 * Turns off the fragment's progress indicator after FloorRouteCallback's floor map load fails; it
 * is posted to the UI thread from that callback's onError.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

class HideLoadingOnRouteErrorRunnable implements Runnable {
    private final FloorRouteCallback floorRoute;

    HideLoadingOnRouteErrorRunnable(FloorRouteCallback floorRoute) {
        this.floorRoute = floorRoute;
    }

    @Override
    public void run() {
        floorRoute.routeStart.fragment.showProgress(false);
    }
}
