/*
 * Holds the POI reading shared by the indoor and outdoor parsers. parsePoi reads the nested
 * "position" object, builds an indoor or outdoor Point from its flag, and assembles the Poi
 * through its builder. IndoorPoiParser calls it with true, and the outdoor parser in the same
 * package calls it with false.
 */
package es.zaltaren.sdk.communication.remote.parser.cartography;

import es.zaltaren.sdk.communication.remote.json.JsonFieldReader;
import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.communication.remote.parser.CustomFieldsParsers;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

public final class PoiParsers {

    /**
     * A POI: "id", "name", "category_id", "custom_fields" and a "position" with "lat"/"lng",
     * and for indoor POIs "building_id", "floor_id", "x"/"y". The category carries only its
     * identifier until the categories are assigned.
     */
    static Poi parsePoi(String data, boolean indoor) throws JSONException {
        JSONObject json = new JSONObject(data);
        // "position" and its lat/lng are required for both kinds; a missing one throws
        // JSONException.
        JSONObject position = json.getJSONObject("position");
        Coordinate coordinate = new Coordinate(position.getDouble("lat"), position.getDouble("lng"));
        // The indoor ids and x/y are read from inside "position", not from the top level; an
        // outdoor POI ignores them even when they are present.
        Point point = indoor
                ? new Point(JsonFieldReader.getString(position, "building_id"),
                        JsonFieldReader.getString(position, "floor_id"), coordinate,
                        new CartesianCoordinate(position.getDouble("x"), position.getDouble("y")))
                : new Point(coordinate);
        // An absent "category_id" yields a category whose identifier is null.
        return new Poi.Builder()
                .identifier(JsonFieldReader.getString(json, "id"))
                .name(JsonFieldReader.getString(json, "name", null))
                .category(new PoiCategory.Builder().identifier(JsonFieldReader.getString(json, "category_id", null)).build())
                .position(point)
                .customFields(new CustomFieldsParsers.CustomFieldsParser()
                        .parse(JsonFieldReader.getString(json, "custom_fields", null)))
                .build();
    }

    /**
     * Non-final so IndoorPoiParsers.PoiParser can extend it.
     */
    public static class IndoorPoiParser implements JsonParser<Poi> {
        @Override
        public Poi parse(String data) throws JSONException {
            return parsePoi(data, true);
        }
    }
}
