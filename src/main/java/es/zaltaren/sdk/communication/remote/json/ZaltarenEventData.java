/*
 * Parses an event JSON object into a ZaltarenEventData, and parses a list of them through
 * ZaltarenEventListParser, which wraps the single-event parser in ListParser. Required fields (id,
 * name, info, project_id and the position object) are read with get calls that throw JSONException
 * when absent. custom_fields and both conversion_area forms are optional. The event's circle comes
 * from position, and a circular conversion area adds a second circle, with coordinates and radii
 * narrowed from double to float.
 */
package es.zaltaren.sdk.communication.remote.json;

import es.zaltaren.sdk.communication.remote.parser.CustomFieldsParsers;
import es.zaltaren.sdk.model.cartography.Circle;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.utils.collection.MapUtils;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ZaltarenEventData extends ZaltarenEvent {
    public static final class ZaltarenEventListParser extends ListParser<ZaltarenEvent> {
        public ZaltarenEventListParser() {
            super(new ZaltarenEventParser());
        }
    }

    public static final class ZaltarenEventParser implements JsonParser {
        /**
         * Being static, this parser is shared by every instance and every call.
         */
        private static CustomFieldsParsers.CustomFieldsParser customFieldsParser = new CustomFieldsParsers.CustomFieldsParser();

        @Override
        public final Object parseJson(String data) throws JSONException {
            JSONObject json = new JSONObject(data);
            ZaltarenEventData event = new ZaltarenEventData();
            event.setId(json.getInt("id"));
            event.name = json.getString("name");
            event.info = json.getString("info");
            // conversion_area comes in one of two forms: the four corners (read here) or a circle
            // (read below). A missing or JSON-null one skips both.
            if (!json.isNull("conversion_area") && json.getJSONObject("conversion_area").has("topleft")) {
                String area = json.getString("conversion_area");
                event.conversionArea = new ConversionAreaParsers.ConversionAreaParser().parse(area);
            }

            // A missing custom_fields is passed to the parser as null.
            String customFields = JsonFieldReader.getString(json, "custom_fields", null);
            Map customFieldsMap = customFieldsParser.parse(customFields);
            event.customFields = MapUtils.convert(customFieldsMap);
            String projectId = json.getString("project_id");
            JSONObject position = json.getJSONObject("position");
            // getString also accepts a numeric floor_id and returns it as text.
            String floorId = position.getString("floor_id");
            Coordinate geoCoordinate = new Coordinate((float) position.getDouble("lat"),
                    (float) position.getDouble("lng"));
            CartesianCoordinate location = new CartesianCoordinate((float) position.getDouble("x"),
                    (float) position.getDouble("y"));
            // Example: position {floor_id: "3", lat: 40.4, lng: -3.7, x: 12, y: 8, radius: 5}
            // gives a circle of radius 5 around a point on floor "3" of this event's project.
            Point center = new Point(projectId, floorId, geoCoordinate, location);
            float radius = (float) position.getDouble("radius");
            event.circle = new Circle(center, radius);
            // The circle form of conversion_area holds floor_id, georeferences, cartesians and
            // radius.
            JSONObject conversion = json.optJSONObject("conversion_area");
            // optJSONObject returns null for a missing or non-object value, so this test never
            // throws. An object holding both topleft and georeferences fills both conversionArea
            // and conversionCircle.
            if (conversion != null && conversion.has("georeferences")) {
                // The circle form carries no project id, so the event's own project_id is used.
                String conversionProjectId = json.getString("project_id");
                String conversionFloorId = conversion.getString("floor_id");
                JSONObject geoReference = conversion.getJSONObject("georeferences");
                Coordinate conversionGeoCoordinate = new Coordinate((float) geoReference.getDouble("lat"),
                        (float) geoReference.getDouble("lng"));
                JSONObject conversionCoordinate = conversion.getJSONObject("cartesians");
                CartesianCoordinate conversionLocation = new CartesianCoordinate((float) conversionCoordinate.getDouble("x"),
                        (float) conversionCoordinate.getDouble("y"));
                Point conversionCenter = new Point(conversionProjectId, conversionFloorId, conversionGeoCoordinate, conversionLocation);
                float conversionRadius = (float) conversion.getDouble("radius");
                event.conversionCircle = new Circle(conversionCenter, conversionRadius);
            }

            return event;
        }
    }
}
