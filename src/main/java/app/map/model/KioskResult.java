package app.map.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The indoor POI a kiosk QR code stands for: {"poiIdentifier": ...}.
 */
public class KioskResult {
    private final String poiIdentifier;

    public KioskResult(JSONObject jObj) throws JSONException {
        poiIdentifier = jObj.getString("poiIdentifier");
    }

    public String getPoiIdentifier() {
        return poiIdentifier;
    }
}
