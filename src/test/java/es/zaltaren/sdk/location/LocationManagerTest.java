/*
 * Drives indoor positioning end to end under Robolectric, against stub cloud and positioning
 * servers. Beacon ranging results go straight into the beacon library's range notifiers, and
 * accelerometer events into the shadow sensor manager. Every listener callback lands in the shared
 * results list. record also notes whether any callback arrived off the main looper, and the tests
 * assert that never happens. runUntil alternates pumping the main looper with short sleeps, so
 * work posted from background threads gets delivered. setUp stores the API key, binds the beacon
 * service, grants fine location and reports BLE support before any test issues a request.
 */
package es.zaltaren.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.debug.sensor.BleScansBroadcaster;
import es.zaltaren.sdk.location.internal.scan.BeaconScanner;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import stubs.positioning.PositioningServer;
import stubs.sdkcloud.SdkCloudServer;

/** Indoor positioning through ZaltarenSdk.locationManager(), with beacons ranged as the device does. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "es.zaltaren.sdk.location.internal.motion") // its windows on the looper's clock
public class LocationManagerTest {
    /**
     * The request's beacon filter names this UUID; a beacon with any other UUID must not affect
     * the position.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private Application app;
    private final List<Object> results = new ArrayList<>();
    /**
     * Sticky once true, because record ORs into it; it is asserted false at the end of two tests.
     */
    private boolean offMainThread;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            record(location);
        }

        @Override
        public void onStatusChanged(LocationStatus status) {
            record(status);
        }

        @Override
        public void onError(Error error) {
            record(error);
        }
    };
    private final LocationParametersUpdateListener updateListener = new LocationParametersUpdateListener() {
        @Override
        public void onApplied(LocationParametersUpdate update) {
            results.add(update.getRouteId());
        }

        @Override
        public void onError(Error error) {
            results.add("update error " + error.getCode());
        }
    };

    private void record(Object result) {
        // On a thread with no looper, myLooper returns null, which also counts as off the main
        // thread.
        offMainThread |= Looper.myLooper() != Looper.getMainLooper();
        results.add(result);
    }

    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        PositioningServer.start();
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        // The stored key lets the SDK authenticate with the stub cloud server for every later
        // request.
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        // the SDK keeps the context of its first init
        app = (Application) ZaltarenSdkInternal.getContext();
        // the beacon library's scanning service, which foreground scanning binds to
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // Fine location and the BLE feature let navigationRequest pass its checks; requestErrors
        // denies the permission afterwards to reach the error path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        ZaltarenSdk.locationManager().removeUpdates(listener);
        ZaltarenSdk.configuration().setSaveDebugLogs(false);
    }

    /** The request of NavigationActivity.requestLocation, with its foreground notification. */
    private LocationRequest navigationRequest() {
        // The channel must exist before a notification can be posted on it, and a notification
        // needs a small icon.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel("navigation_channel", "navigation", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(app, "navigation_channel").setSmallIcon(android.R.drawable.ic_dialog_map).build();
        // BLE ranging with one UUID filter, plus GPS, in a fixed building; no Wi-Fi scans.
        return new LocationRequest.Builder().useWifi(false).useBle(true)
                .addBeaconFilter(new BeaconFilter.Builder().uuid(UUID).build()).useGps(true)
                .buildingIdentifier("7169").motionMode(LocationRequest.MotionMode.BY_FOOT)
                .useForegroundService(true).foregroundServiceNotification(notification).build();
    }

    /**
     * Every beacon gets the same tx power of -59, so RSSI alone sets how strong each one looks.
     */
    private static Beacon beacon(String uuid, int major, int minor, int rssi) {
        return new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).build();
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // The 10-second limit is wall-clock time, not the main looper's clock, so slow background
        // threads still get their full time.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            // idle runs the tasks due on the main looper, and the sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On timeout the message shows every callback received so far.
        assertTrue(String.valueOf(results), done.getAsBoolean());
    }

    private long count(Class<?> type) {
        return results.stream().filter(type::isInstance).count();
    }

    /**
     * Sends 2 × windows events, each followed by 501 ms of looper time. For example, 45 windows
     * give 90 events over about 45 s. Still events keep a constant (0, 0, 9.8); moving ones
     * alternate y between 4 and 0.
     */
    private void shake(ShadowSensorManager sensors, Sensor accelerometer, int windows, boolean moving) {
        for (int i = 0; i < 2 * windows; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{0f, moving && i % 2 == 0 ? 4f : 0f, 9.8f}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        }
    }

    /**
     * Beacons heard near the first beacon of floor 12 place the user there on the main thread (a
     * beacon of another UUID is left out); a route update applies; Bluetooth switched off is
     * reported; the device lying still pauses the scans and sensors and moving resumes them; the
     * debug log of the session reaches the server; removeUpdates stops everything.
     */
    @Test
    public void navigationRequestPositionsUserNearBeacons() throws Exception {
        // Debug logs on make the session write an archive, which is checked and uploaded later.
        ZaltarenSdk.configuration().setSaveDebugLogs(true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        sensors.addSensor(accelerometer);
        // Records how many beacons each debug broadcast carries.
        List<Integer> debugBeacons = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                debugBeacons.add(intent.getParcelableArrayListExtra(BleScansBroadcaster.INTENT_EXTRA).size());
            }
        }, new IntentFilter(BleScansBroadcaster.INTENT_ACTION));
        LocationManager manager = ZaltarenSdk.locationManager();
        manager.requestLocationUpdates(navigationRequest(), listener);
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        // A registered notifier means the manager has started ranging, so the beacons below have
        // somewhere to go.
        runUntil(() -> !beaconManager.getRangingNotifiers().isEmpty());
        // floor 12 is major 2; minor 1 sits at (20, 20), minor 2 at (60, 20), minor 4 at (20, 60), minor 5 at (60, 60)
        List<Beacon> ranged = Arrays.asList(beacon(UUID, 2, 2, -70), beacon(UUID, 2, 1, -55), beacon(UUID, 2, 4, -70),
                beacon(UUID, 3, 1, -90), beacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 2, 5, -40));
        // All five beacons reach every notifier at once, as a single ranging cycle would deliver
        // them.
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(ranged, new Region("all", null, null, null));
        }
        runUntil(() -> count(Location.class) > 0);

        // One broadcast with all 5 beacons: the debug copy carries the whole scan, including the
        // foreign UUID and major 3.
        assertEquals(Collections.singletonList(5), debugBeacons);
        assertTrue(results.contains(LocationStatus.CALCULATING));
        Location location = (Location) results.stream().filter(Location.class::isInstance).findFirst().get();
        assertEquals("7169", location.getBuildingIdentifier());
        assertEquals("12", location.getFloorIdentifier());
        // the amplitude-weighted centre of the three floor-12 beacons, near minor 1
        assertEquals(25.24, location.getCartesianCoordinate().getX(), 0.1);
        assertEquals(25.24, location.getCartesianCoordinate().getY(), 0.1);
        assertTrue(location.isIndoor() && manager.isRunning());

        // A route id alone applies and reaches onApplied with 7.
        manager.updateLocationParameters(new LocationParametersUpdate.Builder().routeId(7).build(), updateListener);
        // This update is bounded by a route point at x 500, far from every beacon, and is expected
        // to fail with code 2.
        manager.updateLocationParameters(new LocationParametersUpdate.Builder().routeId(8).buildingIdentifier("7169")
                .locationDelimitedByRoute(true).addRoutePoints(Collections.singletonList(new Point("7169", "12",
                        new Coordinate(37.9457, 32.4996), new CartesianCoordinate(500, 20)))).build(), updateListener);
        runUntil(() -> results.contains(7) && results.contains("update error 2"));

        // The shadow adapter reports Bluetooth off, and the broadcast makes the SDK's receiver
        // look at it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        runUntil(() -> results.contains(LocationStatus.BLE_SENSOR_DISABLED_BY_USER));

        // about 40 still seconds pause the radios and the positioning sensors; 3 moving ones resume them
        shake(sensors, accelerometer, 45, false);
        // Ranging has stopped, and only one sensor listener remains: the one that notices the
        // shaking below.
        assertTrue(beaconManager.getRangingNotifiers().isEmpty());
        assertEquals(1, sensors.getListeners().size());
        shake(sensors, accelerometer, 5, true);
        assertFalse(beaconManager.getRangingNotifiers().isEmpty());
        // Movement brings the positioning sensor listener back alongside the motion one.
        assertEquals(2, sensors.getListeners().size());

        File debugDir = new File(ZaltarenSdkInternal.getStorageDir(), "debug_indoor_outdoor");
        // The session's debug archive is written with the .debug.outdoor suffix.
        assertTrue(debugDir.list()[0].endsWith(".debug.outdoor"));
        manager.removeUpdates(listener);
        assertFalse(manager.isRunning());
        assertTrue(beaconManager.getRangingNotifiers().isEmpty());
        // removeUpdates unregisters every sensor listener and ranging notifier.
        assertTrue(sensors.getListeners().isEmpty());
        // uploaded archives are deleted; the stand-in refuses one without debug entries
        runUntil(() -> debugDir.list().length == 0);
        // Every location, status and error callback above ran on the main thread.
        assertFalse(offMainThread);
    }

    /**
     * Restarts leave nothing of the earlier run behind: a request that shares the position every
     * second, replaced by one that never does, takes its alarm along; a BLE scanner stopped and
     * started again while still bound ranges again.
     */
    @Test
    public void restarts() throws Exception {
        LocationManager manager = ZaltarenSdk.locationManager();
        // The first request shares the position at the FAST interval.
        manager.requestLocationUpdates(new LocationRequest.Builder(navigationRequest())
                .realtimeUpdateInterval(LocationRequest.RealtimeUpdateInterval.FAST).build(), listener);
        // The replacing request has no realtime interval, so no alarm may stay scheduled.
        manager.requestLocationUpdates(navigationRequest(), listener);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        manager.removeUpdates(listener);

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        // A scanner made directly with no-op callbacks, apart from the location manager.
        BeaconScanner scanner = new BeaconScanner(app, null, () -> { });
        scanner.startScanning(data -> { }, false);
        runUntil(() -> !beaconManager.getRangingNotifiers().isEmpty());
        // Stopping and starting again while the service stays bound must restore ranging at once:
        // the assertion runs without waiting.
        scanner.stopScanning();
        scanner.startScanning(data -> { }, false);
        assertFalse(beaconManager.getRangingNotifiers().isEmpty());
        // destroy releases the scanner after the test.
        scanner.destroy();
    }

    /** No radio, no permission: the listener gets the error on the main thread and nothing runs. */
    @Test
    public void requestErrors() throws Exception {
        LocationManager manager = ZaltarenSdk.locationManager();
        // With BLE and Wi-Fi both off, the request fails with code 3.
        manager.requestLocationUpdates(new LocationRequest.Builder().useBle(false).useWifi(false).buildingIdentifier("7169").build(), listener);
        // Without fine location, the next request fails with code 4.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.requestLocationUpdates(navigationRequest(), listener);
        // Idling delivers the error callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // An update with nothing running fails with code 1.
        manager.updateLocationParameters(new LocationParametersUpdate.Builder().routeId(7).build(), updateListener);
        assertEquals(Arrays.asList(3, 4), Arrays.asList(((Error) results.get(0)).getCode(), ((Error) results.get(1)).getCode()));
        assertEquals("update error 1", results.get(2));
        // Neither failed request left the manager running.
        assertFalse(manager.isRunning() || offMainThread);
    }
}
