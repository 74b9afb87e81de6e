package com.google.android.gms.maps.model;

/** Stand-in for a ground overlay on the map stand-in. */
public final class GroundOverlay {
    private final Runnable removeFromMap;
    /**
     * These are fixed at construction here, while Maps's GroundOverlay also has setBearing and
     * setPositionFromBounds.
     */
    private final LatLngBounds bounds;
    private final float bearing;

    public GroundOverlay(GroundOverlayOptions options, Runnable removeFromMap) {
        this.removeFromMap = removeFromMap;
        bounds = options.getBounds();
        bearing = options.getBearing();
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getBearing() {
        return bearing;
    }

    public void remove() {
        removeFromMap.run();
    }
}
