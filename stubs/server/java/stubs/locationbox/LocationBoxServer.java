/*
 * Stand-in for the LocationBox service that the pharmacy and route tasks call (R.string
 * locationbox_services points here): a JDK HttpServer on 127.0.0.1:18082, one path /locationbox
 * whose query names the command. It answers from stubs/server/resources/locationbox: cities,
 * their districts, and pharmacies with their positions and on-duty flags. Every call needs the
 * key that the medrics stand-in hands out (system property "locationbox.key"). Errors come as
 * {"status":"1","code":..,"message":..}, which BaseTask reads.
 */
package stubs.locationbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationBoxServer {
    public static final int PORT = 18082;
    private static final String STARTED = "stubs.locationbox.started";
    /** Error codes of the app's dialog table: a refused key, a bad request, no such place. */
    static final int INVALID_KEY = 1003, BAD_REQUEST = 1001, NOT_FOUND = 20012;
    /** A road is this much longer than the straight line, driven at this speed (km/h). */
    static final double DETOUR = 1.3, SPEED = 40.0;

    private final List<String[]> cities = read("cities.tsv");
    private final List<String[]> districts = read("districts.tsv");
    private final List<String[]> pharmacies = read("pharmacies.tsv");

    private LocationBoxServer() throws IOException {
    }

    /** The key this service accepts; made once per JVM unless the property is set. */
    public static synchronized String key() {
        if (System.getProperty("locationbox.key") == null) {
            byte[] random = new byte[12];
            new SecureRandom().nextBytes(random);
            StringBuilder key = new StringBuilder();
            for (byte b : random) {
                key.append(String.format("%02x", b));
            }
            System.setProperty("locationbox.key", key.toString());
        }
        return System.getProperty("locationbox.key");
    }

    /** Starts the server once per JVM (Robolectric may load this class in several class loaders). */
    public static synchronized void start() throws IOException {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        key();
        final LocationBoxServer box = new LocationBoxServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/locationbox", exchange -> {
            try {
                send(exchange, box.answer(query(exchange.getRequestURI().getRawQuery())));
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.setProperty(STARTED, "true");
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    JSONObject answer(Map<String, String> q) throws JSONException {
        if (!key().equals(q.get("key"))) {
            return error(INVALID_KEY, "invalid key");
        }
        String cmd = String.valueOf(q.get("cmd"));
        switch (cmd) {
            case "IlList": {
                JSONArray list = new JSONArray();
                for (String[] c : cities) {
                    list.put(new JSONObject().put("id", c[0]).put("code", c[1]).put("name", c[2]));
                }
                return ok().put("cities", list);
            }
            case "ILCELIST": {
                if (find(cities, q.get("ilId")) == null) {
                    return error(NOT_FOUND, "no city " + q.get("ilId"));
                }
                JSONArray list = new JSONArray();
                for (String[] d : districts) {
                    if (d[1].equals(q.get("ilId"))) {
                        list.put(new JSONObject().put("id", d[0]).put("name", d[2]));
                    }
                }
                return ok().put("districts", list);
            }
            case "PoiList":
            case "PoiListEx":
            case "PoiSearch":
            case "PoiSearchEx":
                return pharmacies(cmd, q);
            case "Rota": {
                double[] p = numbers(q.get("points"), "[/,]", 4);
                if (p == null) {
                    return error(BAD_REQUEST, "points are lat/lon,lat/lon");
                }
                double road = distance(p[0], p[1], p[2], p[3]) * DETOUR;
                return ok().put("distance", Math.round(road)).put("duration", (int) Math.ceil(road / 1000.0 / SPEED * 60.0));
            }
            default:
                return error(BAD_REQUEST, "unknown command " + cmd);
        }
    }

    /** PoiList* by city and district, PoiSearch* around a position; the Ex forms only on duty. */
    private JSONObject pharmacies(String cmd, Map<String, String> q) throws JSONException {
        boolean onDuty = cmd.endsWith("Ex");
        if (onDuty ? !"PHARMACYONDUTY".equals(q.get("exType")) : !"ECZANE".equals(q.get("category"))) {
            return error(BAD_REQUEST, "unknown pharmacy type");
        }
        boolean search = cmd.startsWith("PoiSearch");
        double[] at = search ? numbers(q.get("lat") + "," + q.get("lon") + "," + q.get("radius"), ",", 3) : null;
        String[] district = search ? null : find(districts, q.get("ilceId"));
        if (search ? at == null : district == null || !district[1].equals(q.get("ilId"))) {
            return error(search ? BAD_REQUEST : NOT_FOUND, search ? "lat, lon and radius are numbers" : "no such district in city " + q.get("ilId"));
        }
        List<JSONObject> found = new ArrayList<>();
        for (String[] p : pharmacies) {
            double lat = Double.parseDouble(p[4]), lon = Double.parseDouble(p[5]);
            if (onDuty && !Boolean.parseBoolean(p[6]) || !search && !p[2].equals(district[0])) {
                continue;
            }
            String[] d = find(districts, p[2]);
            JSONObject item = new JSONObject().put("name", p[0]).put("address", p[1]).put("district", d[2])
                    .put("city", find(cities, d[1])[2]).put("phone", p[3]).put("latitude", lat).put("longitude", lon);
            if (search) {
                long metres = Math.round(distance(at[0], at[1], lat, lon));
                if (metres > at[2]) {
                    continue;
                }
                item.put("distance", metres);
            }
            found.add(item);
        }
        if (search) {
            found.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
        }
        return ok().put("pharmacies", new JSONArray(found));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] numbers(String text, String separator, int count) {
        String[] parts = String.valueOf(text).split(separator);
        if (parts.length != count) {
            return null;
        }
        double[] values = new double[count];
        try {
            for (int i = 0; i < count; i++) {
                values[i] = Double.parseDouble(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    private static String[] find(List<String[]> rows, String id) {
        for (String[] row : rows) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "0");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", "1").put("code", code).put("message", message);
    }

    private static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LocationBoxServer.class.getResourceAsStream("/locationbox/" + name), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t"));
                }
            }
        }
        return rows;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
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
