package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.callback.ResultCallback;
import app.map.model.CityList;
import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * Fetches the city list over plain HTTP. The URL is the concatenated resource strings plus apiKey,
 * with no separators added here. The result is parsed only when status is "0".
 */
public class CityListTask extends BaseTask<CityList, String> {
    private final String url;

    public CityListTask(Context context, String apiKey, ResultCallback<CityList> callback) {
        super(context, callback);
        url = getContext().getString(R.string.locationbox_services) +
                apiKey +
                getContext().getString(R.string.locationbox_parameter_cmdParameter) +
                getContext().getString(R.string.locationbox_command_IlList) +
                getContext().getString(R.string.locationbox_parameter_typeParameter);
    }

    @Override
    protected String doInBackground(Void... params) {
        return get(url, EConnectionType.HTTP);
    }

    @Override
    public CityList parseResponse(JSONObject jObj) throws JSONException {
        return new CityList(jObj);
    }
}
