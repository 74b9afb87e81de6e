package app.map.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * {"distance": metres, "duration": minutes}. The distance text follows the pharmacy list: metres
 * up to 1000, then kilometres with one decimal.
 */
public class DirectionsResult {
    private final String distanceText;
    private final int duration;

    public DirectionsResult(Context context, JSONObject jObj) throws JSONException {
        int distance = jObj.getInt("distance");
        duration = jObj.getInt("duration");
        if (distance > 1000) {
            distanceText = new DecimalFormat("#.0").format(distance / 1000.0) + " " + context.getString(R.string.info_text_km);
        } else {
            distanceText = distance + " " + context.getString(R.string.info_text_meter);
        }
    }

    public String getDistanceText() {
        return distanceText;
    }

    public int getDuration() {
        return duration;
    }
}
