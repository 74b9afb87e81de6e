package com.google.android.gms.maps.model;

/** Stand-in for one stroke of a Maps line pattern. */
public class PatternItem {
    private final String type;
    private final float length;

    PatternItem(String type, float length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + type + " length=" + length + "]";
    }
}
