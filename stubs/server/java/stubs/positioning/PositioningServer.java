/*
 * Stand-in for the positioning server (the one es.zaltaren.sdk's CloudServer posts to): a JDK
 * HttpServer on 127.0.0.1:18083. Each POST /v1/positioning carries one ZaltarenMessage; the answer
 * is a Response computed from the message's BLE and Wi-Fi readings and the transmitters' layout in
 * the SDK cloud stand-in's data (stubs/server/resources/sdkcloud/transmitters-<building>.json): the
 * floor of the strongest known transmitter, and on it the centre of the heard transmitters weighted
 * by signal amplitude.
 */
package stubs.positioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.common.ClientInfoMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PositioningServer {
    public static final int PORT = 18083;
    private static final String STARTED = "stubs.positioning.started";
    /** Transmitters needed on a floor for the position to count as converged. */
    static final int CONVERGED = 3;

    private PositioningServer() {
    }

    /** Starts the server once per JVM (Robolectric may load this class in several class loaders). */
    public static synchronized void start() throws IOException {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/v1/positioning", exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, new byte[0]);
                    return;
                }
                Messages.ZaltarenMessage message = Messages.ZaltarenMessage.parseFrom(exchange.getRequestBody());
                send(exchange, 200, answer(message).toByteArray());
            } catch (Exception e) {
                send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "positioning");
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

    static final class Transmitter {
        final String floor;
        final double x;
        final double y;

        Transmitter(String floor, double x, double y) {
            this.floor = floor;
            this.x = x;
            this.y = y;
        }
    }

    /** A heard transmitter with the signal it was heard at (dBm magnitude, 67 for -67 dBm). */
    static final class Heard {
        final Transmitter transmitter;
        final int rssi;

        Heard(Transmitter transmitter, int rssi) {
            this.transmitter = transmitter;
            this.rssi = rssi;
        }
    }

    static Responses.Response answer(Messages.ZaltarenMessage message) throws IOException, JSONException {
        Responses.Response.Builder response = Responses.Response.newBuilder()
                .setTimestamp(message.getTimestamp())
                .setProvider(ClientInfoMessages.Provider.CLOUD);
        if (message.getSubmessageCase() != Messages.ZaltarenMessage.SubmessageCase.SET) {
            return response.setUnknown(Responses.Unknown.getDefaultInstance()).build();
        }
        Map<Long, Transmitter> layout = layout(String.valueOf(message.getBuildingId()));
        List<Messages.RadioReading> readings = new ArrayList<>(message.getSet().getBle().getReadingsList());
        readings.addAll(message.getSet().getWifi().getReadingsList());
        if (readings.isEmpty()) {
            return response.setUnknown(Responses.Unknown.getDefaultInstance()).build();
        }
        List<Heard> heard = new ArrayList<>();
        Heard strongest = null;
        for (Messages.RadioReading reading : readings) {
            Transmitter transmitter = layout.get(reading.getMac());
            if (transmitter != null) {
                Heard h = new Heard(transmitter, reading.getRssi());
                heard.add(h);
                if (strongest == null || h.rssi < strongest.rssi) {
                    strongest = h;
                }
            }
        }
        if (strongest == null) {
            return response.setOutOfBuilding(Responses.OutOfBuilding.getDefaultInstance()).build();
        }
        String floor = strongest.transmitter.floor;
        double sum = 0, x = 0, y = 0;
        int count = 0;
        for (Heard h : heard) {
            if (h.transmitter.floor.equals(floor)) {
                double weight = Math.pow(10, -h.rssi / 20.0);
                sum += weight;
                x += weight * h.transmitter.x;
                y += weight * h.transmitter.y;
                count++;
            }
        }
        x /= sum;
        y /= sum;
        double spread = 0;
        for (Heard h : heard) {
            if (h.transmitter.floor.equals(floor)) {
                double weight = Math.pow(10, -h.rssi / 20.0);
                spread += weight * (Math.pow(h.transmitter.x - x, 2) + Math.pow(h.transmitter.y - y, 2));
            }
        }
        float radius = (float) Math.max(1.0, Math.sqrt(spread / sum));
        return response.setPositioning(Responses.Positioning.newBuilder()
                .setPose(ClientInfoMessages.Pose.newBuilder().setX((float) x).setY((float) y))
                .setLevel(Long.parseLong(floor))
                .setRadius(radius)
                .setConverged(count >= CONVERGED)).build();
    }

    /**
     * The building's transmitters by the number the phone sends for them: a beacon's major and
     * minor (major in the high 16 bits), an access point's BSSID as hex.
     */
    static Map<Long, Transmitter> layout(String buildingId) throws IOException, JSONException {
        Map<Long, Transmitter> layout = new HashMap<>();
        String text = resource("transmitters-" + buildingId + ".json");
        if (text == null) {
            return layout;
        }
        JSONObject data = new JSONObject(text);
        JSONArray beacons = data.getJSONArray("beacons");
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            layout.put(((long) beacon.getInt("major") << 16) | beacon.getInt("minor"),
                    new Transmitter(beacon.getString("floor"), beacon.getDouble("x"), beacon.getDouble("y")));
        }
        JSONArray wifi = data.getJSONArray("wifi");
        for (int i = 0; i < wifi.length(); i++) {
            JSONObject accessPoint = wifi.getJSONObject(i);
            layout.put(Long.parseLong(accessPoint.getString("bssid").replace(":", ""), 16),
                    new Transmitter(accessPoint.getString("floor"), accessPoint.getDouble("x"), accessPoint.getDouble("y")));
        }
        return layout;
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = PositioningServer.class.getResourceAsStream("/sdkcloud/" + name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/x-protobuf");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
