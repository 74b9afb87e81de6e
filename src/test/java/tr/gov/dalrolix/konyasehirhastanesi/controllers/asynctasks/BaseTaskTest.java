/*
 * Checks how BaseTask turns an HTTP reply into one callback: an embedded HttpServer on a loopback
 * port answers four paths, and run() drives a fresh anonymous BaseTask against each of them on the
 * test thread. Each callback appends one string to a shared list in call order, so the assertions
 * index results by the order of the paths. A JSON body with status 0 goes through parseResponse to
 * onSuccess, and a body whose status is non-zero (sent as the string "1") goes to onError with its
 * code and message. An HTML body or a 404 goes to onError with the MapConstants codes asserted at
 * the end.
 */
package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.map.callback.ResultCallback;
import app.map.model.KioskResult;
import app.map.util.MapConstants;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {

    @Test
    public void aBodyBecomesASuccessOrTheServicesErrorCode() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort().
        // A backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /ok and /fail get JSON. Every other path, /missing included, gets the same HTML
            // body, so /html and /missing differ only in their status code.
            byte[] body = ("/ok".equals(path) ? "{\"status\":0,\"poiIdentifier\":\"123\"}"
                    : "/fail".equals(path) ? "{\"status\":\"1\",\"code\":20012,\"message\":\"yok\"}"
                    : "<html></html>").getBytes(StandardCharsets.UTF_8);
            // The length argument is the exact body size, so the reply is sent with a fixed length
            // rather than chunked.
            exchange.sendResponseHeaders("/missing".equals(path) ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        List<String> results = new ArrayList<>();
        try {
            for (String path : new String[]{"/ok", "/fail", "/html", "/missing"}) {
                run("http://127.0.0.1:" + server.getAddress().getPort() + path, results);
            }
        } finally {
            // stop(0) closes at once without waiting for open exchanges. It sits in finally so
            // that a failed request still frees the port.
            server.stop(0);
        }
        assertEquals("ok 123", results.get(0));
        assertEquals("20012 yok", results.get(1));
        // For these two only the code before the first space is compared, because the message part
        // is not asserted.
        assertEquals(MapConstants.RESULT_DEPARTMENTS, Integer.parseInt(results.get(2).split(" ")[0]));
        assertEquals(MapConstants.RESULT_DOCTORS, Integer.parseInt(results.get(3).split(" ")[0]));
    }

    /**
     * Each call makes a new task bound to the Robolectric application context, and its single
     * callback adds exactly one entry to results.
     */
    private static void run(String url, final List<String> results) {
        Context context = RuntimeEnvironment.getApplication();
        BaseTask<KioskResult, String> task = new BaseTask<KioskResult, String>(context, new ResultCallback<KioskResult>() {
            @Override
            public void onSuccess(KioskResult result) {
                results.add("ok " + result.getPoiIdentifier());
            }

            @Override
            public void onError(int errorCode, String message) {
                results.add(errorCode + " " + message);
            }
        }) {
            @Override
            protected String doInBackground(Void... params) {
                return null;
            }

            @Override
            public KioskResult parseResponse(JSONObject jObj) throws JSONException {
                return new KioskResult(jObj);
            }
        };
        // what the task's worker thread and then its main thread do
        task.onPostExecute(task.get(url, BaseTask.EConnectionType.HTTP));
    }
}
