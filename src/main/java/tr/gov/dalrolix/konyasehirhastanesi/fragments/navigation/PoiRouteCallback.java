/*
 * Receives the map for the user's current floor after LocationCallback has chosen the nearest
 * category POI. On success it draws the overlay at the user's position, shows the floor's POIs and
 * calls navigateToTarget for the chosen POI with a null second argument. It then posts a
 * PoiDetailEvent for that POI. On error it logs the message and hides the progress indicator on
 * the UI thread.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;

import app.map.model.FloorImage;
import app.zaltaren.map.FloorMapLoader;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiDetailEvent;

class PoiRouteCallback implements FloorMapLoader.FloorMapCallback {
    private final Floor floor;

    private final LatLng latLng;

    private final Poi poi;

    /**
     * Package-visible so HideLoadingOnPoiRouteErrorRunnable can reach the fragment through
     * locationCallback.routeStart.
     */
    final LocationCallback locationCallback;

    PoiRouteCallback(LocationCallback locationCallback, Floor floor, LatLng latLng, Poi poi) {
        this.locationCallback = locationCallback;
        this.floor = floor;
        this.latLng = latLng;
        this.poi = poi;
    }

    @Override
    public void onLoaded(FloorImage floorImage) {
        locationCallback.routeStart.fragment.showBuildingOverlay(floorImage.getBitmap(), floor.getFloor(), latLng, null);
        locationCallback.routeStart.fragment.showFloorPois(floor);
        // Navigation starts only after the overlay and floor POIs for this floor are in place.
        locationCallback.routeStart.fragment.navigateToTarget(poi, null);
        EventBus.getDefault().post(new PoiDetailEvent(poi, locationCallback.routeStart.fragment.language));
    }

    @Override
    public void onError(String error) {
        Log.d(NavigationMapFragment.TAG, error);
        locationCallback.routeStart.fragment.getActivity().runOnUiThread(new HideLoadingOnPoiRouteErrorRunnable(this));
    }
}
