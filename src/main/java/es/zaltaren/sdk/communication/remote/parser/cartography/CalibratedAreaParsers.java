/*
 * Reads calibrated areas as CartesianShapes: an area's "coordinates" array becomes an ordered list
 * of cartesian points, and CalibratedAreasParser applies this to each element of an array through
 * ListParser.
 */
package es.zaltaren.sdk.communication.remote.parser.cartography;

import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.communication.remote.json.ListParser;
import es.zaltaren.sdk.model.cartography.internal.CartesianShape;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalibratedAreaParsers {

    /** An area: {"coordinates": [{"x", "y"}, …]} in the floor's cartesian frame. */
    public static final class CalibratedAreaParser implements JsonParser<CartesianShape> {
        @Override
        public CartesianShape parse(String data) throws JSONException {
            // A document without "coordinates" throws JSONException.
            JSONArray array = new JSONObject(data).getJSONArray("coordinates");
            List<CartesianCoordinate> coordinates = new ArrayList<>();
            // Points keep the array order, so the shape's vertex order matches the document; an
            // empty array gives a shape with no points.
            for (int i = 0; i < array.length(); i++) {
                JSONObject point = array.getJSONObject(i);
                // Both "x" and "y" are required; a missing one throws JSONException.
                coordinates.add(new CartesianCoordinate(point.getDouble("x"), point.getDouble("y")));
            }
            return new CartesianShape(coordinates);
        }
    }

    public static final class CalibratedAreasParser extends ListParser<CartesianShape> {
        public CalibratedAreasParser() {
            super(new CalibratedAreaParser());
        }
    }
}
