package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

/**
 * a() moves cameraState from 1 to 0 and leaves any other value alone. b() sets it to 0 whatever it
 * held.
 */
class CameraMoveListener implements com.google.android.gms.maps.c_2.a_2 {
    private final RouteNavigationListener routeListener;

    CameraMoveListener(RouteNavigationListener routeListener) {
        this.routeListener = routeListener;
    }

    @Override
    public void a() {
        if (routeListener.fragment.cameraState.get() == 1)
            routeListener.fragment.cameraState.set(0);
    }

    @Override
    public void b() {
        routeListener.fragment.cameraState.set(0);
    }
}
