/*
 * Resolves a location to a building identifier by testing its coordinate against geofence polygons
 * built from the given cartographies. It returns the building identifier of the matching geofence,
 * or "-1" when no geofence matches.
 */
package es.zaltaren.sdk.location.internal.buildings.resolver;

import android.location.Location;

import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.internal.CartographyModel;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

import java.util.List;
import java.util.Map;

public final class GeofenceBuildingResolver implements BuildingResolver {
    private final Map<CartographyModel, Polygon> polygons;
    private final GeofenceMatcher matcher;

    public GeofenceBuildingResolver(List<? extends CartographyModel> cartographies, GeofenceMatcher matcher) {
        // Polygons are built once, here, and every resolve call reuses them.
        this.polygons = GeofenceMatcher.PolygonFactory.buildPolygons(cartographies);
        this.matcher = matcher;
    }

    @Override
    public final String resolve(Location location) {
        Geofence geofence =
                matcher.findGeofence(new Coordinate(location.getLatitude(), location.getLongitude()), polygons);
        return geofence != null ? geofence.getBuildingIdentifier() : "-1";
    }
}
