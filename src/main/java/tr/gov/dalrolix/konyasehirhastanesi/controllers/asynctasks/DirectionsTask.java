/*
 * Requests a route between two points as an HTTP GET and turns a status "0" reply into a
 * DirectionsResult, which also receives the task's Context.
 */
package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.callback.ResultCallback;
import app.map.model.DirectionsResult;
import tr.gov.dalrolix.konyasehirhastanesi.R;

public class DirectionsTask extends BaseTask<DirectionsResult, String> {
    private final String url;

    public DirectionsTask(Context context, String apiKey, ResultCallback<DirectionsResult> callback, double sx, double sy, double ex, double ey) {
        super(context, callback);
        // The points go last as "sx/sy,ex/ey" in Double.toString form, so sx=32.5, sy=37.9,
        // ex=32.6, ey=37.8 gives "32.5/37.9,32.6/37.8", with a dot whatever the locale.
        url = getContext().getString(R.string.locationbox_services) +
                apiKey +
                getContext().getString(R.string.locationbox_parameter_cmdParameter) +
                getContext().getString(R.string.locationbox_command_Rota) +
                getContext().getString(R.string.locationbox_parameter_typeParameter) +
                getContext().getString(R.string.locationbox_parameter_pointsParameter) +
                sx + "/" + sy + "," +
                ex + "/" + ey;
    }

    @Override
    protected String doInBackground(Void... params) {
        return get(url, EConnectionType.HTTP);
    }

    @Override
    public DirectionsResult parseResponse(JSONObject jObj) throws JSONException {
        return new DirectionsResult(getContext(), jObj);
    }
}
