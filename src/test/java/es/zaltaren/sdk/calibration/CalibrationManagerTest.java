/*
 * Drives CalibrationManager through recording, saving, uploading and managing calibrations, with
 * sensor readings fed directly to the SDK and the local SdkCloudServer as backend. Points are
 * given as building metres and turned into lat/lng by at(); hear() feeds one Wi-Fi scan and one
 * beacon ranging to the sensor hub. record() chains start, a reading, add, stop and save into one
 * two-point calibration on disk. Answers collects every callback a handler gets, so tests can
 * count answers from uploads that report once per floor or per retry. Saved files are parsed as
 * delimited protobuf messages so scan order and reading MACs can be checked.
 */
package es.zaltaren.sdk.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Messenger;
import android.os.SystemClock;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.calibration.internal.CalibrationManagerFactory;
import es.zaltaren.sdk.calibration.internal.CalibrationService;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.http.HttpClient;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.internal.scan.WifiScanner;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.calibration.CalibrationReport;
import es.zaltaren.sdk.model.calibration.LocalCalibration;
import es.zaltaren.sdk.model.calibration.RemoteCalibration;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.calibration.internal.CalibrationScans;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Dimensions;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.proto.model.CalibrationProto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import stubs.sdkcloud.SdkCloudServer;

/** Calibrations recorded from fed sensor readings, saved, uploaded to the cloud stand-in and managed there. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationManagerTest {
    /**
     * The same UUID as the server building's beacons_uuids field; a beacon with this UUID counts
     * as the building's own.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /**
     * Built locally with the server building's identifier, 120 by 80 m dimensions, centre and 15
     * degree rotation, so coordinates converted here match the server's floors.
     */
    private static final Building BUILDING = new Building.Builder().identifier("7169").name("Konya Şehir Hastanesi")
            .center(new Coordinate(37.94570, 32.49960)).dimensions(new Dimensions(120, 80))
            .rotation(Angle.fromDegrees(15)).customFields(Collections.singletonMap("beacons_uuids", UUID)).build();

    /** The answers a handler got, in order: values, or errors. */
    static final class Answers<T> implements Handler<T> {
        /**
         * Synchronized because answers can come from worker threads while await reads the size.
         */
        final List<Object> got = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onSuccess(T object) {
            // A null success is stored as the string "null" so it still counts as an answer.
            got.add(object == null ? "null" : object);
        }

        @Override
        public void onFailure(Error error) {
            got.add(error);
        }

        @SuppressWarnings("unchecked")
        T await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (got.size() < count && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertTrue("answers " + got, got.size() >= count);
            Object last = got.get(count - 1);
            return last instanceof Error ? null : (T) last;
        }
    }

    private Application app;
    private CalibrationManager manager;

    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        app = RuntimeEnvironment.getApplication();
        ZaltarenSdk.init(app);
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        manager = CalibrationManagerFactory.createCalibrationManager(app);
    }

    /**
     * Turns building metres into a geographic coordinate using BUILDING's dimensions, centre and
     * rotation, the same transform the server's scan positions are expressed in.
     */
    private static Coordinate at(double x, double y) {
        return new CoordinateConverter(BUILDING.getDimensions(), BUILDING.getCenter(), BUILDING.getRotation())
                .toCoordinate(new CartesianCoordinate(x, y));
    }

    private static CalibrationRequest request(Building building, String floor) {
        // Builds a Floor with the given identifier in the given building's identifier, named "Kat"
        // plus the identifier.
        return CalibrationRequest.newBuilder().building(building)
                .floor(new Floor(floor, building.getIdentifier(), 0, "Kat " + floor, null, Collections.<String, String>emptyMap()))
                .build();
    }

    /** One Wi-Fi scan and one beacon ranging, handed to the sensor hub as the scanners do. */
    private static void hear(int rssi) {
        // The readings go straight into the sensor hub singleton, as the real scanners deliver
        // them.
        PhoneInHandDetector hub = PhoneInHandDetector.getInstance();
        hub.onPositionResult(new WifiScanData(System.currentTimeMillis(),
                Collections.singletonList(ShadowScanResult.newInstance("hastane", "00:11:22:33:44:55", "", rssi, 2412))));
        // Major 1 and minor 7 under the building's UUID, so the ranging also yields a
        // building-beacon reading.
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("1").setId3("7").setRssi(rssi)
                .setBluetoothAddress("AA:BB:CC:DD:EE:01").build();
        hub.onBeaconsRanged(new BleScanData(System.currentTimeMillis(), Collections.singletonList(beacon)));
    }

    /**
     * Produces a two-point calibration: the start at (10,20), one hearing, then a point at
     * (30,20).
     */
    private LocalCalibration record(Building building, String floor) throws Exception {
        manager.start(request(building, floor), at(10, 20), null);
        hear(-60);
        manager.add(at(30, 20));
        manager.stop();
        return manager.save();
    }

    private List<RemoteCalibration> remote() throws InterruptedException {
        Answers<List<RemoteCalibration>> answers = new Answers<>();
        manager.fetchCalibrations(BUILDING, answers);
        // Returns the server's calibrations for BUILDING, the first answer the handler gets.
        return answers.await(1);
    }

    @Test
    public void recordsPointsWithUndoRedoAndSavesADelimitedCalibration() throws Exception {
        final List<CalibrationReport> updates = new ArrayList<>();
        manager.start(request(BUILDING, "11"), at(10, 20), new CalibrationListener() {
            @Override
            public void onCalibrationUpdate(CalibrationReport report) {
                updates.add(report);
            }

            @Override
            public void onCalibrationError(Error error) {
                fail(error.getMessage());
            }
        });
        assertTrue(manager.isCalibrating());
        // the session runs in the calibration service, in the foreground
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        ServiceController<CalibrationService> service = Robolectric.buildService(CalibrationService.class, started).create()
                .startCommand(0, 1);
        // The service is expected to show a foreground notification while the session runs.
        assertNotNull(Shadows.shadowOf(service.get()).getLastForegroundNotification());
        hear(-60);
        assertTrue(manager.add(at(20, 20)));
        hear(-70);
        assertTrue(manager.add(at(30, 20)));
        CalibrationReport report = manager.stop();
        service.destroy();
        // This reading comes after stop and must not reach the report.
        hear(-80);
        assertFalse(manager.isCalibrating());
        assertEquals(3, report.getPoints().size());
        // Wi-Fi, BLE, and the building's beacon of each hearing; nothing after stop
        assertEquals(6, report.getScanCount());
        assertEquals(30, report.getPoints().get(2).getX(), 1e-6);
        // Undo drops the last point; a second undo here still reports two points.
        assertEquals(2, manager.undoPoint().getPoints().size());
        assertEquals(2, manager.undoPoint().getPoints().size());
        // Redo brings the third point back.
        assertEquals(3, manager.redoPoint().getPoints().size());
        // Updates are posted to the main looper, so it is drained before the listener's list is
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(updates.isEmpty());
        // the last point goes with its ground-truth scan; the readings heard there stay
        assertEquals(2, manager.removeLast().getPoints().size());

        LocalCalibration saved = manager.save();
        assertTrue(saved.getFilename().endsWith(".calib"));
        assertEquals(11, saved.getFloorId());
        // The newest save is listed first.
        assertEquals(saved.getFilename(), manager.getSavedCalibrations().get(0).getFilename());
        CalibrationProto.Calibration calibration;
        try (InputStream in = new FileInputStream(saved.getFile())) {
            // The file holds one length-delimited Calibration message, hence parseDelimitedFrom.
            calibration = CalibrationProto.Calibration.parseDelimitedFrom(in);
        }
        assertEquals("11", calibration.getFloorId());
        assertEquals(ZaltarenSdk.getDeviceID(), calibration.getDeviceMetadata().getDeviceId());
        assertTrue(calibration.getSensorMetadata().getHasWifi());
        List<CalibrationProto.Scan.Type> types = new ArrayList<>();
        for (CalibrationProto.Scan scan : calibration.getScansList()) {
            types.add(scan.getType());
        }
        // Each ground-truth point (GT) is followed by the readings heard after it, in Wi-Fi, BLE,
        // beacon order: two points, each with one hearing.
        assertEquals(Arrays.asList(CalibrationProto.Scan.Type.GT, CalibrationProto.Scan.Type.WIFI,
                CalibrationProto.Scan.Type.BLE, CalibrationProto.Scan.Type.BEACON, CalibrationProto.Scan.Type.GT,
                CalibrationProto.Scan.Type.WIFI, CalibrationProto.Scan.Type.BLE, CalibrationProto.Scan.Type.BEACON), types);
        // Wi-Fi MACs are stored as 48-bit numbers: 00:11:22:33:44:55 becomes 0x001122334455.
        assertEquals(0x001122334455L, calibration.getScans(1).getReadings(0).getMac());
        // A building beacon's reading is keyed by major and minor packed as (major << 16) | minor:
        // (1 << 16) | 7 = 65543.
        assertEquals((1 << 16) | 7, calibration.getScans(3).getReadings(0).getMac());

        // Deleting the saved list removes their files, leaving nothing saved.
        manager.delete(manager.getSavedCalibrations());
        assertTrue(manager.getSavedCalibrations().isEmpty());
    }

    /**
     * With no positioning running, the calibration's service ranges the beacons and scans Wi-Fi
     * into the session until stop, and the upload carries those scans to the floor's scan positions.
     */
    @Test
    public void theCalibrationServiceRunsTheRadiosUntilStop() throws Exception {
        // the SDK keeps the context of its first init: its scanners bind the beacon library's service there
        Application sdk = (Application) ZaltarenSdkInternal.getContext();
        // Binding to the beacon library's service on the SDK's context returns a main-looper
        // Messenger binder, so its scanners can bind under Robolectric.
        Shadows.shadowOf(sdk).setComponentNameAndServiceForBindService(new ComponentName(sdk, BeaconService.class),
                new Messenger(new android.os.Handler(Looper.getMainLooper())).getBinder());
        // BLE support and fine location permission are granted so the scanners agree to start.
        Shadows.shadowOf(sdk.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(sdk).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanResult wifi = ShadowScanResult.newInstance("hastane", "00:11:22:33:44:77", "", -65, 2412);
        // ScanResult timestamps are microseconds since boot, so the reading counts as fresh.
        wifi.timestamp = SystemClock.elapsedRealtime() * 1000;
        Shadows.shadowOf((WifiManager) sdk.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(wifi));
        BeaconManager beacons = BeaconManager.getInstanceForApplication(sdk);

        manager.start(request(BUILDING, "13"), at(70, 50), null);
        ServiceController<CalibrationService> service = Robolectric.buildService(CalibrationService.class,
                Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to 500 × 10 ms = 5 s for the service to register a ranging notifier with
        // BeaconManager.
        for (int i = 0; i < 500 && beacons.getRangingNotifiers().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("3").setId3("2").setRssi(-62)
                .setBluetoothAddress("AA:BB:CC:DD:EE:02").build();
        // Simulates the beacon library reporting a ranging result to every registered notifier.
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region("all", null, null, null));
        }
        ShadowLooper.idleMainLooper();
        // Three points along y = 50 after the start at (70,50), each asserted as accepted.
        for (int x : new int[] {80, 90, 100}) {
            assertTrue(manager.add(at(x, 50)));
        }
        manager.stop();
        // stop asks the system to stop CalibrationService.
        assertEquals(CalibrationService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // After destroy no ranging notifier and no WifiScanner broadcast receiver remain
        // registered.
        assertTrue(beacons.getRangingNotifiers().isEmpty());
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : Shadows.shadowOf(sdk).getRegisteredReceivers()) {
            assertFalse(receiver.getBroadcastReceiver() instanceof WifiScanner);
        }

        LocalCalibration saved = manager.save();
        CalibrationProto.Calibration calibration;
        try (InputStream in = new FileInputStream(saved.getFile())) {
            calibration = CalibrationProto.Calibration.parseDelimitedFrom(in);
        }
        List<Long> heard = new ArrayList<>();
        for (CalibrationProto.Scan scan : calibration.getScansList()) {
            for (CalibrationProto.Scan.Reading reading : scan.getReadingsList()) {
                heard.add(reading.getMac());
            }
        }
        // The scanned Wi-Fi MAC, the beacon's Bluetooth address and its major/minor key (3 << 16)
        // | 2 must all appear among the readings.
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList(0x001122334477L, 0xAABBCCDDEE02L, (3L << 16) | 2)));
        Answers<List<LocalCalibration>> uploads = new Answers<>();
        manager.upload(Collections.singletonList(saved), uploads);
        uploads.await(1);
        Answers<List<CalibrationScans>> wifiScans = new Answers<>(), bleScans = new Answers<>();
        manager.fetchWifiScans(request(BUILDING, "13").getFloor(), wifiScans);
        manager.fetchBleScans(request(BUILDING, "13").getFloor(), bleScans);
        for (List<CalibrationScans> scans : Arrays.asList(wifiScans.await(1), bleScans.await(1))) {
            List<Long> xs = new ArrayList<>();
            for (CartesianCoordinate point : scans.get(0).cartesianPoints) {
                xs.add(Math.round(point.getX()));
            }
            // Each fetched scan set for floor 13 must include the session's start point at x = 70
            // m.
            assertTrue(xs.toString(), xs.contains(70L));
        }
    }

    @Test
    public void uploadsPerFloorThenListsDisablesAndDeletesOnTheServer() throws Exception {
        // Remembers the server's calibrations before the upload so the new ones can be told apart.
        List<String> before = new ArrayList<>();
        for (RemoteCalibration calibration : remote()) {
            before.add(calibration.getIdentifier());
        }
        // floors out of order still go as one request per floor
        List<LocalCalibration> saved = Arrays.asList(record(BUILDING, "11"), record(BUILDING, "12"), record(BUILDING, "11"));
        Answers<List<LocalCalibration>> uploads = new Answers<>();
        manager.upload(saved, uploads);
        uploads.await(2);
        // Waits a little longer to catch any third answer, which must not come.
        Thread.sleep(300);
        assertEquals(2, uploads.got.size());
        // Uploaded files are removed from the saved list.
        assertTrue(manager.getSavedCalibrations().isEmpty());

        List<RemoteCalibration> added = new ArrayList<>();
        for (RemoteCalibration calibration : remote()) {
            if (!before.contains(calibration.getIdentifier())) {
                added.add(calibration);
                // Newly uploaded calibrations come back in use.
                assertTrue(calibration.isUsed());
            }
        }
        assertEquals(3, added.size());
        Answers<List<CalibrationScans>> scans = new Answers<>();
        manager.fetchWifiScans(request(BUILDING, "12").getFloor(), scans);
        CartesianCoordinate walked = scans.await(1).get(0).cartesianPoints.iterator().next();
        // Floor 12's first Wi-Fi scan position is record()'s start at x = 10 m.
        assertEquals(10, walked.getX(), 1e-3);

        Answers<Object> disable = new Answers<>();
        manager.disableCalibrations(BUILDING, added.subList(0, 1), disable);
        disable.await(1);
        for (RemoteCalibration calibration : remote()) {
            // Only the first added calibration is unused after disabling; the identifier is the
            // assertion message.
            assertEquals(calibration.getIdentifier(), !calibration.getIdentifier().equals(added.get(0).getIdentifier()),
                    calibration.isUsed());
        }

        Answers<Object> delete = new Answers<>();
        manager.delete(BUILDING, added, delete);
        assertNull(delete.await(1) instanceof Error ? delete.got.get(0) : null);
        for (RemoteCalibration calibration : remote()) {
            // After deleting the added ones, only calibrations that existed before remain.
            assertTrue(before.contains(calibration.getIdentifier()));
        }
    }

    @Test
    public void invalidSessionsAndRefusedUploads() throws Exception {
        manager.start(request(BUILDING, "11"), at(5, 5), null);
        // Stopping with no added point and no readings gives an invalid report.
        CalibrationReport report = manager.stop();
        assertFalse(report.isValid());
        try {
            // save throws IllegalStateException when the calibration has no points.
            manager.save();
            fail("saved a calibration without points");
        } catch (IllegalStateException expected) {
        }
        manager.cancel();
        try {
            // After cancel there is no session, so stop throws IllegalStateException.
            manager.stop();
            fail("stopped a cancelled calibration");
        } catch (IllegalStateException expected) {
        }

        // an unknown building fails and the file stays; a floor the building lacks is refused (422)
        // and the file goes with the uploaded ones
        LocalCalibration unknownBuilding = record(new Building.Builder(BUILDING).identifier("99").build(), "11");
        Answers<List<LocalCalibration>> failed = new Answers<>();
        manager.upload(Collections.singletonList(unknownBuilding), failed);
        failed.await(1);
        // Building 99 is unknown to the server, and the 404 arrives as an error.
        assertEquals(404, ((Error) failed.got.get(0)).getCode());
        LocalCalibration unknownFloor = record(BUILDING, "19");
        Answers<List<LocalCalibration>> refused = new Answers<>();
        manager.upload(Collections.singletonList(unknownFloor), refused);
        // The floor-19 refusal still ends in a success answer, so the file counts as uploaded and
        // is dropped.
        assertNotNull(refused.await(1));
        // the refused uploads gave their connections back
        Field okHttp = HttpClient.class.getDeclaredField("okHttp");
        okHttp.setAccessible(true);
        ConnectionPool pool = ((OkHttpClient) okHttp.get(ZaltarenSdkInternal.getHttpClient())).connectionPool();
        // Every pooled connection is idle, so no refused response was left open holding one.
        assertEquals(pool.idleConnectionCount(), pool.connectionCount());
        List<LocalCalibration> left = manager.getSavedCalibrations();
        // Only the unknown building's file is still saved.
        assertEquals(1, left.size());
        assertEquals(unknownBuilding.getFilename(), left.get(0).getFilename());
    }

    @Test
    public void aTimedOutUploadIsRetriedTenSecondsLater() throws Exception {
        LocalCalibration saved = record(BUILDING, "13");
        // Fetching first gets a valid token before the server goes silent.
        remote(); // a valid token before the server goes silent
        HttpClient client = ZaltarenSdkInternal.getHttpClient();
        Field okHttp = HttpClient.class.getDeclaredField("okHttp");
        okHttp.setAccessible(true);
        OkHttpClient original = (OkHttpClient) okHttp.get(client);
        String base = Endpoint.getBaseUrl();
        // A loopback socket that accepts connections but never responds, so requests hang until
        // the read timeout.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            // A 1 s read timeout makes the silent server fail quickly.
            okHttp.set(client, original.newBuilder().readTimeout(1, TimeUnit.SECONDS).build());
            Endpoint.setBaseUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
            Answers<List<LocalCalibration>> answers = new Answers<>();
            manager.upload(Collections.singletonList(saved), answers);
            answers.await(1);
            // The timeout reaches the handler as error code 3001 while the file stays saved.
            assertEquals(3001, ((Error) answers.got.get(0)).getCode());
            // The real server is restored before the retry fires, so the retry can succeed.
            Endpoint.setBaseUrl(base);
            // Advancing the main looper 10 s runs the retry scheduled after the timeout.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            // The second answer is the list of the one uploaded calibration.
            assertEquals(1, answers.await(2).size());
        } finally {
            Endpoint.setBaseUrl(base);
            okHttp.set(client, original);
        }
        // A successful retry removes the file from the saved list.
        assertTrue(manager.getSavedCalibrations().isEmpty());
    }
}
