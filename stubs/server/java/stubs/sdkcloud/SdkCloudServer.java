/*
 * Stand-in for the SDK's cloud server (the one es.zaltaren.sdk's AuthSession and CartographyFetcher
 * call): a JDK HttpServer on 127.0.0.1:18081 that answers from the data files of
 * stubs/server/resources/sdkcloud (one hospital building). API-key login gives a signed token;
 * every cartography call needs a valid one. Geographic positions, absolute URLs and the answers'
 * shapes are computed from the data on each request.
 */
package stubs.sdkcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkCloudServer {
    public static final int PORT = 18081;
    /** Seconds a token stays valid. */
    static final long TOKEN_LIFETIME = 3600;
    private static final String STARTED = "stubs.sdkcloud.started";
    private static final double EARTH_RADIUS = 6378137.0;

    private final byte[] secret = new byte[32];

    private SdkCloudServer() {
        new SecureRandom().nextBytes(secret);
    }

    /** Starts the server once per JVM (Robolectric may load this class in several class loaders). */
    public static synchronized void start() throws IOException {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        final SdkCloudServer cloud = new SdkCloudServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                cloud.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "sdkcloud");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.setProperty(STARTED, "true");
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if ("POST".equals(method) && (path.equals("/api/v1/auth/apikey") || path.equals("/api/v1/auth/login"))) {
            JSONObject account = login(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                send(exchange, 401, "application/json", "{\"error\":\"invalid credentials\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                json(exchange, new JSONObject().put("token", issueToken(account)));
            }
            return;
        }
        if ("GET".equals(method) && path.startsWith("/files/") && !path.contains("..")) {
            byte[] image = resource(path.substring("/files/".length()));
            if (image == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/png", image);
            }
            return;
        }
        String organization = verifyToken(exchange.getRequestHeaders().getFirst("Authorization"));
        if (organization == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
            send(exchange, 401, "application/json", "{\"error\":\"invalid token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (CalibrationHandler.handle(exchange, method, path, organization)
                || AccountHandler.handle(exchange, method, path, organization, base)
                || DebugLogHandler.handle(exchange, method, path)) {
            return;
        }
        if (!"GET".equals(method)) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        JSONArray categories = new JSONArray(text("categories.json"));
        if (path.equals("/api/v1/poi_categories.json")) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                result.put(category(categories.getJSONObject(i), base));
            }
            json(exchange, result);
            return;
        }
        if (path.equals("/api/v1/buildings.json")) {
            JSONArray result = new JSONArray();
            JSONArray files = new JSONArray(text("buildings.json"));
            for (int i = 0; i < files.length(); i++) {
                JSONObject building = new JSONObject(text(files.getString(i)));
                if (organization.equals(building.getString("organization"))) {
                    result.put(building(building));
                }
            }
            json(exchange, result);
            return;
        }
        if (path.equals("/api/v1/models.json")) {
            JSONArray result = new JSONArray();
            JSONArray files = new JSONArray(text("buildings.json"));
            for (int i = 0; i < files.length(); i++) {
                JSONObject building = new JSONObject(text(files.getString(i)));
                if (organization.equals(building.getString("organization"))) {
                    result.put(models(building.getString("id")));
                }
            }
            json(exchange, result);
            return;
        }
        if (!path.startsWith("/api/v1/buildings/")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // "{id}.json" is the building document, "{id}/<section>" one of its sections
        String tail = path.substring("/api/v1/buildings/".length());
        int slash = tail.indexOf('/');
        String id = slash < 0 ? tail.replaceFirst("\\.json$", "") : tail.substring(0, slash);
        String rest = slash < 0 ? "" : tail.substring(slash + 1);
        byte[] data = resource("building-" + id + ".json");
        JSONObject building = data == null ? null : new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (building == null || !organization.equals(building.getString("organization"))) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        switch (rest) {
            case "":
                JSONObject document = building(building)
                        .put("floors", floors(building, base))
                        .put("indoor_pois", pois(building, categories, true))
                        .put("outdoor_pois", pois(building, categories, false))
                        .put("events", events(building, base))
                        .put("geofences", geofences(building))
                        .put("paths", paths(building))
                        .put("server_url", building.optString("server_url"));
                json(exchange, document);
                return;
            case "floors.json":
                json(exchange, floors(building, base));
                return;
            case "data/points_of_interest.json":
                json(exchange, pois(building, categories, true));
                return;
            case "data/exterior_pois.json":
                json(exchange, pois(building, categories, false));
                return;
            case "events.json":
                json(exchange, events(building, base));
                return;
            case "geofences.json":
                json(exchange, geofences(building));
                return;
            case "models.json":
                json(exchange, new JSONArray().put(models(id)));
                return;
            case "transmitters.json":
                json(exchange, new JSONObject(text("transmitters-" + id + ".json")));
                return;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // ---- credentials and tokens ----

    /** The account whose key and secret the Basic header carries, or null. */
    private static JSONObject login(String authorization) throws IOException, JSONException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        JSONArray accounts = new JSONArray(text("credentials.json"));
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("key").equals(decoded.substring(0, colon))
                    && MessageDigest.isEqual(account.getString("secret").getBytes(StandardCharsets.UTF_8),
                    decoded.substring(colon + 1).getBytes(StandardCharsets.UTF_8))) {
                return account;
            }
        }
        return null;
    }

    private String issueToken(JSONObject account) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject().put("sub", account.getString("key"))
                .put("org", account.getString("organization")).put("iat", now).put("exp", now + TOKEN_LIFETIME);
        String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + base64Url(sign(unsigned));
    }

    /** The organization of a valid, unexpired bearer token, or null. */
    private String verifyToken(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1]))) {
                return null;
            }
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return payload.getLong("exp") > System.currentTimeMillis() / 1000 ? payload.getString("org") : null;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- answers computed from the building file ----

    /**
     * The geographic position of a point given in metres from the building's bottom-left corner:
     * the building's centre is at its lat/lng and its x axis is turned "rotation" degrees
     * counter-clockwise from east.
     */
    static double[] toLatLng(JSONObject building, double x, double y) throws JSONException {
        double dx = x - building.getDouble("width") / 2, dy = y - building.getDouble("height") / 2;
        double angle = Math.toRadians(building.getDouble("rotation"));
        double east = dx * Math.cos(angle) - dy * Math.sin(angle);
        double north = dx * Math.sin(angle) + dy * Math.cos(angle);
        double lat = building.getDouble("lat");
        return new double[]{lat + Math.toDegrees(north / EARTH_RADIUS),
                building.getDouble("lng") + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(lat))))};
    }

    /**
     * The AP models of a building, from its transmitter layout: each beacon as (major << 16) | minor,
     * each Wi-Fi BSSID as its 48-bit value, in decimal, as the keys of "aps".
     */
    private static JSONObject models(String id) throws IOException, JSONException {
        JSONObject layout = new JSONObject(text("transmitters-" + id + ".json"));
        JSONObject ble = new JSONObject();
        JSONArray beacons = layout.getJSONArray("beacons");
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            ble.put(String.valueOf(((long) beacon.getInt("major") << 16) | beacon.getInt("minor")), 1);
        }
        JSONObject wifi = new JSONObject();
        JSONArray aps = layout.getJSONArray("wifi");
        for (int i = 0; i < aps.length(); i++) {
            wifi.put(String.valueOf(Long.parseLong(aps.getJSONObject(i).getString("bssid").replace(":", ""), 16)), 1);
        }
        return new JSONObject().put("building_id", id).put("sensors", new JSONObject()
                .put("wifi", new JSONObject().put("aps", wifi)).put("ble", new JSONObject().put("aps", ble)));
    }

    private static JSONObject building(JSONObject building) throws JSONException {
        return new JSONObject().put("id", building.getString("id")).put("name", building.getString("name"))
                .put("is_active", building.getBoolean("is_active")).put("lat", building.getDouble("lat")).put("lng", building.getDouble("lng"))
                .put("width", building.getDouble("width")).put("height", building.getDouble("height"))
                .put("rotation", building.getDouble("rotation")).put("custom_fields", building.getJSONObject("custom_fields"));
    }

    private static JSONArray floors(JSONObject building, String base) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray floors = building.getJSONArray("floors");
        for (int i = 0; i < floors.length(); i++) {
            JSONObject floor = floors.getJSONObject(i);
            result.put(new JSONObject().put("id", floor.getString("id")).put("building_id", building.getString("id"))
                    .put("level", floor.getInt("level")).put("name", floor.getString("name"))
                    .put("map_url", base + "files/maps/" + floor.getString("map")).put("custom_fields", new JSONObject()));
        }
        return result;
    }

    private static JSONObject category(JSONObject category, String base) throws JSONException {
        String icons = base + "files/icons/" + category.getString("code");
        return new JSONObject().put("id", category.getString("id")).put("code", category.getString("code"))
                .put("icon_url", icons + ".png").put("selected_icon_url", icons + "_selected.png")
                .put("public", category.getBoolean("public"))
                .put("name_en", category.getJSONObject("names")).put("name_es", category.getJSONObject("names"));
    }

    private static JSONArray pois(JSONObject building, JSONArray categories, boolean indoor) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray pois = building.getJSONArray(indoor ? "pois" : "outdoor_pois");
        for (int i = 0; i < pois.length(); i++) {
            JSONObject poi = pois.getJSONObject(i);
            JSONObject position;
            if (indoor) {
                double[] latLng = toLatLng(building, poi.getDouble("x"), poi.getDouble("y"));
                position = new JSONObject().put("building_id", building.getString("id")).put("floor_id", poi.getString("floor"))
                        .put("lat", latLng[0]).put("lng", latLng[1]).put("x", poi.getDouble("x")).put("y", poi.getDouble("y"));
            } else {
                position = new JSONObject().put("lat", poi.getDouble("lat")).put("lng", poi.getDouble("lng"));
            }
            JSONObject fields = new JSONObject(poi.getJSONObject("names").toString());
            JSONObject keywords = poi.optJSONObject("keywords");
            for (Iterator<String> it = keywords == null ? null : keywords.keys(); it != null && it.hasNext(); ) {
                String language = it.next();
                fields.put("keywords_" + language, keywords.getJSONArray(language).toString());
            }
            String categoryId = null;
            for (int j = 0; j < categories.length(); j++) {
                if (categories.getJSONObject(j).getString("code").equals(poi.getString("category"))) {
                    categoryId = categories.getJSONObject(j).getString("id");
                }
            }
            result.put(new JSONObject().put("id", poi.getString("id")).put("name", poi.getJSONObject("names").getString("EN"))
                    .put("category_id", categoryId).put("position", position).put("custom_fields", fields));
        }
        return result;
    }

    /** The events; an image path in their HTML ({@code src="/files/..."}) is served by this server. */
    private static JSONArray events(JSONObject building, String base) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray events = building.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            double[] latLng = toLatLng(building, event.getDouble("x"), event.getDouble("y"));
            JSONObject fields = new JSONObject(event.getJSONObject("names").toString()).put("category", event.getString("category"));
            result.put(new JSONObject().put("id", event.getInt("id")).put("name", event.getString("name"))
                    .put("info", event.getString("html").replace("src=\"/", "src=\"" + base)).put("project_id", building.getString("id")).put("custom_fields", fields)
                    .put("position", new JSONObject().put("floor_id", event.getString("floor")).put("lat", latLng[0])
                            .put("lng", latLng[1]).put("x", event.getDouble("x")).put("y", event.getDouble("y"))
                            .put("radius", event.getDouble("radius")))
                    .put("conversion_area", conversionArea(building, event)));
        }
        return result;
    }

    /** The event's conversion circle ("conversion": x, y, radius), or null when it has none. */
    private static Object conversionArea(JSONObject building, JSONObject event) throws JSONException {
        JSONObject conversion = event.optJSONObject("conversion");
        if (conversion == null) {
            return JSONObject.NULL;
        }
        double[] latLng = toLatLng(building, conversion.getDouble("x"), conversion.getDouble("y"));
        return new JSONObject().put("floor_id", event.getString("floor"))
                .put("georeferences", new JSONObject().put("lat", latLng[0]).put("lng", latLng[1]))
                .put("cartesians", new JSONObject().put("x", conversion.getDouble("x")).put("y", conversion.getDouble("y")))
                .put("radius", conversion.getDouble("radius"));
    }

    private static JSONArray geofences(JSONObject building) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray geofences = building.getJSONArray("geofences");
        for (int i = 0; i < geofences.length(); i++) {
            JSONObject geofence = geofences.getJSONObject(i);
            JSONArray geometric = new JSONArray();
            JSONArray polygon = geofence.getJSONArray("polygon");
            for (int j = 0; j < polygon.length(); j++) {
                double[] latLng = toLatLng(building, polygon.getJSONArray(j).getDouble(0), polygon.getJSONArray(j).getDouble(1));
                geometric.put(new JSONArray().put(latLng[0]).put(latLng[1]));
            }
            JSONObject names = geofence.getJSONObject("names");
            result.put(new JSONObject().put("id", geofence.getString("id")).put("name", names.getString("EN"))
                    .put("code", geofence.getString("code")).put("building_id", building.getString("id"))
                    .put("floor_id", geofence.getString("floor")).put("info", "<p>" + names.getString("TR") + "</p>")
                    .put("geometric", geometric)
                    .put("custom_fields", new JSONObject(names.toString()).put("category", "area")));
        }
        return result;
    }

    private static JSONObject paths(JSONObject building) throws JSONException {
        JSONObject paths = building.getJSONObject("paths");
        JSONArray nodes = new JSONArray();
        for (int i = 0; i < paths.getJSONArray("nodes").length(); i++) {
            JSONObject node = paths.getJSONArray("nodes").getJSONObject(i);
            nodes.put(new JSONObject().put("id", node.getInt("id")).put("floor_id", node.getString("floor"))
                    .put("x", node.getDouble("x")).put("y", node.getDouble("y")));
        }
        return new JSONObject().put("nodes", nodes).put("edges", paths.getJSONArray("edges"));
    }

    // ---- plumbing ----

    static byte[] resource(String name) throws IOException {
        try (InputStream in = SdkCloudServer.class.getResourceAsStream("/sdkcloud/" + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String text(String name) throws IOException {
        return new String(resource(name), StandardCharsets.UTF_8);
    }

    static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
