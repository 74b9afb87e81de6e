package com.google.android.gms.maps.model;

/** Stand-in for a gap, in pixels, in a Maps line pattern. */
public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        super("gap", length);
        this.length = length;
    }
}
