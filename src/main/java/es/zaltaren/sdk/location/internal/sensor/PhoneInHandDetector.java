/*
 * Keeps one shared instance whose volatile fields hold the latest reading of each source, each
 * replaced whole on a callback, so a reader on another thread sees either the old or the new
 * object. Accelerometer, pressure, pose, BLE and Wi-Fi callbacks store their reading and then
 * forward it to each listener. Gyroscope and magnetometer readings are only forwarded, while
 * motion, altimeter, GNSS status and fixes are only stored. The accelerometer callback also
 * recomputes inHand.
 */
package es.zaltaren.sdk.location.internal.sensor;

import android.location.Location;

import es.zaltaren.sdk.location.internal.scan.BeaconScanApi;
import es.zaltaren.sdk.location.internal.sensing.data.AccelerometerData;
import es.zaltaren.sdk.location.internal.sensing.data.GyroscopeData;
import es.zaltaren.sdk.location.internal.sensing.data.MagnetometerData;
import es.zaltaren.sdk.location.internal.sensing.data.PressureData;
import es.zaltaren.sdk.location.internal.sensing.gps.GpsStatusCalculator;
import es.zaltaren.sdk.location.internal.sensor.common.PoseSample;
import es.zaltaren.sdk.location.internal.sensor.sample.AccelerationSample;
import es.zaltaren.sdk.location.internal.sensor.sample.GyroscopeSample;
import es.zaltaren.sdk.location.internal.sensor.sample.LightSample;
import es.zaltaren.sdk.location.internal.sensor.sample.MagnetometerSample;
import es.zaltaren.sdk.location.internal.sensor.sample.PressureSample;
import es.zaltaren.sdk.location.internal.sensor.sample.ProximitySample;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;
import es.zaltaren.sdk.location.internal.sensors.readings.AltimeterData;
import es.zaltaren.sdk.location.internal.sensors.readings.BarometerData;
import es.zaltaren.sdk.location.internal.sensors.readings.GnssData;
import es.zaltaren.sdk.location.internal.sensors.readings.MotionData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sensor hub: every scanner and sensor listener hands its readings here. It keeps the latest
 * of each, which the message generator reads on every tick, and passes each sample on to the
 * registered listeners (motion detection, calibration). Until a sensor reports, its reading has
 * timestamp 0, which the readers take as nothing new.
 */
public final class PhoneInHandDetector implements BeaconScanApi.ScanResultListener {

    /**
     * Created eagerly at class load; with the private constructor, every caller shares this state.
     */
    private static final PhoneInHandDetector INSTANCE = new PhoneInHandDetector();
    // Gravity along the screen's normal above this (m/s²) means the screen faces the user.
    private static final float FACING_UP = 4.9f;

