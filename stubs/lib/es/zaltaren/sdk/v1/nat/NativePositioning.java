// Stand-in for the SDK's native in-phone positioning engine (a JNI library that is not available):
// it takes a serialized ZaltarenMessage and returns a serialized Response, computed like the
// positioning server's stand-in: the floor of the strongest known transmitter, and on it the
// centre of the heard transmitters weighted by signal amplitude.
package es.zaltaren.sdk.v1.nat;

import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.common.ClientInfoMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePositioning {
    private final Map<Long, double[]> positions = new HashMap<>();
    private final Map<Long, String> floors = new HashMap<>();

    /** layout: the building's transmitters document (beacons by major/minor, access points by BSSID). */
    public NativePositioning(String layout) {
        try {
            JSONObject data = new JSONObject(layout);
            JSONArray beacons = data.getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject b = beacons.getJSONObject(i);
                put(((long) b.getInt("major") << 16) | b.getInt("minor"), b);
            }
            JSONArray wifi = data.getJSONArray("wifi");
            for (int i = 0; i < wifi.length(); i++) {
                JSONObject w = wifi.getJSONObject(i);
                put(Long.parseLong(w.getString("bssid").replace(":", ""), 16), w);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad transmitter layout", e);
        }
    }

    private void put(long mac, JSONObject transmitter) throws JSONException {
        positions.put(mac, new double[]{transmitter.getDouble("x"), transmitter.getDouble("y")});
        floors.put(mac, transmitter.getString("floor"));
    }

    public byte[] process(byte[] messageBytes) throws Exception {
        Messages.ZaltarenMessage message = Messages.ZaltarenMessage.parseFrom(messageBytes);
        Responses.Response.Builder response = Responses.Response.newBuilder()
                .setTimestamp(message.getTimestamp()).setProvider(ClientInfoMessages.Provider.INPHONE);
        List<Messages.RadioReading> readings = new ArrayList<>(message.getSet().getBle().getReadingsList());
        readings.addAll(message.getSet().getWifi().getReadingsList());
        if (message.getSubmessageCase() != Messages.ZaltarenMessage.SubmessageCase.SET || readings.isEmpty()) {
            return response.setUnknown(Responses.Unknown.getDefaultInstance()).build().toByteArray();
        }
        Messages.RadioReading strongest = null;
        for (Messages.RadioReading r : readings) {
            if (positions.containsKey(r.getMac()) && (strongest == null || r.getRssi() < strongest.getRssi())) {
                strongest = r;
            }
        }
        if (strongest == null) {
            return response.setOutOfBuilding(Responses.OutOfBuilding.getDefaultInstance()).build().toByteArray();
        }
        String floor = floors.get(strongest.getMac());
        double sum = 0, x = 0, y = 0, spread = 0;
        int count = 0;
        for (Messages.RadioReading r : readings) {
            if (floor.equals(floors.get(r.getMac()))) {
                double w = Math.pow(10, -r.getRssi() / 20.0);
                double[] p = positions.get(r.getMac());
                sum += w;
                x += w * p[0];
                y += w * p[1];
                count++;
            }
        }
        x /= sum;
        y /= sum;
        for (Messages.RadioReading r : readings) {
            if (floor.equals(floors.get(r.getMac()))) {
                double[] p = positions.get(r.getMac());
                spread += Math.pow(10, -r.getRssi() / 20.0) * (Math.pow(p[0] - x, 2) + Math.pow(p[1] - y, 2));
            }
        }
        return response.setPositioning(Responses.Positioning.newBuilder()
                .setPose(ClientInfoMessages.Pose.newBuilder().setX((float) x).setY((float) y))
                .setLevel(Long.parseLong(floor))
                .setRadius((float) Math.max(1.0, Math.sqrt(spread / sum)))
                .setConverged(count >= 3)).build().toByteArray();
    }
}
