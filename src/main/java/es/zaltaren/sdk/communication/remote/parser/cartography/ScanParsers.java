/*
 * Reads a floor's calibration scan positions: the document's "points" array becomes an ordered
 * list of cartesian coordinates wrapped in CalibrationScans.
 */
package es.zaltaren.sdk.communication.remote.parser.cartography;

import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.model.cartography.calibration.internal.CalibrationScans;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScanParsers {

    /** The scan positions of a floor: {"points": [{"x", "y"}, …]} in the cartesian frame. */
    public static final class ScansParser implements JsonParser<CalibrationScans> {
        @Override
        public CalibrationScans parse(String data) throws JSONException {
            // A document without "points" throws JSONException.
            JSONArray array = new JSONObject(data).getJSONArray("points");
            List<CartesianCoordinate> points = new ArrayList<>();
            // Array order is kept; an empty array gives scans with no points.
            for (int i = 0; i < array.length(); i++) {
                JSONObject point = array.getJSONObject(i);
                // Both "x" and "y" are required per point.
                points.add(new CartesianCoordinate(point.getDouble("x"), point.getDouble("y")));
            }
            return new CalibrationScans(points);
        }
    }
}