    /**
     * Dispatch loops iterate over a snapshot, so a listener may add or remove listeners from
     * inside onSample; the change applies from the next sample.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public volatile boolean inHand = false;
    public volatile MotionData nativeResult = new MotionData();

    private volatile MotionData motionData = new MotionData();
    private volatile AltimeterData altimeterData = new AltimeterData();
    private volatile WifiScanData wifiScanData = new WifiScanData(0, Collections.emptyList());
    private volatile BleScanData bleScanData = new BleScanData(0, Collections.emptyList());
    private volatile Location coarseLocation = new Location("network");
    private volatile Location gnssLocation = new Location("gps");
    private volatile GnssData gnssData = new GnssData(0, Collections.emptyList(), 0f, 0f, 0f, GpsStatusCalculator.Status.UNKNOWN);
    /**
     * Starting pose: STOPPED, timestamp 0, zero translation and yaw, and qw 1 with the other
     * components 0, which is the identity rotation.
     */
    private volatile PoseSample poseSample = new PoseSample(PoseSample.TrackingStatus.STOPPED, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    private volatile BarometerData barometerData = new BarometerData(0, 0f);
    /**
     * No initial value, so getAccelerometerData returns null until the first accelerometer
     * reading.
     */
    private volatile AccelerometerData accelerometerData;

    private PhoneInHandDetector() {
    }

    public static PhoneInHandDetector getInstance() {
        return INSTANCE;
    }

    /**
     * The contains check keeps a listener from being added twice, so it is called once per sample.
     */
    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Aliases of addListener and removeListener with the same rules.
     */
    public void register(Listener listener) {
        addListener(listener);
    }

    public void unregister(Listener listener) {
        removeListener(listener);
    }

    public void onAccelerometer(AccelerometerData data) {
        // Stored before the listeners run, so a listener reading getAccelerometerData during
        // onSample sees this sample; pressure, pose, BLE and Wi-Fi keep the same order.
        accelerometerData = data;
        // z is the axis normal to the screen. Lying face up it reads about 9.8, above 4.9, so
        // true; on its edge or face down it reads near 0 or about -9.8, so false. 4.9 is half of
        // g, so the screen must be tilted less than about 60 degrees from horizontal.
        inHand = data.getZ() > FACING_UP;
        for (Listener listener : listeners) {
            listener.onSample(data);
        }
    }

    /**
     * Nothing is kept for gyroscope or magnetometer readings; they only reach the listeners.
     */
    public void onGyroscope(GyroscopeData data) {
        for (Listener listener : listeners) {
            listener.onSample(data);
        }
    }

    public void onMagnetometer(MagnetometerData data) {
        for (Listener listener : listeners) {
            listener.onSample(data);
        }
    }

    public void onPressure(PressureData data) {
        // Only the timestamp and the pressure are copied into the stored reading.
        barometerData = new BarometerData(data.timestamp, data.pressure);
        for (Listener listener : listeners) {
            listener.onSample(data);
        }
    }

    /**
     * Motion, altimeter, GNSS status and location results are stored for the getters only; no
     * listener is called.
     */
    public void onMotion(MotionData data) {
        motionData = data;
    }

    public void onPressureResult(AltimeterData data) {
        altimeterData = data;
    }

    public void onGpsStatus(GnssData data) {
        gnssData = data;
    }

    public void onLocation(Location location) {
        gnssLocation = location;
    }

    public void dispatchPose(PoseSample sample) {
        poseSample = sample;
        for (Listener listener : listeners) {
            listener.onSample(sample);
        }
    }

    /**
     * Called by the scan API that SensorHub.RadioScanner starts with this instance as its
     * listener.
     */
    @Override
    public void onBeaconsRanged(BleScanData result) {
        bleScanData = result;
        for (Listener listener : listeners) {
            listener.onSample(result);
        }
    }

    @Override
    public void onPositionResult(WifiScanData positionResult) {
        wifiScanData = positionResult;
        for (Listener listener : listeners) {
            listener.onSample(positionResult);
        }
    }

    /**
     * Each getter returns the stored object itself, not a copy; MotionData and AltimeterData have
     * public mutable fields, so a caller's change reaches every later reader.
     */
    public AccelerometerData getAccelerometerData() {
        return accelerometerData;
    }

    public MotionData getMotionData() {
        return motionData;
    }

    public AltimeterData getAltimeterData() {
        return altimeterData;
    }

    public WifiScanData getWifiScanData() {
        return wifiScanData;
    }

    public BleScanData getBleScanData() {
        return bleScanData;
    }

    public Location getCoarseLocation() {
        return coarseLocation;
    }

    public Location getGnssLocation() {
        return gnssLocation;
    }

    public GnssData getGnssData() {
        return gnssData;
    }

    public PoseSample getPoseSample() {
        return poseSample;
    }

    public BarometerData getBarometerData() {
        return barometerData;
    }

    /**
     * Implementers must provide all nine overloads. The hub picks one at compile time from the
     * declared type of the argument, and this class calls no light or proximity overload.
     */
    public interface Listener {
        void onSample(AccelerationSample sample);

        void onSample(GyroscopeSample sample);

        void onSample(MagnetometerSample sample);

        void onSample(PressureSample sample);

        void onSample(LightSample sample);

        void onSample(ProximitySample sample);

        void onSample(PoseSample sample);

        void onSample(BleScanData sample);

        void onSample(WifiScanData sample);
    }
}
