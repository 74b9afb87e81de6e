/*
 * Turns one building JSON document into a BuildingData. The building is parsed first because its
 * identifier, dimensions, center and rotation configure the coordinate converter that the path
 * parser needs. Geofences, floors, indoor and outdoor POIs, events and paths are then each read
 * from their own field as JSON text and handed to the matching parser. Those parsers sit in static
 * fields, so every call and thread shares the same instances.
 */
package es.zaltaren.sdk.communication.geofence;

import es.zaltaren.sdk.communication.remote.json.JsonFieldReader;
import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.communication.remote.json.ListParser;
import es.zaltaren.sdk.communication.remote.json.ZaltarenEventData;
import es.zaltaren.sdk.communication.remote.json.path.PathParsers;
import es.zaltaren.sdk.communication.remote.parser.cartography.BuildingParsers;
import es.zaltaren.sdk.communication.remote.parser.cartography.FloorParsers;
import es.zaltaren.sdk.communication.remote.parser.cartography.IndoorPoiParsers;
import es.zaltaren.sdk.communication.remote.parser.cartography.OutdoorPoiParsers;
import es.zaltaren.sdk.communication.remote.parser.geofence.GeofenceParsers;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.internal.BuildingData;
import es.zaltaren.sdk.model.cartography.internal.BuildingModel;
import es.zaltaren.sdk.model.cartography.internal.InternalGeofence;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CartographyParsers {
    private static final String tag;
    private static final FloorParsers.FloorListParser floorParser;
    private static final ZaltarenEventData.ZaltarenEventListParser eventParser;
    private static final ListParser<Poi> indoorPoiParser;
    private static final ListParser<Poi> outdoorPoiParser;
    private static final BuildingParsers.BuildingParser buildingParser;
    private static final GeofenceParsers.GeofenceListParser geofenceParser;

    static {
        floorParser = new FloorParsers.FloorListParser();
        eventParser = new ZaltarenEventData.ZaltarenEventListParser();
        indoorPoiParser = new ListParser<Poi>(new IndoorPoiParsers.PoiParser());
        outdoorPoiParser = new ListParser<Poi>(new OutdoorPoiParsers.PoiParser());
        buildingParser = new BuildingParsers.BuildingParser();
        geofenceParser = new GeofenceParsers.GeofenceListParser();
        tag = CartographyParsers.class.getSimpleName();
    }

    public static final class CartographyParser implements JsonParser {
        @Override
        public final Object parseJson(String data) throws JSONException {
            JSONObject input = new JSONObject(data);
            // The whole input object goes to the building parser. A malformed document fails here
            // with JSONException before anything else is built.
            BuildingModel building = buildingParser.parse(input.toString());
            // A new PathParser is made on each call because it is bound to this building's
            // identifier and geometry.
            PathParsers.PathParser pathParser = new PathParsers.PathParser(building.getIdentifier(), new CoordinateConverter(building.getDimensions(), building.getCenter(), building.getRotation()));
            BuildingData.Builder builder = new BuildingData.Builder();
            String geofencesJson;
            // Geofences are set only when the field is present and the list parser returns
            // non-null, so otherwise the builder keeps whatever value it starts with.
            if (JsonFieldReader.getString(input, "geofences", null) != null) {
                geofencesJson = JsonFieldReader.getString(input, "geofences");
            } else {
                geofencesJson = null;
            }

            if (geofencesJson != null) {
                List<InternalGeofence> geofences = geofenceParser.parse(geofencesJson);
                if (geofences != null) {
                    builder.geofences = geofences;
                }
            }

            // Absent list fields are passed on as null text, so how each list parser treats null
            // decides what ends up in the result.
            BuildingData.Builder result = builder.from(building)
                    .floors(floorParser.parse(JsonFieldReader.getString(input, "floors", null)))
                    .indoorPois(indoorPoiParser.parse(JsonFieldReader.getString(input, "indoor_pois", null)))
                    .events(eventParser.parse(JsonFieldReader.getString(input, "events", null)))
                    .outdoorPois(outdoorPoiParser.parse(JsonFieldReader.getString(input, "outdoor_pois", null)));
            // A missing server_url falls back to the empty string, so a missing field and "" both
            // give false, and any non-empty value gives true.
            result.hasServerUrl = !JsonFieldReader.getString(input, "server_url", "").isEmpty();
            result.paths = pathParser.parse(JsonFieldReader.getString(input, "paths", null));
            return result.build();
        }
    }
}
