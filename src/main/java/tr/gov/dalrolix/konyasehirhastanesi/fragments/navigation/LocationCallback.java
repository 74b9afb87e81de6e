/*
 * Picks, once a position arrives, the closest POI of the start's category on the user's floor. It
 * then loads that floor's map into a PoiRouteCallback, which draws the floor and navigates to the
 * POI. A connection failure, the user being outside the building, no category markers on the
 * user's floor, or no matching POI on that floor all fall back to showCategoryOnNearestFloor.
 * RouteStartRunnable installs it as fragment.locationCallback in its category branch.
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.location.Location;

import java.util.Set;

import app.map.util.MapUtils;
import app.zaltaren.map.MapManager;

class LocationCallback implements NavigationMapFragment.PositionListener {
    final RouteStartRunnable routeStart;

    LocationCallback(RouteStartRunnable routeStart) {
        this.routeStart = routeStart;
    }

    @Override
    public void onConnectionFailed() {
        Log.d(NavigationMapFragment.TAG, "connection failed");
        routeStart.fragment.showCategoryOnNearestFloor(routeStart.category);
    }

    @Override
    public void onUserOutsideBuilding() {
        Log.d(NavigationMapFragment.TAG, "user not in building");
        routeStart.fragment.showCategoryOnNearestFloor(routeStart.category);
    }

    @Override
    public void onPositionUpdate(Location location) {
        // floorPoiItems was filled by RouteStartRunnable with the category's markers keyed by
        // floor id, so a missing key means that category has no marker on the user's floor.
        if (routeStart.fragment.floorPoiItems.containsKey(location.getFloorIdentifier())) {
            Poi shortestRoutePoi = null;
            // Starting at Double.MAX_VALUE lets the first same-floor POI always win. The strict >
            // keeps the earlier POI on a tie: distances 5, 3, 3 in iteration order keep the first
            // POI at 3.
            Double shortestRouteDistance = Double.MAX_VALUE;
            Set<Poi> categoryPois = MapManager.getInstance().getPoiSet(routeStart.category);

            for (Poi poi : categoryPois) {
                // Only POIs on the user's floor are compared, so a nearer POI on another floor is
                // never chosen.
                if (location.getFloorIdentifier().equals(poi.getFloorIdentifier())) {
                    Double distance = MapUtils.distanceBetween(location.getPosition(), poi.getPosition());
                    if (shortestRouteDistance > distance) {
                        shortestRouteDistance = distance;
                        shortestRoutePoi = poi;
                    }
                }
            }

            if (shortestRoutePoi != null) {
                // This is the user's position, used as the overlay position in PoiRouteCallback,
                // not the POI's.
                LatLng latLng = new LatLng(location.getPosition().getCoordinate().getLatitude(),
                        location.getPosition().getCoordinate().getLongitude());

                Floor currentFloor = MapManager.getInstance().getFloorById(location.getFloorIdentifier());
                // currentFloor is moved to the user's floor before the load, so it already matches
                // when the floor is drawn.
                routeStart.fragment.currentFloor.set(currentFloor.getFloor());
                PoiRouteCallback poiRouteCallback = new PoiRouteCallback(this, currentFloor, latLng, shortestRoutePoi);
                MapManager.getInstance().loadFloorMap(poiRouteCallback, currentFloor.getFloor());
            } else {
                Log.d(NavigationMapFragment.TAG, "no poi found in same floor with user");
                routeStart.fragment.showCategoryOnNearestFloor(routeStart.category);
            }
        } else {
            Log.d(NavigationMapFragment.TAG, "no poi found in same floor with user");
            routeStart.fragment.showCategoryOnNearestFloor(routeStart.category);
        }
    }
}
