/*
 * Decides which building cartography to keep from string custom fields and collects the kept
 * models. Each ResourceFetchCallback runs filterPassable on a successful result and appends the
 * survivors to the shared passableResources of its ResourceFilters. It then reports that whole
 * list, so results from earlier callbacks on the same instance are reported again.
 */
package es.zaltaren.sdk.location.internal.buildings.resolver

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Building
import es.zaltaren.sdk.model.cartography.internal.CartographyModel
import es.zaltaren.sdk.utils.Handler
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/*
    Filters building cartography resources based on a list of defined attributes.
 */
internal class ResourceFilters {

    companion object ResourceFilterHolder {

        /*
            Returns the ids of the buildings where "use_gps" = "true" or that have no "use_gps" field
         */
        fun getGpsBuildingIds(buildings: List<Building>) : List<String> {
            return buildings.filter {
                // A missing field keeps the building. A present value of " True " matches after
                // trimming and lowercasing, while a null value is dropped.
                !it.customFields.containsKey("use_gps") ||
                        (it.customFields["use_gps"] as String?)?.lowercase(Locale.ENGLISH)?.trim() == "true"
            }.map {
                it.identifier
            }
        }

        /*
            Returns only cartography with a JSON metadata object containing "passable" = true and "use_gps" = true
         */
        fun filterPassable(buildings: List<CartographyModel>): List<CartographyModel> {
            return buildings.filter {
                if (it.customFields.containsKey("trainer_metadata")) {
                    val metadata = it.customFields["trainer_metadata"] as String?
                    metadata?.let {metadataNullsafe ->
                        isPassable(metadataNullsafe)
                    } ?: false
                } else {
                    false
                }
            }
        }

        private fun isPassable(customFieldMetadata: String): Boolean {

            // This local extension shadows Kotlin's String.toBoolean inside this function and also
            // trims.
            fun String.toBoolean(): Boolean {
                return this.trim().lowercase(Locale.ENGLISH) == "true"
            }

            // Invalid JSON, or a missing "passable" or "use_gps" key, raises JSONException, which
            // counts as not passable.
            return try {
                val jsonObject = JSONObject(customFieldMetadata)
                val passable = jsonObject.getString("passable").toBoolean()
                val usableWithGps = jsonObject.getString("use_gps").toBoolean()
                passable && usableWithGps
            } catch (exception: JSONException) {
                false
            }
        }

        fun joinIds(list: List<String?>): String {
            var result = ""
            // Every element except the last gets a trailing comma: ["a", null, "b"] gives
            // "a,null,b", and an empty list yields an empty string.
            for (i in list.indices) {
                result += (if (i == list.lastIndex) {
                    list[i]
                } else {
                    list[i] + ","
                })
            }
            return result
        }

    }

    /**
     * Grows with every successful callback and is never reset here.
     */
    val passableResources : MutableList<CartographyModel> = mutableListOf()
    /*
        Receives callbacks for buildings resources requests and notifies a listener of the final status
     */
    class ResourceFetchCallback(private val filters: ResourceFilters, private val listener: BuildingListener) : Handler<Any?> {
        override fun onSuccess(data: Any?) {
            // A null result adds nothing, but the listener is still notified with the current
            // list.
            data?.let {
                val buildings: List<CartographyModel> = it as List<CartographyModel>
                val filteredResult = buildings.let { buildingsNullSafe ->
                    filterPassable(buildingsNullSafe)
                }
                filteredResult.let { usableBuildingsNullSafe ->
                    filters.passableResources.addAll(usableBuildingsNullSafe)
                }
            }
            listener.onBuildingsFound(filters.passableResources)
        }

        override fun onFailure(error: Error?) {
            listener.onError(error)
        }
    }

}
