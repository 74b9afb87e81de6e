/*
 * Builds a ZaltarenConversionArea from a JSON object holding four corner points and an integer
 * floor_id, parsing each corner through Point2fParser. Any missing key makes it throw
 * JSONException.
 */
package es.zaltaren.sdk.communication.remote.json;

import es.zaltaren.sdk.v1.Point2f;
import es.zaltaren.sdk.v1.ZaltarenConversionArea;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConversionAreaParsers {
    public static final class ConversionAreaParser implements JsonParser {
        public ZaltarenConversionArea parse(String data) throws JSONException {
            JSONObject json = new JSONObject(data);
            // Each corner is taken as text and parsed again as an object holding x and y.
            String topLeft = json.getString("topleft");
            String bottomRight = json.getString("bottomright");
            String topRight = json.getString("topright");
            String bottomLeft = json.getString("bottomleft");
            Point2f topLeftPoint = new PointParsers.Point2fParser().parse(topLeft);
            Point2f bottomRightPoint = new PointParsers.Point2fParser().parse(bottomRight);
            Point2f topRightPoint = new PointParsers.Point2fParser().parse(topRight);
            Point2f bottomLeftPoint = new PointParsers.Point2fParser().parse(bottomLeft);
            int floorId = json.getInt("floor_id");
            // The constructor takes the corners as top right, top left, bottom left, bottom right,
            // which is not the order they are read in.
            return new ZaltarenConversionArea(topRightPoint, topLeftPoint, bottomLeftPoint, bottomRightPoint, floorId);
        }

        @Override
        public final Object parseJson(String data) throws JSONException {
            return parse(data);
        }
    }
}
