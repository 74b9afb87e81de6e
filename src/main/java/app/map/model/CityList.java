/*
 * Turns a service answer into city items in the array's order, filled once by the constructor and
 * handed out as the same list on every call.
 */
package app.map.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * {"cities": [{"id": ..., "code": ..., "name": ...}, ...]}
 */
public class CityList {
    private final List<CircleItem> cities = new ArrayList<>();

    /**
     * A city missing its id, code or name makes getString throw JSONException, which fails the
     * whole list instead of skipping that entry; an empty array gives an empty list.
     */
    public CityList(JSONObject jObj) throws JSONException {
        JSONArray array = jObj.getJSONArray("cities");
        for (int i = 0; i < array.length(); i++) {
            JSONObject city = array.getJSONObject(i);
            cities.add(new CircleItem(city.getString("id"), city.getString("code"), city.getString("name")));
        }
    }

    public List<CircleItem> getCities() {
        return cities;
    }
}
