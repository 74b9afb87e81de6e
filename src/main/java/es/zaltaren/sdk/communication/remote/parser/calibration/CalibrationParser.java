/*
 * Reads calibration records: an object's id, update time and used flag become a RemoteCalibration,
 * and the nested ListParser applies that same reading to each element of a bare JSON array,
 * keeping its order.
 */
package es.zaltaren.sdk.communication.remote.parser.calibration;

import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.communication.remote.parser.DateParsers;
import es.zaltaren.sdk.model.calibration.RemoteCalibration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalibrationParser implements JsonParser<RemoteCalibration> {

    /** {"id": "…", "updated_at": "ISO 8601", "used": true} */
    @Override
    public RemoteCalibration parse(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        // getString throws when "updated_at" is absent, so the date parser's null result is
        // reached only for an empty string; a missing "id" or "used" also throws JSONException.
        return new RemoteCalibration(json.getString("id"),
                new DateParsers.DateParser().parse(json.getString("updated_at")), json.getBoolean("used"));
    }

    /** The calibrations of a building: a bare array. */
    public static final class ListParser implements JsonParser<List<RemoteCalibration>> {
        @Override
        public List<RemoteCalibration> parse(String data) throws JSONException {
            JSONArray array = new JSONArray(data);
            List<RemoteCalibration> calibrations = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Each element is turned back into text because the parser takes strings; a
                // non-object element makes getJSONObject throw, and an empty array gives an empty
                // list.
                calibrations.add(new CalibrationParser().parse(array.getJSONObject(i).toString()));
            }
            return calibrations;
        }
    }
}
