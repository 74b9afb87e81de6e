package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for a Maps image: the bitmap it was made from. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
