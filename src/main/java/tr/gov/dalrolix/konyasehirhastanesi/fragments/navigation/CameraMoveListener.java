package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

/**
 * onCancel() moves cameraState from 1 to 0 and leaves any other value alone. onFinish() sets it to 0 whatever it
 * held.
 */
class CameraMoveListener implements com.google.android.gms.maps.GoogleMap.CancelableCallback {
    private final RouteNavigationListener routeListener;

    CameraMoveListener(RouteNavigationListener routeListener) {
        this.routeListener = routeListener;
    }

    @Override
    public void onCancel() {
        if (routeListener.fragment.cameraState.get() == 1)
            routeListener.fragment.cameraState.set(0);
    }

    @Override
    public void onFinish() {
        routeListener.fragment.cameraState.set(0);
    }
}
