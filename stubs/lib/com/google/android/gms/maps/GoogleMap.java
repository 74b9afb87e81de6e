package com.google.android.gms.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google map (Google's map needs its host app, missing here). It keeps what is
 * added and answers from that; camera moves end on the next turn of the main thread (onFinish),
 * or are cut short (onCancel); a tap on a marker's row of the plain view is a marker tap, and a
 * drag on the view is a gesture that moves the camera.
 */
public class GoogleMap {
    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private ViewGroup view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private LatLngBounds cameraBounds;
    private float minZoom = 2f;
    private boolean buildingsEnabled = true;
    private boolean myLocationEnabled;
    private MapStyleOptions style;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private Runnable animation;
    private CancelableCallback animationCallback;

    GoogleMap(Context context) {
        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    void attach(ViewGroup view) {
        this.view = view;
        view.setOnTouchListener((v, event) -> {
            // Fires on every move event of a drag and leaves the camera where it is, unlike Maps,
            // which reports a gesture once as it starts and pans the map.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && cameraMoveStartedListener != null) {
                cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
            }
            return true;
        });
        render();
    }

    /** One row per titled marker, in the order added. */
    private void render() {
        if (view == null) {
            return;
        }
        view.removeAllViews();
        for (final Marker marker : markers) {
            // An untitled marker gets no row and so cannot be tapped here, though a Maps marker
            // needs no title to be tapped.
            if (marker.getTitle() == null) {
                continue;
            }
            TextView row = new TextView(context);
            row.setText(marker.getTitle());
            row.setOnClickListener(v -> tap(marker));
            view.addView(row);
        }
    }

    private void tap(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        // what a map does when the listener does not consume the tap
        marker.showInfoWindow();
        move(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom), null,
                OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }

    public final Marker addMarker(MarkerOptions options) {
        final Marker[] added = new Marker[1];
        added[0] = new Marker(options, () -> {
            markers.remove(added[0]);
            render();
        });
        markers.add(added[0]);
        render();
        return added[0];
    }

    public final Polyline addPolyline(PolylineOptions options) {
        final Polyline[] added = new Polyline[1];
        // Polylines, like ground overlays, are only kept in a list and never drawn, unlike Maps.
        added[0] = new Polyline(options, () -> polylines.remove(added[0]));
        polylines.add(added[0]);
        return added[0];
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        final GroundOverlay[] added = new GroundOverlay[1];
        added[0] = new GroundOverlay(options, () -> groundOverlays.remove(added[0]));
        groundOverlays.add(added[0]);
        return added[0];
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
        groundOverlays.clear();
        render();
    }

    public final void animateCamera(CameraUpdate update) {
        move(update, null, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, callback, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    private void move(final CameraUpdate update, final CancelableCallback callback, int reason) {
        stopAnimation();
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        animationCallback = callback;
        animation = () -> {
            animation = null;
            animationCallback = null;
            camera = limit(update.move.apply(camera));
            if (callback != null) {
                callback.onFinish();
            }
        };
        handler.post(animation);
    }

    public final void stopAnimation() {
        if (animation == null) {
            return;
        }
        handler.removeCallbacks(animation);
        CancelableCallback callback = animationCallback;
        animation = null;
        animationCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    private CameraPosition limit(CameraPosition position) {
        LatLng target = position.target;
        if (cameraBounds != null && !cameraBounds.contains(target)) {
            target = new LatLng(
                    Math.max(cameraBounds.southwest.latitude, Math.min(cameraBounds.northeast.latitude, target.latitude)),
                    Math.max(cameraBounds.southwest.longitude, Math.min(cameraBounds.northeast.longitude, target.longitude)));
        }
        // The top zoom is a fixed 21 here, while the Maps maximum varies by place and map type.
        return new CameraPosition(target, Math.max(minZoom, Math.min(21f, position.zoom)), position.tilt, position.bearing);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public final boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public final void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraBounds = bounds;
        camera = limit(camera);
    }

    /** False when the style is not a JSON array of style rules, as the map reports a bad style. */
    public final boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        // The style is only stored and changes nothing shown, unlike Maps, which restyles the map.
        this.style = style;
        return true;
    }

    public final void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
        camera = limit(camera);
    }

    /** Needs a location permission, as the my-location layer does. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }
}
