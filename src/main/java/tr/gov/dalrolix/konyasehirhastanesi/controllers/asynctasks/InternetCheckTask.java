/*
 * Checks connectivity by requesting a configured URL and treating only an HTTP 204 reply as
 * online. It then reports success with a null result, or ERROR_NO_CONNECTION.
 */
package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.map.callback.ResultCallback;
import app.map.util.MapConstants;
import tr.gov.dalrolix.konyasehirhastanesi.R;

public class InternetCheckTask extends BaseTask<Void, Boolean> {
    public InternetCheckTask(Context context, ResultCallback<Void> callback) {
        super(context, callback);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            URL url = new URL(getContext().getString(R.string.connectivity_check_url));
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            // Only the connect timeout is set, at 1,500 ms; the wait for the response keeps the
            // connection's default read timeout.
            urlc.setConnectTimeout(1500);
            urlc.connect();
            // Any other status, 200 included, counts as offline.
            boolean online = urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
            urlc.disconnect();
            return online;
        }
        catch (Exception e) {
            // Counts as offline: onPostExecute reports ERROR_NO_CONNECTION.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overrides the base method, whose JSON handling applies only to String results;
     * doInBackground never returns null, so internet is never null here.
     */
    @Override
    protected void onPostExecute(Boolean internet) {
        if (internet) {
            notifySuccess(null);
        } else {
            notifyError(MapConstants.ERROR_NO_CONNECTION, "can not connect to internet");
        }
    }

    /**
     * Never reached, since onPostExecute here does not call parseResponse.
     */
    @Override
    public Void parseResponse(JSONObject jObj) {
        return null;
    }
}
