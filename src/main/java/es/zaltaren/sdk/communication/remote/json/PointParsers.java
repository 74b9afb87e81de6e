/*
 * Reads a JSON object's x and y as doubles into a Point2f, throwing JSONException when either is
 * missing or not numeric, and parseJson returns the same result through the JsonParser interface.
 */
package es.zaltaren.sdk.communication.remote.json;

import es.zaltaren.sdk.v1.Point2f;

import org.json.JSONException;
import org.json.JSONObject;

public final class PointParsers {
    public static final class Point2fParser implements JsonParser {
        public Point2f parse(String data) throws JSONException {
            JSONObject json = new JSONObject(data);
            double x = json.getDouble("x");
            double y = json.getDouble("y");
            return new Point2f(x, y);
        }

        @Override
        public final Object parseJson(String data) throws JSONException {
            return parse(data);
        }
    }
}
