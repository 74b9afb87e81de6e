package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a line on the map stand-in. */
public final class Polyline {
    private final Runnable removeFromMap;
    private final List<LatLng> points;
    private int color;
    /**
     * Width is fixed at construction here, while Maps's Polyline also has setWidth and setPoints.
     */
    private final float width;
    private List<PatternItem> pattern;
    private Object tag;

    public Polyline(PolylineOptions options, Runnable removeFromMap) {
        this.removeFromMap = removeFromMap;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        removeFromMap.run();
    }
}
