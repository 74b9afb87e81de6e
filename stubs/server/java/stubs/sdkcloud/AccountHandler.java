/*
 * Stand-in for the SDK cloud server's account calls (part of SdkCloudServer on 127.0.0.1:18081):
 * the organization's theme (organizations.json), a building's rail width (read from the building
 * file, then kept as sent), the calibrated areas of a floor (the building file's areas, sent in
 * the SDK's top-left frame) and the event occurrences the SDK creates and updates (kept in memory).
 */
package stubs.sdkcloud;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountHandler {
    private static final Pattern BUILDING_PATH = Pattern.compile(
            "/api/v1/buildings/([^/]+)/(rail_width\\.json|([^/]+)/calibrated_areas\\.json)");
    private static final Pattern OCCURRENCE_PATH = Pattern.compile("/api/v1/occurrences(?:/([^/]+))?\\.json");
    private static final Map<String, Double> RAIL_WIDTHS = new HashMap<>();
    private static final Map<String, JSONObject> OCCURRENCES = new HashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    private AccountHandler() {
    }

    /** The occurrence as stored (with its organization), or null. */
    public static synchronized JSONObject occurrence(String id) {
        return OCCURRENCES.get(id);
    }

    /** Answers the request when it is an account call; false leaves it to the server. */
    static boolean handle(HttpExchange exchange, String method, String path, String organization, String base)
            throws IOException, JSONException {
        if (path.equals("/api/v1/organization.json") && "GET".equals(method)) {
            JSONArray organizations = new JSONArray(new String(SdkCloudServer.resource("organizations.json"),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < organizations.length(); i++) {
                JSONObject entry = organizations.getJSONObject(i);
                if (entry.getString("id").equals(organization)) {
                    SdkCloudServer.json(exchange, new JSONObject().put("id", entry.getString("id"))
                            .put("name", entry.getString("name")).put("primary_color", entry.getString("primary_color"))
                            .put("secondary_color", entry.getString("secondary_color"))
                            .put("logo_url", base + "files/" + entry.getString("logo")));
                    return true;
                }
            }
            SdkCloudServer.send(exchange, 404, "text/plain", new byte[0]);
            return true;
        }
        Matcher occurrence = OCCURRENCE_PATH.matcher(path);
        if (occurrence.matches()) {
            occurrence(exchange, method, occurrence.group(1), organization);
            return true;
        }
        Matcher matcher = BUILDING_PATH.matcher(path);
        if (!matcher.matches()) {
            return false;
        }
        JSONObject building = building(matcher.group(1), organization);
        if (building == null) {
            SdkCloudServer.send(exchange, 404, "text/plain", new byte[0]);
        } else if (matcher.group(3) != null && "GET".equals(method)) {
            areas(exchange, building, matcher.group(3));
        } else if ("GET".equals(method)) {
            synchronized (AccountHandler.class) {
                Double width = RAIL_WIDTHS.get(building.getString("id"));
                SdkCloudServer.json(exchange, new JSONObject().put("rail_width",
                        width == null ? building.getDouble("rail_width") : width));
            }
        } else if (matcher.group(3) == null && "PUT".equals(method)) {
            double width = new JSONObject(body(exchange)).getDouble("rail_width");
            if (width < 1 || width > 12) {
                SdkCloudServer.send(exchange, 422, "application/json",
                        "{\"error\":\"rail_width must be within 1 and 12\"}".getBytes(StandardCharsets.UTF_8));
                return true;
            }
            synchronized (AccountHandler.class) {
                RAIL_WIDTHS.put(building.getString("id"), width);
            }
            SdkCloudServer.json(exchange, new JSONObject().put("rail_width", width));
        } else {
            SdkCloudServer.send(exchange, 405, "text/plain", new byte[0]);
        }
        return true;
    }

    /** The floor's calibrated areas; y is turned from the building's bottom edge to its top edge. */
    private static void areas(HttpExchange exchange, JSONObject building, String floorId) throws IOException, JSONException {
        JSONArray floors = building.getJSONArray("floors");
        for (int i = 0; i < floors.length(); i++) {
            if (!floors.getJSONObject(i).getString("id").equals(floorId)) {
                continue;
            }
            JSONArray areas = floors.getJSONObject(i).optJSONArray("calibrated_areas");
            JSONArray result = new JSONArray();
            for (int a = 0; areas != null && a < areas.length(); a++) {
                JSONArray coordinates = new JSONArray();
                for (int p = 0; p < areas.getJSONArray(a).length(); p++) {
                    JSONArray point = areas.getJSONArray(a).getJSONArray(p);
                    coordinates.put(new JSONObject().put("x", point.getDouble(0))
                            .put("y", building.getDouble("height") - point.getDouble(1)));
                }
                result.put(new JSONObject().put("coordinates", coordinates));
            }
            SdkCloudServer.json(exchange, result);
            return;
        }
        SdkCloudServer.send(exchange, 404, "text/plain", new byte[0]);
    }

    /** Creates (POST) or updates (PUT) an occurrence of an event of the organization's buildings. */
    private static synchronized void occurrence(HttpExchange exchange, String method, String id, String organization)
            throws IOException, JSONException {
        JSONObject request = new JSONObject(body(exchange));
        if (id == null && "POST".equals(method)) {
            if (!hasEvent(organization, request.getInt("event_id"))) {
                SdkCloudServer.send(exchange, 422, "application/json",
                        "{\"error\":\"unknown event\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject stored = new JSONObject().put("id", String.valueOf(IDS.incrementAndGet()))
                    .put("organization", organization).put("event_id", request.getInt("event_id"))
                    .put("device_id", request.getLong("device_id")).put("created_at", request.getLong("created_at"))
                    .put("clicked_at", 0).put("converted_at", 0);
            OCCURRENCES.put(stored.getString("id"), stored);
            SdkCloudServer.json(exchange, stored);
            return;
        }
        JSONObject stored = id == null ? null : OCCURRENCES.get(id);
        if (stored == null || !"PUT".equals(method) || !organization.equals(stored.getString("organization"))) {
            SdkCloudServer.send(exchange, stored == null ? 404 : 405, "text/plain", new byte[0]);
            return;
        }
        boolean converted = "EVENT_CONVERTED".equals(request.getString("action"));
        if (!converted && !"EVENT_CLICKED".equals(request.getString("action"))
                || request.getLong("clicked_at") == 0 || converted && request.getLong("converted_at") == 0) {
            SdkCloudServer.send(exchange, 422, "application/json",
                    "{\"error\":\"invalid action\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        stored.put("clicked_at", request.getLong("clicked_at")).put("converted_at", request.getLong("converted_at"));
        SdkCloudServer.json(exchange, stored);
    }

    private static boolean hasEvent(String organization, int eventId) throws IOException, JSONException {
        JSONArray files = new JSONArray(new String(SdkCloudServer.resource("buildings.json"), StandardCharsets.UTF_8));
        for (int i = 0; i < files.length(); i++) {
            JSONObject building = new JSONObject(new String(SdkCloudServer.resource(files.getString(i)), StandardCharsets.UTF_8));
            JSONArray events = building.getJSONArray("events");
            for (int e = 0; organization.equals(building.getString("organization")) && e < events.length(); e++) {
                if (events.getJSONObject(e).getInt("id") == eventId) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JSONObject building(String id, String organization) throws IOException, JSONException {
        byte[] data = SdkCloudServer.resource("building-" + id + ".json");
        JSONObject building = data == null ? null : new JSONObject(new String(data, StandardCharsets.UTF_8));
        return building == null || !organization.equals(building.getString("organization")) ? null : building;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String text = out.toString("UTF-8");
            return text.isEmpty() ? "{}" : text;
        }
    }
}
