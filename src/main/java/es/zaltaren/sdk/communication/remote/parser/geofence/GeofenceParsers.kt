/*
 * Turns JSON text from the remote API into InternalGeofence objects. GeofenceParser reads a single
 * geofence object field by field into a builder. The list parsers hand each element to a fresh
 * GeofenceParser through ListParser, and GeofenceDataParser first unwraps the list from the "data"
 * field of an envelope object. Every parser returns null for null or empty input and lets
 * JSONException escape on malformed JSON.
 */
package es.zaltaren.sdk.communication.remote.parser.geofence

import es.zaltaren.sdk.communication.remote.parser.CustomFieldsParsers.CustomFieldsParser
import es.zaltaren.sdk.communication.remote.parser.DateParsers.DateParser
import es.zaltaren.sdk.communication.remote.json.JsonFieldReader
import es.zaltaren.sdk.communication.remote.json.JsonParser
import es.zaltaren.sdk.communication.remote.json.ListParser
import es.zaltaren.sdk.model.cartography.internal.InternalGeofence
import es.zaltaren.sdk.model.location.Coordinate
import org.json.JSONException
import org.json.JSONObject

public class GeofenceParsers {
    // Parses a list of geofences found under the "data" field
    public class GeofenceDataParser : JsonParser<List<InternalGeofence>> {
        @Throws(JSONException::class)
        override fun parse(result: String?): List<InternalGeofence>? {
            // Null or empty input yields null rather than an empty list; malformed JSON throws
            // from the JSONObject constructor.
            if (result == null || result.isEmpty()) {
                return null
            }
            val data = JSONObject(result)
            // The "data" value is read as text and parsed again as the list, e.g.
            // {"data":[{...},{...}]} yields two geofences.
            return ListParser<InternalGeofence>(GeofenceParser()).parse(JsonFieldReader.readString(data, "data"))
        }
    }

    public class GeofenceListParser : JsonParser<List<InternalGeofence>> {
        @Throws(JSONException::class)
        override fun parse(result: String?): List<InternalGeofence>? {
            return parseList(result)
        }

        @Throws(JSONException::class)
        public fun parseList(result: String?): List<InternalGeofence>? {
            if (result == null || result.isEmpty()) {
                return null
            }
            return ListParser<InternalGeofence>(GeofenceParser()).parse(result)
        }
    }

    /** The name the communication manager uses for [GeofenceListParser]. */
    public class GeofencesParser : JsonParser<List<InternalGeofence>> {
        @Throws(JSONException::class)
        override fun parse(result: String?): List<InternalGeofence>? = GeofenceListParser().parseList(result)
    }

    public class GeofenceParser : JsonParser<InternalGeofence> {
        /**
         * Kept per parser so each geofence it parses reuses the same date and custom-field
         * parsers.
         */
        private val dateParser: DateParser = DateParser()
        private val customFieldsParser: CustomFieldsParser = CustomFieldsParser()

        @Throws(JSONException::class)
        override fun parse(result: String?): InternalGeofence? {
            if (result == null || result.isEmpty()) {
                return null
            }
            val geofenceBuilder = InternalGeofence.InternalGeofenceBuilder()
            val jsonObj = JSONObject(result)
            // An "info" key wins over "description" when both exist; the chosen text fills both
            // description and infoHtml.
            val descriptionKey = if (jsonObj.has("info")) "info" else "description"
            geofenceBuilder.description(JsonFieldReader.readString(jsonObj, descriptionKey))
            geofenceBuilder.infoHtml(JsonFieldReader.readString(jsonObj, descriptionKey))
            // Likewise "floor_id" is preferred, with "level_id" read only when it is absent.
            val floorIdKey = if (jsonObj.has("floor_id")) "floor_id" else "level_id"
            geofenceBuilder.floorIdentifier(JsonFieldReader.readString(jsonObj, floorIdKey))
            return geofenceBuilder
                .geometry(geometry(jsonObj))
                .identifier(JsonFieldReader.readString(jsonObj, "id"))
                .updatedAt(dateParser.parse(JsonFieldReader.readString(jsonObj, "updated_at", null)))
                .createdAt(dateParser.parse(JsonFieldReader.readString(jsonObj, "created_at", null)))
                .customFields(customFieldsParser.parse(JsonFieldReader.readString(jsonObj, "custom_fields", null)))
                .name(JsonFieldReader.readString(jsonObj, "name"))
                .code(JsonFieldReader.readString(jsonObj, "code"))
                .buildingIdentifier(JsonFieldReader.readString(jsonObj, "building_id"))
                .build()
        }

        @Throws(JSONException::class)
        private fun geometry(jsonObject: JSONObject): List<Coordinate> {
            // A geofence without "geometric" gets an empty coordinate list instead of failing.
            if (!jsonObject.has("geometric")) {
                return emptyList()
            }
            val coordinates: MutableList<Coordinate> = ArrayList()
            val coordArray = jsonObject.getJSONArray("geometric")
            // Each element must be a two-number array; for [[1.5,2.5],[3.0,4.0]] this builds
            // Coordinate(1.5,2.5) then Coordinate(3.0,4.0), and an empty array gives the empty
            // range 0..-1, so no coordinates.
            for (i in 0..coordArray.length() - 1) {
                val pair = coordArray.getJSONArray(i)
                coordinates.add(Coordinate(pair.getDouble(0), pair.getDouble(1)))
            }
            return coordinates
        }
    }
}
