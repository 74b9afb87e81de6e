/*
 * Looks up a barcode with the kiosk service and wraps a status "0" reply in a KioskResult.
 */
package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.callback.ResultCallback;
import app.map.model.KioskResult;
import app.map.util.MapConstants;
import tr.gov.dalrolix.konyasehirhastanesi.R;

public class KioskTask extends BaseTask<KioskResult, String> {

    private String url;
    private String code;

    /**
     * The URL comes from a single resource string; the barcode travels only in the POST body, not
     * in the URL.
     */
    public KioskTask(Context context, ResultCallback<KioskResult> callback, String barcode) {
        super(context, callback);
        url = getContext().getString(R.string.medrics_services_kiosk);
        code = barcode;
    }

    @Override
    protected String doInBackground(Void... params) {
        JSONObject data = new JSONObject();
        try {
            data.put("code", code);
        } catch (JSONException e) {
            // Returning null after the report makes onPostExecute skip its JSON handling, and the
            // callback is already cleared by then.
            notifyError(MapConstants.RESULT_DEPARTMENTS, e.getMessage());
            return null;
        }
        // Sends {"code": barcode} as a JSON POST over HTTPS, using the trusted-certificate setup.
        return post(url, EConnectionType.HTTPS, data);
    }

    @Override
    public KioskResult parseResponse(JSONObject jObj) throws JSONException {
        return new KioskResult(jObj);
    }
}
