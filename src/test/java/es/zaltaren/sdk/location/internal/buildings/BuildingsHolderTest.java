/*
 * Checks that BuildingsHolder.DistanceComparator orders buildings by their distance to a fix,
 * nearest first. The helper places each building at the fix's longitude of 32.5, so the distances
 * differ only north to south.
 */
package es.zaltaren.sdk.location.internal.buildings;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import es.zaltaren.sdk.model.cartography.internal.BuildingModel;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildingsHolderTest {

    private static BuildingModel building(String id, double latitude) {
        return (BuildingModel) new BuildingModel.Builder().identifier(id).center(new Coordinate(latitude, 32.5)).build();
    }

    /** The nearest building comes first, even when two are less than a meter apart. */
    @Test
    public void distanceComparatorOrdersNearestFirst() {
        Location fix = new Location("gps");
        fix.setLatitude(37.0);
        fix.setLongitude(32.5);
        // About 0.9 m and 0.3 m north of the fix
        List<BuildingModel> buildings = new ArrayList<>(Arrays.asList(building("far", 37.000008), building("near", 37.000003)));
        // The comparator measures from the fix it is given when it is built.
        Collections.sort(buildings, new BuildingsHolder.DistanceComparator<BuildingModel>(fix));
        assertEquals("near", buildings.get(0).getIdentifier());
    }
}
