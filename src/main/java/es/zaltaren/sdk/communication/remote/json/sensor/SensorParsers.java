/*
 * Turns a JSON array of per-building sensor entries into a flat list of ModelAp records, one per
 * access point. For each entry, the ble and wifi aps objects are read as JSON text and
 * IdListParser returns their keys. Each key is then parsed as a decimal long and paired with the
 * building id and the sensor kind. SensorReadingParser is also reachable as a shared singleton
 * through instance().
 */
package es.zaltaren.sdk.communication.remote.json.sensor;

import es.zaltaren.sdk.communication.remote.json.JsonFieldReader;
import es.zaltaren.sdk.communication.remote.json.JsonParser;
import es.zaltaren.sdk.internal.db.ModelAp;
import es.zaltaren.sdk.internal.debug.DebugScope;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SensorParsers {
    public static final class SensorReadingParser implements JsonParser {
        public static final EmptyHolder companion = new EmptyHolder();
        private static final SensorReadingParser instance = new SensorReadingParser();

        public static final SensorReadingParser instance() {
            return SensorReadingParser.instance;
        }

        @Override
        public final Object parseJson(String data) throws JSONException {
            DebugScope.barrier();
            List result = new ArrayList();
            // Null or empty text yields an empty list without any parsing.
            if (data == null || data.length() == 0) {
                return result;
            }

            JSONArray input = new JSONArray(data);
            int length = input.length();
            for (int i = 0; i < length; i++) {
                // getJSONObject throws if an array element is not an object, which fails the whole
                // parse.
                JSONObject entry = input.getJSONObject(i);
                String buildingId = entry.optString("building_id", "");
                // An entry without a building id is skipped
                if (buildingId.length() == 0) {
                    continue;
                }

                JSONObject sensors = entry.optJSONObject("sensors");
                // Either kind of aps may be missing, and one that stays null yields no records.
                String bleAps = null;
                String wifiAps = null;
                if (sensors != null) {
                    JSONObject ble = sensors.optJSONObject("ble");
                    if (ble != null) {
                        bleAps = JsonFieldReader.getString(ble, "aps", null);
                    }
                }

                sensors = entry.optJSONObject("sensors");
                if (sensors != null) {
                    JSONObject wifi = sensors.optJSONObject("wifi");
                    if (wifi != null) {
                        wifiAps = JsonFieldReader.getString(wifi, "aps", null);
                    }
                }

                // Only the keys of each aps object are used, and their values are ignored.
                Iterable<String> wifis = SensorParsers.IdListParser.parseIds(wifiAps);
                Iterable<String> bles = SensorParsers.IdListParser.parseIds(bleAps);

                // Wifi records are added before BLE ones for each entry. Example: building_id "B1"
                // with wifi aps {"1234": ...} and ble aps {"99": ...} adds ("B1","wifi",1234) and
                // then ("B1","ble",99).
                for (String wifi : wifis) {
                    // A key that is not a decimal number in long range throws
                    // NumberFormatException, which is not a JSONException.
                    long mac = Long.parseLong(wifi);
                    result.add(new ModelAp(buildingId, "wifi", mac));
                }

                for (String bleMac : bles) {
                    long mac = Long.parseLong(bleMac);
                    result.add(new ModelAp(buildingId, "ble", mac));
                }
            }

            DebugScope.barrier();
            return result;
        }

        public static final class EmptyHolder {
            private EmptyHolder() {
            }
        }
    }

    public static final class IdListParser implements JsonParser {
        public static final EmptyHolder companion = new EmptyHolder();
        private static final IdListParser instance = new IdListParser();

        /**
         * Returns the key names of a JSON object, and returns an empty list for null or empty
         * text.
         */
        public static List<String> parseIds(String data) throws JSONException {
            List<String> result = new ArrayList<>();
            if (data == null || data.length() == 0) {
                return result;
            }

            JSONObject input = new JSONObject(data);
            JSONArray idList = input.names();
            // names() is null for an object with no keys, which also gives an empty list.
            if (idList != null) {
                int length = idList.length();
                for (int i = 0; i < length; i++) {
                    String id = idList.getString(i);
                    result.add(id);
                }
            }

            return result;
        }

        @Override
        public final Object parseJson(String data) throws JSONException {
            return SensorParsers.IdListParser.parseIds(data);
        }

        public static final class EmptyHolder {
            private EmptyHolder() {
            }
        }
    }
}
