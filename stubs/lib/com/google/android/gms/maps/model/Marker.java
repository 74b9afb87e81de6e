package com.google.android.gms.maps.model;

/** Stand-in for a marker on the map stand-in: keeps its state, and leaves the map on remove(). */
public final class Marker {
    private final Runnable removeFromMap;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float alpha;
    private float rotation;
    private Object tag;
    private boolean infoWindowShown;

    /**
     * The anchor and flatness in the options are not kept here, unlike Maps markers, which keep
     * and use both.
     */
    public Marker(MarkerOptions options, Runnable removeFromMap) {
        this.removeFromMap = removeFromMap;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        alpha = options.getAlpha();
        rotation = options.getRotation();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * This only records the flag, and no window is drawn.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        removeFromMap.run();
    }
}
