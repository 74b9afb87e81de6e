/*
 * Runs one HTTP or HTTPS request off the UI thread and turns the reply into a single callback.
 * Subclasses build their URL in the constructor and call get or post from doInBackground. Either
 * method returns the response body as a string, or reports the failure and returns null. On the UI
 * thread, onPostExecute reads the JSON "status" field: on "0" it hands the object to the subclass
 * parseResponse, otherwise it reports an ErrorResponse. The callback field is cleared after its
 * first notification, so each task delivers at most one result or error, and HTTPS connections get
 * a socket factory built from the app-held certificate before they connect.
 */
package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import app.map.callback.ResultCallback;
import app.map.model.ErrorResponse;
import app.map.util.MapConstants;
import app.map.util.MapUtils;
import tr.gov.dalrolix.konyasehirhastanesi.services.SehirHastaneleriApp;

/**
 * T is the parsed value handed to the callback; K is what doInBackground returns and onPostExecute
 * receives, which is a response String for the JSON tasks.
 */
public abstract class BaseTask<T, K> extends AsyncTask<Void, Void, K> {
    public enum EConnectionType {
        HTTP,
        HTTPS
    }

    /**
     * Not final because it is nulled after the first notification.
     */
    private ResultCallback<T> callback;
    private final Context context;

    public BaseTask(Context context, ResultCallback<T> callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Makes this connection trust only the certificate parsed from SehirHastaneleriApp.sslCertificate,
     * instead of the system CAs. If any step throws, the trace is printed and the connection keeps
     * its default socket factory.
     */
    private void applyTrustedCertificate(HttpsURLConnection urlc) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(SehirHastaneleriApp.sslCertificate);

            BufferedInputStream caInput = new BufferedInputStream(bis);
            Certificate ca = null;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // The store must be loaded before entries are set; loading from null yields an empty
            // store, so the single "ca" entry is all it trusts.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            urlc.setSSLSocketFactory(sslContext.getSocketFactory());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearCallback() {
        callback = null;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the whole body read through MapUtils.readStream, or null after reporting an error
     * whose code depends on the exception type; a null return makes onPostExecute do nothing.
     */
    public String get(String url, EConnectionType type) {
        try {
            HttpURLConnection urlConnection = openConnection(url, type);

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(30000);
            // getInputStream throws an IOException on HTTP error statuses such as 404 or 500, so
            // those replies end in the IOException branch.
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            return MapUtils.readStream(in);
        }
        catch (MalformedURLException e) {
            // Since get runs inside doInBackground in these tasks, these reports invoke the
            // callback on the worker thread.
            notifyError(MapConstants.RESULT_POIS, e.getMessage());
        }
        catch (ProtocolException e) {
            notifyError(MapConstants.RESULT_FLOORS, e.getMessage());
        }
        catch (IOException e) {
            notifyError(MapConstants.RESULT_DOCTORS, e.getMessage());
        }
        catch (Exception e) {
            // Catches, among others, the ClassCastException from openConnection when HTTPS is
            // requested for an http URL.
            notifyError(MapConstants.RESULT_ROUTE, e.getMessage());
        }
        return null;
    }

    /**
     * Same flow as get, but it first writes data as a UTF-8 JSON body; a null data fails at
     * toString and is reported by the generic Exception branch.
     */
    public String post(String url, EConnectionType type, JSONObject data) {
        try {
            HttpURLConnection urlConnection = openConnection(url, type);

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setReadTimeout(30000);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            writer.write(data.toString());
            writer.flush();
            // Closing the writer before getInputStream sends the whole body before the response is
            // read.
            writer.close();
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            return MapUtils.readStream(in);
        }
        catch (MalformedURLException e) {
            notifyError(MapConstants.RESULT_POIS, e.getMessage());
        }
        catch (ProtocolException e) {
            notifyError(MapConstants.RESULT_FLOORS, e.getMessage());
        }
        catch (IOException e) {
            notifyError(MapConstants.RESULT_DOCTORS, e.getMessage());
        }
        catch (Exception e) {
            notifyError(MapConstants.RESULT_ROUTE, e.getMessage());
        }
        return null;
    }

    /**
     * Returns an unconnected connection, so the HTTPS socket factory is in place before the first
     * connect; a null type throws NullPointerException at equals.
     */
    protected HttpURLConnection openConnection(String url, EConnectionType type) throws IOException {
        URL address = new URL(url);
        HttpURLConnection urlConnection;

        if (type.equals(EConnectionType.HTTP)) {
            urlConnection = (HttpURLConnection) address.openConnection();
        }
        else {
            HttpsURLConnection urlsc = (HttpsURLConnection) address.openConnection();
            applyTrustedCertificate(urlsc);
            urlConnection = urlsc;
        }

        return urlConnection;
    }

    public boolean hasCallback() {
        return callback != null;
    }

    /**
     * Clearing the callback makes later notifications no-ops; for example, onCancelled after an
     * error was already sent reports nothing.
     */
    public void notifyError(int errorCode, String error) {
        if (hasCallback()) {
            callback.onError(errorCode, error);
            clearCallback();
        }
    }

    public void notifySuccess(T result) {
        if (hasCallback()) {
            callback.onSuccess(result);
            clearCallback();
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled.
     */
    @Override
    protected void onCancelled() {
        notifyError(MapConstants.ERROR_UNKNOWN, "Task interrupted");
    }

    /**
     * A null response means the error was already reported. For example, {"status":"0",...} goes
     * to parseResponse, while {"status":"5",...} becomes an ErrorResponse; a missing status, bad
     * JSON, or a JSONException from parseResponse is reported as RESULT_DEPARTMENTS.
     */
    @Override
    protected void onPostExecute(K response) {
        if (response != null && response instanceof String) {
            try {
                JSONObject jObj = new JSONObject((String) response);
                String status = jObj.getString("status");
                if ("0".equals(status)) {
                    notifySuccess(parseResponse(jObj));
                }
                else {
                    ErrorResponse error = new ErrorResponse(jObj);
                    notifyError(error.getCode(), error.getMessage());
                }
            } catch (JSONException e) {
                notifyError(MapConstants.RESULT_DEPARTMENTS, e.getMessage());
            }
        }
    }

    public abstract T parseResponse(JSONObject jObj) throws JSONException;
}
