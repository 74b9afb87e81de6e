package app.map.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * {"pharmacies": [{"name", "address", "district", "city", "phone", "distance" (metres),
 * "latitude", "longitude"}, ...]}. Each pharmacy is a NavigationStep: id = name, title = address,
 * label = district, icon = city, subtitle = phone, floor = distance.
 */
public class PharmacyList {
    private final List<NavigationStep> pharmacies = new ArrayList<>();

    public PharmacyList(JSONObject jObj) throws JSONException {
        JSONArray array = jObj.getJSONArray("pharmacies");
        for (int i = 0; i < array.length(); i++) {
            JSONObject pharmacy = array.getJSONObject(i);
            NavigationStep step = new NavigationStep();
            step.setId(pharmacy.getString("name"));
            step.setTitle(pharmacy.optString("address"));
            step.setLabel(pharmacy.optString("district"));
            step.setIcon(pharmacy.optString("city"));
            step.setSubtitle(pharmacy.optString("phone"));
            step.setFloor(pharmacy.optInt("distance"));
            step.setLatitude(pharmacy.getDouble("latitude"));
            step.setLongitude(pharmacy.getDouble("longitude"));
            pharmacies.add(step);
        }
    }

    public List<NavigationStep> getPharmacies() {
        return pharmacies;
    }
}
