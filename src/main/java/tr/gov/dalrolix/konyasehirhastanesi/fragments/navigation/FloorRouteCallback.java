/*
 * Receives the floor image loaded for a route to a single POI, created by RouteStartRunnable. On
 * success it draws the floor bitmap as the building overlay at the POI's position, shows that
 * floor's POIs and posts a PoiDetailEvent for the start's poi. On error it logs the message and
 * hides the progress indicator.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.model.cartography.Floor;

import app.map.model.FloorImage;
import app.zaltaren.map.FloorMapLoader;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiDetailEvent;

class FloorRouteCallback implements FloorMapLoader.FloorMapCallback {

    private final LatLng latLng;

    private final Floor floor;

    /**
     * Package-visible so HideLoadingOnRouteErrorRunnable can reach the fragment through it.
     */
    final RouteStartRunnable routeStart;

    FloorRouteCallback(RouteStartRunnable routeStart, Floor floor, LatLng latLng) {
        this.routeStart = routeStart;
        this.floor = floor;
        this.latLng = latLng;
    }

    @Override
    public void onLoaded(FloorImage floorImage) {
        // The position here is the target POI's coordinate, not the user's.
        routeStart.fragment.showBuildingOverlay(floorImage.getBitmap(), floor.getFloor(), latLng, null);
        routeStart.fragment.showFloorPois(floor);

        EventBus.getDefault().post(new PoiDetailEvent(routeStart.poi, routeStart.fragment.language));
    }

    @Override
    public void onError(String error) {
        Log.d(NavigationMapFragment.TAG, error);
        // The hide is posted through runOnUiThread, so the view change runs on the UI thread
        // whichever thread delivers the error.
        routeStart.fragment.getActivity().runOnUiThread(new HideLoadingOnRouteErrorRunnable(this));
    }
}
