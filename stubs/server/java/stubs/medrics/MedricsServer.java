/*
 * Stand-in for the hospital's medrics service (R.string medrics_services_initialize and
 * medrics_services_kiosk point here): a JDK HttpsServer on 127.0.0.1:18443 whose key pair is made
 * at start; its certificate is put in the Firebase Storage stand-in's bucket (the folder that
 * "firebase.storage.dir" names, made when unset) under the path R.string.ssl_cert_path names, so
 * the app trusts it. The shared key is the system property "medrics.key" (made when unset), the
 * one native-lib hands the app.
 * - GET /medrics/initialize/{key}/{LANG}: the key must be MapUtils.buildKey's, from the shared key
 *   and today's UTC date; answers the SDK credentials (the SDK cloud stand-in's first account in
 *   sdkcloud/credentials.json), the LocationBox key and the hospital from
 *   stubs/server/resources/medrics/hospital.json in that language (TR when it has none).
 * - POST /medrics/kiosk {"code": QR}: the POI of the SDK building that kiosks.json gives that code.
 * Errors come as {"status":"1","code":..,"message":..}, which BaseTask reads.
 */
package stubs.medrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import stubs.locationbox.LocationBoxServer;

public final class MedricsServer {
    public static final int PORT = 18443;
    /** The storage path that R.string.ssl_cert_path names. */
    public static final String CERT_PATH = "certificates/medrics.pem";
    private static final String STARTED = "stubs.medrics.started";
    /** Error codes of the app's dialog table: a refused key, an unknown kiosk code. */
    static final int INVALID_KEY = 1003, UNKNOWN_KIOSK = 2001;

    private MedricsServer() {
    }

    /** Starts the server once per JVM (Robolectric may load this class in several class loaders). */
    public static synchronized void start() throws IOException {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        if (System.getProperty("medrics.key") == null) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            System.setProperty("medrics.key", Base64.getUrlEncoder().withoutPadding().encodeToString(random));
        }
        if (System.getProperty("firebase.storage.dir") == null) {
            System.setProperty("firebase.storage.dir", Files.createTempDirectory("firebase-storage").toString());
        }
        HeldCertificate held = new HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        File cert = new File(System.getProperty("firebase.storage.dir"), CERT_PATH);
        cert.getParentFile().mkdirs();
        Files.write(cert.toPath(), held.certificatePem().getBytes(StandardCharsets.US_ASCII));

        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(held).build();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificates.sslContext()));
        final MedricsServer medrics = new MedricsServer();
        server.createContext("/medrics/", exchange -> {
            try {
                send(exchange, medrics.answer(exchange));
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        LocationBoxServer.key();
        System.setProperty(STARTED, "true");
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException, NoSuchAlgorithmException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if ("GET".equals(exchange.getRequestMethod()) && path.length == 5 && "initialize".equals(path[2])) {
            if (!buildKey(System.getProperty("medrics.key")).equals(path[3])) {
                return error(INVALID_KEY, "invalid key");
            }
            JSONObject data = new JSONObject(read("/medrics/hospital.json"));
            JSONObject place = data.getJSONObject("hospital");
            JSONObject hospital = new JSONObject()
                    .put("name", inLanguage(place.getJSONObject("name"), path[4]))
                    .put("address", inLanguage(place.getJSONObject("address"), path[4]))
                    .put("phone", place.getString("phone"))
                    .put("latitude", place.getDouble("latitude"))
                    .put("longitude", place.getDouble("longitude"));
            JSONObject account = new JSONArray(read("/sdkcloud/credentials.json")).getJSONObject(0);
            JSONObject zaltaren = new JSONObject().put("user", account.getString("key"))
                    .put("password", account.getString("secret")).put("lbKey", LocationBoxServer.key());
            return new JSONObject().put("status", "0").put("zaltaren", zaltaren).put("hospital", hospital);
        }
        if ("POST".equals(exchange.getRequestMethod()) && path.length == 3 && "kiosk".equals(path[2])) {
            String code = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).optString("code");
            JSONArray kiosks = new JSONArray(read("/medrics/kiosks.json"));
            for (int i = 0; i < kiosks.length(); i++) {
                if (kiosks.getJSONObject(i).getString("code").equals(code)) {
                    return new JSONObject().put("status", "0").put("poiIdentifier", kiosks.getJSONObject(i).getString("poi"));
                }
            }
            return error(UNKNOWN_KIOSK, "unknown kiosk code");
        }
        return error(UNKNOWN_KIOSK, "unknown call");
    }

    /** MapUtils.buildKey: MD5, Base64, of UTC day of month + key + zero-based month, word characters only. */
    static String buildKey(String key) throws NoSuchAlgorithmException {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String text = c.get(Calendar.DAY_OF_MONTH) + key + c.get(Calendar.MONTH);
        byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(hash).replaceAll("\\W", "");
    }

    private static String inLanguage(JSONObject texts, String language) throws JSONException {
        return texts.has(language) ? texts.getString(language) : texts.getString("TR");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", "1").put("code", code).put("message", message);
    }

    private static String read(String name) throws IOException {
        try (InputStream in = MedricsServer.class.getResourceAsStream(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
