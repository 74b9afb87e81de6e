/*
 * Part of the SDK cloud stand-in (SdkCloudServer routes to it): the calibrations uploaded by
 * es.zaltaren.sdk's CalibrationUploader, kept in memory per building and floor. Each uploaded file
 * is read as the length-delimited CalibrationProto.Calibration the SDK writes. It lists them,
 * switches which are used, deletes them, and answers the scan positions of a floor from them.
 */
package stubs.sdkcloud;

import com.sun.net.httpserver.HttpExchange;

import es.zaltaren.sdk.v1.proto.model.CalibrationProto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CalibrationHandler {

    /** One uploaded calibration; updatedAt in whole seconds, as the list gives it. */
    static final class Stored {
        final String id;
        final String floorId;
        final CalibrationProto.Calibration calibration;
        long updatedAt;
        boolean used = true;

        Stored(String id, String floorId, CalibrationProto.Calibration calibration) {
            this.id = id;
            this.floorId = floorId;
            this.calibration = calibration;
            this.updatedAt = System.currentTimeMillis() / 1000;
        }
    }

    private static final Pattern PATH = Pattern.compile(
            "/api/v1/buildings/([^/]+)/(calibrations\\.json|calibrations/(upload|update|delete)\\.json|([^/]+)/(wifi|ble|gt)_scans\\.json)");
    private static final Map<String, List<Stored>> BUILDINGS = new HashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    private CalibrationHandler() {
    }

    /** Answers the request when it is a calibration call; false leaves it to the server. */
    static boolean handle(HttpExchange exchange, String method, String path, String organization)
            throws IOException, JSONException {
        Matcher matcher = PATH.matcher(path);
        if (!matcher.matches()) {
            return false;
        }
        byte[] data = SdkCloudServer.resource("building-" + matcher.group(1) + ".json");
        JSONObject building = data == null ? null : new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (building == null || !organization.equals(building.getString("organization"))) {
            SdkCloudServer.send(exchange, 404, "text/plain", new byte[0]);
            return true;
        }
        synchronized (BUILDINGS) {
            List<Stored> stored = BUILDINGS.get(building.getString("id"));
            if (stored == null) {
                stored = new ArrayList<>();
                BUILDINGS.put(building.getString("id"), stored);
            }
            String action = matcher.group(3);
            if (matcher.group(4) != null && "GET".equals(method)) {
                String query = exchange.getRequestURI().getQuery();
                scans(exchange, stored, matcher.group(4), matcher.group(5), query != null && query.contains("active=true"));
            } else if (action == null && "GET".equals(method)) {
                list(exchange, stored);
            } else if ("upload".equals(action) && "POST".equals(method)) {
                upload(exchange, building, stored);
            } else if ("update".equals(action) && "POST".equals(method)) {
                update(exchange, stored, new JSONObject(body(exchange)));
            } else if ("delete".equals(action) && "POST".equals(method)) {
                delete(exchange, building, stored, new JSONObject(body(exchange)));
            } else {
                SdkCloudServer.send(exchange, 405, "text/plain", new byte[0]);
            }
        }
        return true;
    }

    private static void list(HttpExchange exchange, List<Stored> stored) throws IOException, JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray result = new JSONArray();
        for (Stored entry : stored) {
            result.put(new JSONObject().put("id", entry.id).put("floor_id", entry.floorId)
                    .put("updated_at", format.format(new Date(entry.updatedAt * 1000))).put("used", entry.used)
                    .put("device_model", entry.calibration.getDeviceMetadata().getDeviceModel())
                    .put("scans", entry.calibration.getScansCount()));
        }
        SdkCloudServer.json(exchange, result);
    }

    /**
     * Multipart form: building_id, floor_id, more_data and the files as "file[]". Files of another
     * building or floor, or not calibrations, make the whole request unprocessable (422).
     */
    private static void upload(HttpExchange exchange, JSONObject building, List<Stored> stored) throws IOException, JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            SdkCloudServer.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> fields = new HashMap<>();
        List<CalibrationProto.Calibration> files = new ArrayList<>();
        String error = null;
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(split + 4, part.length() - 2);
            if (!"file[]".equals(name.group(1))) {
                fields.put(name.group(1), content);
                continue;
            }
            try {
                CalibrationProto.Calibration calibration = CalibrationProto.Calibration.parseDelimitedFrom(
                        new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)));
                if (calibration == null) {
                    error = "empty file";
                } else {
                    files.add(calibration);
                }
            } catch (IOException e) {
                error = "not a calibration: " + e.getMessage();
            }
        }
        String floorId = fields.get("floor_id");
        if (error == null && (!building.getString("id").equals(fields.get("building_id")) || !hasFloor(building, floorId))) {
            error = "unknown floor " + floorId;
        }
        for (CalibrationProto.Calibration calibration : files) {
            if (error == null && (!building.getString("id").equals(calibration.getBuildingId())
                    || !calibration.getFloorId().equals(floorId))) {
                error = "a file of another floor";
            }
        }
        if (error != null || files.isEmpty()) {
            SdkCloudServer.send(exchange, 422, "application/json",
                    new JSONObject().put("error", error == null ? "no files" : error).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray ids = new JSONArray();
        for (CalibrationProto.Calibration calibration : files) {
            Stored entry = new Stored(String.valueOf(IDS.incrementAndGet()), floorId, calibration);
            stored.add(entry);
            ids.put(entry.id);
        }
        SdkCloudServer.json(exchange, new JSONObject().put("ids", ids));
    }

    private static boolean hasFloor(JSONObject building, String floorId) throws JSONException {
        JSONArray floors = building.getJSONArray("floors");
        for (int i = 0; i < floors.length(); i++) {
            if (floors.getJSONObject(i).getString("id").equals(floorId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {"updated_at": ms, "calibration_ids": […]}: those become the used ones. Refused (409) when a
     * calibration changed after the newest change the client saw.
     */
    private static void update(HttpExchange exchange, List<Stored> stored, JSONObject request) throws IOException, JSONException {
        long seen = request.getLong("updated_at") / 1000;
        for (Stored entry : stored) {
            if (entry.updatedAt > seen) {
                SdkCloudServer.send(exchange, 409, "application/json",
                        "{\"error\":\"calibrations changed since\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Set<String> ids = ids(request.getJSONArray("calibration_ids"));
        long now = System.currentTimeMillis() / 1000;
        for (Stored entry : stored) {
            if (entry.used != ids.contains(entry.id)) {
                entry.used = !entry.used;
                entry.updatedAt = now;
            }
        }
        SdkCloudServer.json(exchange, new JSONObject());
    }

    /** {"building_id": "…", "calibration_ids": […]} */
    private static void delete(HttpExchange exchange, JSONObject building, List<Stored> stored, JSONObject request)
            throws IOException, JSONException {
        if (!building.getString("id").equals(request.optString("building_id"))) {
            SdkCloudServer.send(exchange, 422, "application/json", "{\"error\":\"wrong building\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Set<String> ids = ids(request.getJSONArray("calibration_ids"));
        int deleted = 0;
        for (Iterator<Stored> it = stored.iterator(); it.hasNext(); ) {
            if (ids.contains(it.next().id)) {
                it.remove();
                deleted++;
            }
        }
        SdkCloudServer.json(exchange, new JSONObject().put("deleted", deleted));
    }

    /**
     * {"points": [{"x", "y"}]}: where the floor's scans of that type were taken. A GT scan is a
     * walked point; a radio scan was taken at the last point walked before it.
     */
    private static void scans(HttpExchange exchange, List<Stored> stored, String floorId, String type, boolean active)
            throws IOException, JSONException {
        CalibrationProto.Scan.Type wanted = "wifi".equals(type) ? CalibrationProto.Scan.Type.WIFI
                : "ble".equals(type) ? CalibrationProto.Scan.Type.BLE : CalibrationProto.Scan.Type.GT;
        JSONArray points = new JSONArray();
        for (Stored entry : stored) {
            if (!entry.floorId.equals(floorId) || (active && !entry.used)) {
                continue;
            }
            CalibrationProto.Scan at = null;
            for (CalibrationProto.Scan scan : entry.calibration.getScansList()) {
                if (scan.getType() == CalibrationProto.Scan.Type.GT) {
                    at = scan;
                }
                if (scan.getType() == wanted && at != null) {
                    points.put(new JSONObject().put("x", at.getX()).put("y", at.getY()));
                }
            }
        }
        SdkCloudServer.json(exchange, new JSONObject().put("points", points));
    }

    private static Set<String> ids(JSONArray array) throws JSONException {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getString(i));
        }
        return ids;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
