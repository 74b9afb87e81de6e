package es.zaltaren.sdk.location.internal.buildings.resolver

import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.model.cartography.internal.CartographyModel
import i.a.a.b.a_2
import i.a.a.b.k
import i.a.a.b.t

/*
    A utility to find geofences that include a position
 */
class GeofenceMatcher {

    private val geometryFactory = k()

    companion object PolygonFactory {

        fun buildPolygons(geofences: List<CartographyModel?>?) : MutableMap<CartographyModel, t> {
            val result = hashMapOf<CartographyModel, t>()

            // Null or empty input yields an empty map rather than failing.
            if (geofences.isNullOrEmpty()) {
                return result
            }

            val geometryFactory = k()

            (geofences as List<CartographyModel>).forEach {
                val container = mutableListOf<a_2>()

                for (coordinate in it.coordinates) {
                    // Coordinates are added latitude first, so positions given to findGeofence
                    // must use the same order.
                    container.add(a_2(coordinate.latitude, coordinate.longitude))
                }

                // Geofences without coordinates get no polygon and are never matched.
                if (container.isNotEmpty()) {
                    result[it] = geometryFactory.h(container.toTypedArray())
                }
            }

            return result
        }

    }

    /*
        Returns a Geofence instance if a supplied position is inside of it, null otherwise
     */
    fun findGeofence(position: a_2, geofences: Map<CartographyModel, t>) : Geofence? {
        val point = geometryFactory.d(position)
        if (!geofences.isEmpty()) {
            // With overlapping geofences, the first match in HashMap iteration order wins, and
            // that order is unspecified. Keys must be Geofence instances or the cast throws.
            geofences.forEach {
                if (point.M(it.value)) {
                    return it.key as Geofence
                }
            }
        }
        return null
    }

}
