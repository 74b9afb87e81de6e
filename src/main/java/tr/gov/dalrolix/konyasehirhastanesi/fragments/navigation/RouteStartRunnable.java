/*
 * Starts showing a target on the map, either one POI or a whole category. It first resets the
 * fragment: stops following, shows progress, stops speech, swaps search for cancel, sets mapState
 * to 2, cancels the route creator, drops the location callback and clears polylines and markers.
 * With a POI, that POI becomes the only marker, currentFloor moves to its floor and the floor map
 * loads into FloorRouteCallback. With only a category, its markers are grouped by floor and
 * LocationCallback takes over. With neither, or an empty category, it redraws the current floor
 * and posts an empty PoiDetailEvent.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.map.model.PoiMarker;
import app.zaltaren.map.MapManager;

import org.greenrobot.eventbus.EventBus;

import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiDetailEvent;

class RouteStartRunnable implements Runnable {
    /**
     * Package-visible, along with category and poi, so the callbacks created here can read them.
     */
    final NavigationMapFragment fragment;

    final PoiCategory category;

    final Poi poi;

    RouteStartRunnable(NavigationMapFragment fragment, Poi poi, PoiCategory category) {
        this.fragment = fragment;
        this.poi = poi;
        this.category = category;
    }

    @Override
    public void run() {
        // followUser is set before animateNavigatorButton so the button animates to the new value.
        fragment.followUser = false;
        fragment.animateNavigatorButton(fragment.followUser);

        fragment.showProgress(true);
        fragment.activity.stopSpeech();

        fragment.searchButton.setVisibility(View.GONE);
        fragment.cancelButton.setVisibility(View.VISIBLE);

        fragment.mapState.set(2);
        // Cancelling the old route and dropping the old callback keeps a callback from an earlier
        // start from staying installed.
        fragment.routeCreator.cancel();
        fragment.locationCallback = null;

        fragment.floorPolylines.clear();

        fragment.removePoiMarkers();
        fragment.removeFloorMarkers();

        // When both poi and category are given, poi wins and category is ignored.
        if (poi != null) {
            Floor floor = MapManager.getInstance().getFloorById(poi.getFloorIdentifier());
            Bitmap iconBitmap = MapManager.getInstance().getIcon(poi.getCategory(), true);

            // floorPoiItems ends up with exactly one entry: the POI's floor id mapped to a
            // one-element list.
            fragment.floorPoiItems.clear();
            List<PoiMarker> list = new ArrayList<>();
            list.add(new PoiMarker(fragment.buildPoiMarker(poi, iconBitmap), poi));
            fragment.floorPoiItems.put(poi.getFloorIdentifier(), list);

            LatLng latLng = new LatLng(poi.getCoordinate().getLatitude(), poi.getCoordinate().getLongitude());

            // currentFloor is set before the load, so it already names the POI's floor when
            // FloorRouteCallback draws it.
            fragment.currentFloor.set(floor.getFloor());
            FloorRouteCallback floorRouteCallback = new FloorRouteCallback(this, floor, latLng);
            MapManager.getInstance().loadFloorMap(floorRouteCallback, floor.getFloor());
        } else if (category != null) {
            Bitmap iconBitmap = MapManager.getInstance().getIcon(category, true);
            Set<Poi> categoryPois = MapManager.getInstance().getPoiSet(category);

            fragment.floorPoiItems.clear();
            for (Poi categoryPoi : categoryPois) {
                // Each floor's list is created on first sight. For example, POIs A and B on floor
                // f1 and C on f2 give {f1: [A, B], f2: [C]}, which LocationCallback later checks
                // by floor id.
                if (!fragment.floorPoiItems.containsKey(categoryPoi.getFloorIdentifier()))
                    fragment.floorPoiItems.put(categoryPoi.getFloorIdentifier(), new ArrayList<PoiMarker>());
                fragment.floorPoiItems.get(categoryPoi.getFloorIdentifier()).add(new PoiMarker(fragment.buildPoiMarker(categoryPoi, iconBitmap), categoryPoi));
            }

            // The map is empty only when the category's POI set is empty.
            if (!fragment.floorPoiItems.isEmpty()) {
                fragment.locationCallback = new LocationCallback(this);
                // Without a running location, the fallback in onConnectionFailed runs at once and
                // the callback is cleared; otherwise it stays installed on the fragment.
                if (!fragment.activity.isLocationRunning()) {
                    fragment.locationCallback.onConnectionFailed();
                    fragment.locationCallback = null;
                }
            } else {
                // Reached when the category has no POIs: the current floor is redrawn and an empty
                // PoiDetailEvent is posted, as in the no-target branch below.
                fragment.showFloor(fragment.currentFloor.get(), null);
                EventBus.getDefault().post(new PoiDetailEvent());
            }
        } else {
            fragment.showFloor(fragment.currentFloor.get(), null);
            EventBus.getDefault().post(new PoiDetailEvent());
        }
    }
}
