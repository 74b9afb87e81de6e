/*
 * Turns a districts answer into place labels, one per array entry and in the same order, built
 * once when constructed.
 */
package app.map.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * {"districts": [{"id": ..., "name": ...}, ...]}; each becomes a label titled with the id and
 * subtitled with the name.
 */
public class DistrictList {
    private final List<PlaceLabel> districts = new ArrayList<>();

    /**
     * Both fields are read with getString, so a district missing its id or name throws and no
     * partial list is kept.
     */
    public DistrictList(JSONObject jObj) throws JSONException {
        JSONArray array = jObj.getJSONArray("districts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject district = array.getJSONObject(i);
            PlaceLabel label = new PlaceLabel();
            label.setTitle(district.getString("id"));
            label.setSubtitle(district.getString("name"));
            districts.add(label);
        }
    }

    /**
     * Returns the backing list itself, so a caller's changes show in later calls.
     */
    public List<PlaceLabel> getDistricts() {
        return districts;
    }
}
