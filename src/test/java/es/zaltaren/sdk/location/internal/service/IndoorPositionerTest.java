package es.zaltaren.sdk.location.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.LocationStatus;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.model.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.positioning.PositioningServer;
import stubs.sdkcloud.SdkCloudServer;

@RunWith(RobolectricTestRunner.class)
public class IndoorPositionerTest {
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private final List<Location> locations = new ArrayList<>();
    private final List<LocationStatus> statuses = new ArrayList<>();
    private final List<Error> errors = new ArrayList<>();
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locations.add(location);
        }

        @Override
        public void onStatusChanged(LocationStatus status) {
            statuses.add(status);
        }

        @Override
        public void onError(Error error) {
            errors.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        PositioningServer.start();
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
    }

    /** The navigation screen's request, as NavigationActivity builds it. */
    private static LocationRequest navigationRequest() {
        return new LocationRequest.Builder().useWifi(false).useBle(true)
                .addBeaconFilter(new BeaconFilter.Builder().uuid(UUID).build()).useGps(true)
                .buildingIdentifier("7169").motionMode(LocationRequest.MotionMode.BY_FOOT).build();
    }

    private static Beacon beacon(int major, int minor, int rssi) {
        return new Beacon.Builder().setId1(UUID).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).build();
    }

    private void runUntil(long timeoutMs, java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Beacons heard near the first beacon of floor 12 place the user there, through the positioning server. */
    @Test
    public void beaconReadingsGivePositionInBuilding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        IndoorPositioner positioner = ZaltarenSdkInternal.getIndoorLocationManager();
        positioner.startUpdates(navigationRequest(), listener, false, System.currentTimeMillis());
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        runUntil(5000, () -> !beaconManager.getRangingNotifiers().isEmpty());
        // floor 12 is major 2; minor 1 sits at (20, 20), minor 2 at (60, 20), minor 4 at (20, 60)
        List<Beacon> ranged = Arrays.asList(beacon(2, 2, -70), beacon(2, 1, -55), beacon(2, 4, -70), beacon(3, 1, -90));
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(ranged, new Region("all", null, null, null));
        }
        runUntil(8000, () -> !locations.isEmpty());

        assertTrue(String.valueOf(errors), errors.isEmpty());
        assertTrue(statuses.contains(LocationStatus.CALCULATING));
        Location location = locations.get(0);
        assertEquals("7169", location.getBuildingIdentifier());
        assertEquals("12", location.getFloorIdentifier());
        // the amplitude-weighted centre of the three floor-12 beacons
        assertEquals(25.24, location.getCartesianCoordinate().getX(), 0.1);
        assertEquals(25.24, location.getCartesianCoordinate().getY(), 0.1);
        assertNotNull(location.getCoordinate());
        assertTrue(positioner.isRunning());

        positioner.reset();
        assertTrue(beaconManager.getRangingNotifiers().isEmpty());
    }

    /** Without the location permission the request ends with an error and nothing starts. */
    @Test
    public void noPermissionIsAnError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IndoorPositioner positioner = ZaltarenSdkInternal.getIndoorLocationManager();
        positioner.startUpdates(navigationRequest(), listener, false, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
        assertEquals(4, errors.get(0).getCode());
        assertTrue(!positioner.isRunning());
    }
}
