package com.google.android.gms.maps.model;

/** Stand-in for a dot in a Maps line pattern. */
public final class Dot extends PatternItem {
    public Dot() {
        super("dot", 0f);
    }
}
