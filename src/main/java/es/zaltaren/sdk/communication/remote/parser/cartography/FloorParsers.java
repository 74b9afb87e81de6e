/*
 * Maps floor JSON to Floor objects; FloorsParser wraps FloorParser in a ListParser for arrays, and
 * FloorListParser is that same list parser under a second name.
 */
package es.zaltaren.sdk.communication.remote.parser.cartography;

import es.zaltaren.sdk.communication.remote.json.JsonFieldReader;
import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.communication.remote.json.ListParser;
import es.zaltaren.sdk.communication.remote.parser.CustomFieldsParsers;
import es.zaltaren.sdk.model.cartography.Floor;

import org.json.JSONException;
import org.json.JSONObject;

public final class FloorParsers {

    /** A floor: "id", "building_id", "level", "name", "map_url" (absolute) and "custom_fields". */
    public static final class FloorParser implements JsonParser<Floor> {
        @Override
        public Floor parse(String data) throws JSONException {
            JSONObject json = new JSONObject(data);
            // Arguments follow the Floor constructor order: id, building id, level, name, map URL,
            // custom fields. "level" is required through getInt; name and map URL pass null as
            // fallback, and absent custom fields become an empty map.
            return new Floor(JsonFieldReader.getString(json, "id"),
                    JsonFieldReader.getString(json, "building_id"),
                    json.getInt("level"),
                    JsonFieldReader.getString(json, "name", null),
                    JsonFieldReader.getString(json, "map_url", null),
                    new CustomFieldsParsers.CustomFieldsParser()
                            .parse(JsonFieldReader.getString(json, "custom_fields", null)));
        }
    }

    /**
     * Left non-final so FloorListParser can extend it.
     */
    public static class FloorsParser extends ListParser<Floor> {
        public FloorsParser() {
            super(new FloorParser());
        }
    }

    /** The name the building document's parser uses. */
    public static final class FloorListParser extends FloorsParser {
    }
}
