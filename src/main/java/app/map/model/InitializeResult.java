/*
 * Parses the startup answer into SDK credentials and an optional hospital place. The credentials
 * object is required, while the hospital is built only when its object is present.
 */
package app.map.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {"zaltaren": {"user", "password", "lbKey"}, "hospital": {"name", "address", "phone",
 * "latitude", "longitude"}}. A missing value reads as null; the caller rejects the login then.
 */
public class InitializeResult {

    public static class ZaltarenCredentials {
        private final String user, password, lbKey;

        /**
         * optString with a null fallback turns each absent key into null rather than an empty
         * string, which is how a caller can tell that a credential is missing.
         */
        ZaltarenCredentials(JSONObject jObj) {
            user = jObj.optString("user", null);
            password = jObj.optString("password", null);
            lbKey = jObj.optString("lbKey", null);
        }

        public String getUser() {
            return user;
        }

        public String getPassword() {
            return password;
        }

        public String getLbKey() {
            return lbKey;
        }
    }

    private final ZaltarenCredentials zaltarenCredentials;
    private PlaceInfo hospital;

    public InitializeResult(JSONObject jObj) throws JSONException {
        zaltarenCredentials = new ZaltarenCredentials(jObj.getJSONObject("zaltaren"));
        // Without a hospital object, getHospital returns null. With one, the name, latitude and
        // longitude must be present or the whole parse throws, while a missing address or phone
        // becomes an empty string.
        JSONObject place = jObj.optJSONObject("hospital");
        if (place != null) {
            hospital = new PlaceInfo();
            hospital.setTitle(place.getString("name"));
            hospital.setDescription(place.optString("address"));
            hospital.setPhone(place.optString("phone"));
            hospital.setLatitude(place.getDouble("latitude"));
            hospital.setLongitude(place.getDouble("longitude"));
        }
    }

    public ZaltarenCredentials getZaltarenCredentials() {
        return zaltarenCredentials;
    }

    public PlaceInfo getHospital() {
        return hospital;
    }
}
