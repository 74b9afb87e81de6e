/*
 * Turns cartography coordinate lists into JTS polygons and finds which polygon contains a point.
 * buildPolygons builds the map once, and findGeofence then tests a coordinate against its entries
 * using its own GeometryFactory.
 */
package es.zaltaren.sdk.location.internal.buildings.resolver

import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.model.cartography.internal.CartographyModel
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon

/*
    A utility to find geofences that include a position
 */
class GeofenceMatcher {

    private val geometryFactory = GeometryFactory()

    companion object PolygonFactory {

        fun buildPolygons(geofences: List<CartographyModel?>?) : MutableMap<CartographyModel, Polygon> {
            val result = hashMapOf<CartographyModel, Polygon>()

            if (geofences.isNullOrEmpty()) {
                return result
            }

            val geometryFactory = GeometryFactory()

            (geofences as List<CartographyModel>).forEach {
                val container = mutableListOf<Coordinate>()

                // Latitude goes into x and longitude into y, so positions given to findGeofence
                // must use the same order. JTS also requires the ring's first and last coordinates
                // to match, otherwise createPolygon throws.
                for (coordinate in it.coordinates) {
                    container.add(Coordinate(coordinate.latitude, coordinate.longitude))
                }

                // Models with no coordinates are left out of the map.
                if (container.isNotEmpty()) {
                    result[it] = geometryFactory.createPolygon(container.toTypedArray())
                }
            }

            return result
        }

    }

    /*
        Returns a Geofence instance if a supplied position is inside of it, null otherwise
     */
    fun findGeofence(position: Coordinate, geofences: Map<CartographyModel, Polygon>) : Geofence? {
        val point = geometryFactory.createPoint(position)
        if (!geofences.isEmpty()) {
            geofences.forEach {
                // within is false for a point lying exactly on the border. With overlapping
                // polygons, the match depends on the map's iteration order.
                if (point.within(it.value)) {
                    return it.key as Geofence
                }
            }
        }
        return null
    }

}
