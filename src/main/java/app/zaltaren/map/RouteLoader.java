/*
 * Requests a route from the SDK directions manager and turns its points into Google Maps drawing
 * data: red polylines and markers, grouped by floor identifier. loadRouteFromPoint and
 * loadRouteFromLocation each check connectivity through MapUtils, build a DirectionsRequest from a
 * point or from a location, and pass it to requestRoute. requestRoute builds the drawing data and
 * calls RouteCallback. Only one route can be in flight, and each response is delivered only if its
 * own request's callback is still stored.
 */
package app.zaltaren.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.map.callback.ResultCallback;
import app.map.util.MapUtils;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

/**
 *
 * Esta clase se encarga de obtener una ruta, ya sea desde la posición actual o una posición anterior.
 * Está pensada para evitar el onSuccess si el objeto ya fue liberado.
 *
 */

public class RouteLoader {

    /**
     * Non-null from the start of a load until delivery, cancel or release; loads requested
     * meanwhile are ignored.
     */
    protected RouteCallback callback;

    /**
     * Builds drawing data per floor identifier: each floor gets a list with one PolylineOptions object per visit
     * plus its markers. Start, floor-change, waypoint and destination markers all use bitmaps from
     * MapUtils.createDrawableBitmap with 30.
     */
    private void requestRoute(final Activity activity, final Map<String, Floor> floors, final Point origin, final Poi destination, DirectionsRequest directionsRequest, final ELanguage language, final RouteCallback callback) {
        ZaltarenSdk.directionsManager().requestDirections(directionsRequest, new Handler<Route>() {
            @Override
            public void onSuccess(Route route) {
                Map<String, List<PolylineOptions>> polylines = new HashMap<>();
                Map<String, List<MarkerOptions>> markerMap = new HashMap<>();
                // Requires at least one point in the route, and every floor identifier in it
                // present in floors, because the code below reads points.get(0) and dereferences
                // the Floor objects it looks up.
                List<Point> points = route.getPoints();
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.color(Color.RED);
                // Every polyline is red with width 10 in screen pixels; each polyline opened after
                // a floor change is configured the same way.
                polylineOptions.width(10);
                List<MarkerOptions> markers = new ArrayList<>();
                // The first point opens the first polyline and gets the start marker, and both are
                // stored under its floor.
                polylineOptions.add(new LatLng(points.get(0).getCoordinate().getLatitude(), points.get(0).getCoordinate().getLongitude()));
                markers.add(createMarker(points.get(0), MapUtils.createDrawableBitmap(activity, 30, R.drawable.route_start)));
                List<PolylineOptions> pointPolylineOptions = new ArrayList<PolylineOptions>();
                pointPolylineOptions.add(polylineOptions);
                polylines.put(points.get(0).getFloorIdentifier(), pointPolylineOptions);
                markerMap.put(points.get(0).getFloorIdentifier(), markers);
                for (int i = 1; i < points.size(); i++) {
                    Point lastPoint = points.get(i - 1);
                    final Point point = points.get(i);
                    // Trace for points p0 to p4 on floors A, A, B, B, A: floor A gets polyline
                    // p0-p1 and a second polyline from p4, floor B gets p2-p3, and p1 and p3
                    // receive up or down markers.
                    if (!lastPoint.getFloorIdentifier().equals(point.getFloorIdentifier())) {
                        Floor targetFloor = floors.get(point.getFloorIdentifier());
                        Floor lastFloor = floors.get(points.get(i - 1).getFloorIdentifier());
                        List<MarkerOptions> lastMarkers = markerMap.get(lastFloor.getIdentifier());
                        // Compares floor numbers, not identifiers: going from floor 0 to floor 2
                        // puts route_move_up on the last point before the change, and any target
                        // number not higher, equal included, gives route_move_down.
                        if (targetFloor.getFloor() > lastFloor.getFloor()) {
                            lastMarkers.add(createMarker(points.get(i - 1),
                                    MapUtils.createDrawableBitmap(activity, 30, R.drawable.route_move_up)));
                        } else {
                            lastMarkers.add(createMarker(points.get(i - 1),
                                    MapUtils.createDrawableBitmap(activity, 30, R.drawable.route_move_down)));
                        }
                        polylineOptions = new PolylineOptions();
                        polylineOptions.color(Color.RED);
                        polylineOptions.width(10);
                        // Reuses the marker list of a floor visited earlier, or else starts a new
                        // one; the first point on the new floor gets a waypoint marker.
                        markers = markerMap.containsKey(point.getFloorIdentifier()) ? markerMap.get(point.getFloorIdentifier()) : new ArrayList<MarkerOptions>();
                        polylineOptions.add(new LatLng(point.getCoordinate().getLatitude(), point.getCoordinate().getLongitude()));
                        markers.add(createMarker(point, MapUtils.createDrawableBitmap(activity, 30, R.drawable.route_waypoint)));
                        pointPolylineOptions = polylines.containsKey(point.getFloorIdentifier()) ? polylines.get(point.getFloorIdentifier()) : new ArrayList<PolylineOptions>();
                        pointPolylineOptions.add(polylineOptions);
                        // A floor the route comes back to keeps the lines and markers of its
                        // earlier visits.
                        polylines.put(point.getFloorIdentifier(), pointPolylineOptions);
                        markerMap.put(point.getFloorIdentifier(), markers);
                    } else {
                        List<PolylineOptions> polylineList = polylines.get(point.getFloorIdentifier());
                        // On the same floor, the point is appended to the newest PolylineOptions in that floor's
                        // list.
                        polylineList.get(polylineList.size() - 1).add(new LatLng(point.getCoordinate().getLatitude(), point.getCoordinate().getLongitude()));
                    }
                }
                // The last point gets the destination marker, whose title is the destination
                // custom field keyed by language.toString().
                List<MarkerOptions> markerList = markerMap.get(points.get(points.size() - 1).getFloorIdentifier());
                final MarkerOptions marker = createMarker(points.get(points.size() - 1), MapUtils.createDrawableBitmap(activity, 30, R.drawable.route_destination));
                marker.title(destination.getCustomFields().get(language.toString()));
                markerList.add(marker);
                // The drawing data is built even after cancel, then discarded unless this request is
                // still the one in flight.
                if (RouteLoader.this.callback == callback) {
                    RouteCallback pendingCallback = RouteLoader.this.callback;
                    // release runs before the callback is invoked, so onRouteReady can start
                    // another route without being rejected as busy.
                    RouteLoader.this.release();
                    pendingCallback.onRouteReady(origin, polylines, markerMap, route);
                }
            }

            @Override
            public void onFailure(es.zaltaren.sdk.error.Error error) {
                if (RouteLoader.this.callback == callback) {
                    RouteCallback pendingCallback = RouteLoader.this.callback;
                    RouteLoader.this.release();
                    pendingCallback.onError(error.toString());
                }
            }
        });
    }

