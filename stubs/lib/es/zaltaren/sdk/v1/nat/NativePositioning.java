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
                JSONObject beacon = beacons.getJSONObject(i);
                put(((long) beacon.getInt("major") << 16) | beacon.getInt("minor"), beacon);
            }
            JSONArray wifi = data.getJSONArray("wifi");
            for (int i = 0; i < wifi.length(); i++) {
                JSONObject accessPoint = wifi.getJSONObject(i);
                put(Long.parseLong(accessPoint.getString("bssid").replace(":", ""), 16), accessPoint);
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
        for (Messages.RadioReading reading : readings) {
            if (positions.containsKey(reading.getMac()) && (strongest == null || reading.getRssi() < strongest.getRssi())) {
                strongest = reading;
            }
        }
        if (strongest == null) {
            return response.setOutOfBuilding(Responses.OutOfBuilding.getDefaultInstance()).build().toByteArray();
        }
        String floor = floors.get(strongest.getMac());
        double sum = 0, x = 0, y = 0, spread = 0;
        int count = 0;
        for (Messages.RadioReading reading : readings) {
            if (floor.equals(floors.get(reading.getMac()))) {
                double weight = Math.pow(10, -reading.getRssi() / 20.0);
                double[] position = positions.get(reading.getMac());
                sum += weight;
                x += weight * position[0];
                y += weight * position[1];
                count++;
            }
        }
        x /= sum;
        y /= sum;
        for (Messages.RadioReading reading : readings) {
            if (floor.equals(floors.get(reading.getMac()))) {
                double[] position = positions.get(reading.getMac());
                spread += Math.pow(10, -reading.getRssi() / 20.0) * (Math.pow(position[0] - x, 2) + Math.pow(position[1] - y, 2));
            }
        }
        return response.setPositioning(Responses.Positioning.newBuilder()
                .setPose(ClientInfoMessages.Pose.newBuilder().setX((float) x).setY((float) y))
                .setLevel(Long.parseLong(floor))
                .setRadius((float) Math.max(1.0, Math.sqrt(spread / sum)))
                .setConverged(count >= 3)).build().toByteArray();
    }
}
