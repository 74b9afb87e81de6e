package es.zaltaren.sdk.utils.internal;

import android.location.Location;

import es.zaltaren.sdk.model.cartography.internal.BuildingModel;

/**
 * Distances between buildings and GPS fixes, in meters.
 */
public final class GeoDistance {
    private GeoDistance() {
    }

    /** From the building's center to the location. */
    public static float distance(BuildingModel building, Location location) {
        float[] results = new float[1];
        Location.distanceBetween(building.getCenter().getLatitude(), building.getCenter().getLongitude(),
                location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }
}
