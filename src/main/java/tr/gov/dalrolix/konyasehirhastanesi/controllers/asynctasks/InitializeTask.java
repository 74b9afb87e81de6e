/*
 * Calls the initialize service over HTTPS, so the connection goes through BaseTask's certificate
 * setup, and wraps a status "0" reply in an InitializeResult.
 */
package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.callback.ResultCallback;
import app.map.model.InitializeResult;
import app.map.util.MapUtils;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

public class InitializeTask extends BaseTask<InitializeResult, String> {
    private final String url;

    public InitializeTask(Context context, ResultCallback<InitializeResult> callback, ELanguage language) {
        super(context, callback);
        // The key is computed once at construction, not when the task runs, and the language's
        // toString value forms the last path segment.
        url = getContext().getString(R.string.medrics_services_initialize) +
                MapUtils.buildKey() +
                "/" + language.toString();
    }

    @Override
    protected String doInBackground(Void... params) {
        return get(url, EConnectionType.HTTPS);
    }

    @Override
    public InitializeResult parseResponse(JSONObject jObj) throws JSONException {
        return new InitializeResult(jObj);
    }
}
