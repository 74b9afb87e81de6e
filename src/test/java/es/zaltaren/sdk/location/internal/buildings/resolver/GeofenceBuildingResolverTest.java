/*
 * Checks that GeofenceBuildingResolver returns the identifier of the building whose geofence
 * contains a fix, and "-1" when none does, using a GeofenceMatcher to test the point. The fix
 * helper sets only latitude and longitude.
 */
package es.zaltaren.sdk.location.internal.buildings.resolver;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import es.zaltaren.sdk.model.cartography.internal.CartographyModel;
import es.zaltaren.sdk.model.cartography.internal.InternalGeofence;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceBuildingResolverTest {

    private static Location fix(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** A fix inside a building's geofence resolves to that building, one outside to "-1". */
    @Test
    public void resolvesTheBuildingWhoseGeofenceHoldsTheFix() {
        // A closed ring, first point equal to last, spanning latitude 37.0 to 37.002 and longitude
        // 32.0 to 32.01.
        CartographyModel geofence = new InternalGeofence.InternalGeofenceBuilder().buildingIdentifier("7169")
                .geometry(Arrays.asList(new Coordinate(37.0, 32.0), new Coordinate(37.0, 32.01),
                        new Coordinate(37.002, 32.01), new Coordinate(37.002, 32.0), new Coordinate(37.0, 32.0)))
                .build();
        GeofenceBuildingResolver resolver =
                new GeofenceBuildingResolver(Collections.singletonList(geofence), new GeofenceMatcher());
        // 37.001, 32.005 is the centre of that rectangle.
        assertEquals("7169", resolver.resolve(fix(37.001, 32.005)));
        // Inside the longitude range but north of the geofence
        assertEquals("-1", resolver.resolve(fix(37.005, 32.005)));
    }
}
