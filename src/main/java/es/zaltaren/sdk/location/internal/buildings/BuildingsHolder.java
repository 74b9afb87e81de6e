/*
 * Keeps the current list of building models and offers a comparator that orders buildings by their
 * distance from a given location, as computed by GeoDistance.
 */
package es.zaltaren.sdk.location.internal.buildings;

import android.location.Location;

import es.zaltaren.sdk.model.cartography.internal.BuildingModel;
import es.zaltaren.sdk.utils.internal.GeoDistance;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class BuildingsHolder {

    /**
     * Starts as an empty list rather than null, so readers can iterate it before any buildings are
     * set.
     */
    public List<? extends BuildingModel> buildings;

    public BuildingsHolder() {
        buildings = CollectionsKt.emptyList();
    }

    public static final class DistanceComparator<T> implements Comparator<T> {
        final Location location;

        public DistanceComparator(Location location) {
            this.location = location;
        }

        /**
         * Sorts in ascending order, so the nearest building comes first; any element that is not a
         * BuildingModel fails the cast with ClassCastException.
         */
        @Override
        public final int compare(T t, T t2) {
            // Compared as floats: a difference truncated to int made buildings less than one meter
            // apart compare as equal.
            return Float.compare(GeoDistance.distance((BuildingModel) t, location), GeoDistance.distance((BuildingModel) t2,
                    location));
        }
    }
}
