package com.google.android.gms.location;

/** Stand-in for the Play services location callback. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
