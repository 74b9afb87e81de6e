/*
 * Builds BuildingModel objects from building JSON. Centre, size and rotation are read first; a
 * CoordinateConverter made from them maps the four corners of the building's cartesian frame to
 * geographic coordinates for the Bounds, and every field then goes through a
 * BuildingModel.Builder. BuildingsParser gives BuildingParser to ListParser for arrays.
 */
package es.zaltaren.sdk.communication.remote.parser.cartography;

import es.zaltaren.sdk.communication.remote.json.JsonFieldReader;
import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.communication.remote.json.ListParser;
import es.zaltaren.sdk.communication.remote.parser.CustomFieldsParsers;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.Bounds;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.model.cartography.internal.BuildingModel;

import org.json.JSONException;
import org.json.JSONObject;

public final class BuildingParsers {

    /**
     * A building: "id", "name", "is_active", centre "lat"/"lng", "width"/"height" in metres,
     * "rotation" in degrees, "custom_fields" and "has_radios" (true when absent). The corners are computed from the frame.
     */
    public static final class BuildingParser implements JsonParser<BuildingModel> {
        @Override
        public BuildingModel parse(String data) throws JSONException {
            JSONObject json = new JSONObject(data);
            Coordinate center = new Coordinate(json.getDouble("lat"), json.getDouble("lng"));
            Dimensions dimensions = new Dimensions(json.getDouble("width"), json.getDouble("height"));
            // optDouble falls back to 0 degrees when "rotation" is absent or not a number; width,
            // height, lat and lng are required and throw JSONException when missing.
            Angle rotation = Angle.fromDegrees(json.optDouble("rotation", 0));
            CoordinateConverter converter = new CoordinateConverter(dimensions, center, rotation);
            double w = dimensions.getWidth(), h = dimensions.getHeight();
            // The corners are passed in the order (w,h), (0,h), (w,0), (0,0); for a 40 by 20
            // building that is (40,20), (0,20), (40,0), (0,0). Reordering them changes which
            // corner each Bounds argument receives.
            Bounds bounds = new Bounds(converter.toCoordinate(new CartesianCoordinate(w, h)),
                    converter.toCoordinate(new CartesianCoordinate(0, h)),
                    converter.toCoordinate(new CartesianCoordinate(w, 0)),
                    converter.toCoordinate(new CartesianCoordinate(0, 0)));
            BuildingModel.Builder builder = new BuildingModel.Builder();
            // "is_active" also defaults to true when it is absent.
            builder.active(json.optBoolean("is_active", true)).hasRadios(json.optBoolean("has_radios", true));
            // The identifier uses the two-argument reader while name and custom fields pass null
            // as fallback; a null custom-fields text makes CustomFieldsParser return an empty map
            // rather than null.
            builder.identifier(JsonFieldReader.getString(json, "id"))
                    .name(JsonFieldReader.getString(json, "name", null))
                    .center(center)
                    .dimensions(dimensions)
                    .rotation(rotation)
                    .bounds(bounds)
                    .customFields(new CustomFieldsParsers.CustomFieldsParser()
                            .parse(JsonFieldReader.getString(json, "custom_fields", null)));
            return builder.build();
        }
    }

    public static final class BuildingsParser extends ListParser<BuildingModel> {
        public BuildingsParser() {
            super(new BuildingParser());
        }
    }
}
