/*
 * Fetches the district list for one city id with an HTTP GET and wraps a status "0" reply in a
 * DistrictList.
 */
package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.callback.ResultCallback;
import app.map.model.DistrictList;
import tr.gov.dalrolix.konyasehirhastanesi.R;

public class DistrictListTask extends BaseTask<DistrictList, String> {
    private final String url;

    public DistrictListTask(Context context, String apiKey, ResultCallback<DistrictList> callback, String id) {
        super(context, callback);
        // The id is appended as is, right after the IlIdParameter string, and ends the URL, so id
        // "42" makes the URL end in that parameter text followed by "42"; no separators are added
        // between the pieces here.
        url = getContext().getString(R.string.locationbox_services) +
                apiKey +
                getContext().getString(R.string.locationbox_parameter_cmdParameter) +
                getContext().getString(R.string.locationbox_command_ILCELIST) +
                getContext().getString(R.string.locationbox_parameter_typeParameter) +
                getContext().getString(R.string.locationbox_parameter_IlIdParameter) +
                id;
    }

    @Override
    protected String doInBackground(Void... params) {
        return get(url, EConnectionType.HTTP);
    }

    @Override
    public DistrictList parseResponse(JSONObject jObj) throws JSONException {
        return new DistrictList(jObj);
    }
}