    public void cancel() {
        this.callback = null;
    }

    public void release() {
        this.callback = null;
    }

    protected MarkerOptions createMarker(Point point, Bitmap icon) {
        final MarkerOptions marker = new MarkerOptions();
        marker.position(new LatLng(point.getCoordinate().getLatitude(), point.getCoordinate().getLongitude()));
        // Centres the icon on the point; a Google Maps marker otherwise anchors at its bottom
        // centre.
        marker.anchor(0.5f, 0.5f);
        marker.icon(BitmapDescriptorFactory.fromBitmap(icon));
        return marker;
    }

    public void loadRouteFromPoint(final Activity activity, final Map<String, Floor> floors, final Point origin, final Poi destination, final boolean fullAccessibility, final RouteCallback callback, final ELanguage language) {
        // Returns without a request or any callback while another route is loading.
        if (isBusy()) return;
        this.callback = callback;
        MapUtils.fetchWithConnectionCheck(activity, new ResultCallback<Void>() {
            @Override
            public void onError(int requestId, String error) {
                // A failed connection check is reported as onFailed, separately from onError,
                // which is used for a failed directions request.
                if (RouteLoader.this.callback == callback) {
                    RouteCallback pendingCallback = RouteLoader.this.callback;
                    release();
                    pendingCallback.onFailed();
                }
            }

            @Override
            public void onSuccess(Void result) {
                // The origin Point is passed with null as the second argument of from, and the
                // same Point is later handed to onRouteReady.
                DirectionsRequest directionsRequest = new DirectionsRequest.Builder().from(origin, null).to(destination.getPosition()).isAccessible(fullAccessibility).build();
                requestRoute(activity, floors, origin, destination, directionsRequest, language, callback);
            }
        });
    }

    public void loadRouteFromLocation(final Activity activity, final Map<String, Floor> floors, final Location initialLocation, final Poi destination, final boolean fullAccessibility, final RouteCallback callback, final ELanguage language) {
        if (isBusy()) return;
        this.callback = callback;
        MapUtils.fetchWithConnectionCheck(activity, new ResultCallback<Void>() {
            @Override
            public void onError(int requestId, String error) {
                if (RouteLoader.this.callback == callback) {
                    RouteCallback pendingCallback = RouteLoader.this.callback;
                    release();
                    pendingCallback.onFailed();
                }
            }

            @Override
            public void onSuccess(Void result) {
                // The request starts from the Location itself, while onRouteReady receives its
                // position as the origin Point.
                DirectionsRequest directionsRequest = new DirectionsRequest.Builder().from(initialLocation).to(destination.getPosition()).isAccessible(fullAccessibility).build();
                requestRoute(activity, floors, initialLocation.getPosition(), destination, directionsRequest, language, callback);
            }
        });
    }

    public boolean isBusy() {
        return this.callback != null;
    }

    /**
     * onRouteReady gets polyline and marker maps keyed by floor identifier, each holding one list
     * per floor the route touches.
     */
    public interface RouteCallback {
        void onFailed();

        void onRouteReady(Point origin, Map<String, List<PolylineOptions>> polylines, Map<String, List<MarkerOptions>> markersMap, Route route);

        void onError(String error);
    }

}
