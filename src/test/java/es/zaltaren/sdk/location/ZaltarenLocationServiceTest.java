/*
 * End-to-end Robolectric test of a global location request going from outdoor to indoor, with stub
 * cloud and positioning servers standing in for the network. setUp initialises the SDK, then
 * grants permission, the BLE feature and the GPS provider to the context the SDK keeps. The test
 * registers a listener, then creates the service from the intent the location manager recorded,
 * because Robolectric never runs a started service itself. runUntil then pumps the main looper
 * while GPS fixes, and later ranged beacons, are pushed in. The listener's three lists are the
 * state the assertions read, and removeUpdates followed by destroy checks shutdown.
 */
package es.zaltaren.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.internal.estimation.LocationController;
import es.zaltaren.sdk.model.location.BeaconFilter;
import es.zaltaren.sdk.model.location.Location;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.positioning.PositioningServer;
import stubs.sdkcloud.SdkCloudServer;

@RunWith(RobolectricTestRunner.class)
public class ZaltarenLocationServiceTest {
    /**
     * The beacons built below and the request's beacon filter both use this UUID, so the ranged
     * beacons match the filter.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /**
     * Filled in callback order; the assertions read the first and the last entries, so that order
     * matters.
     */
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
    /**
     * Points at the SDK's own context after setUp, so every shadow set on it affects the object
     * the SDK queries.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Both stubs start before init and setApiKey, so any request the SDK makes during setup
        // has something to answer it.
        SdkCloudServer.start();
        PositioningServer.start();
        app = RuntimeEnvironment.getApplication();
        ZaltarenSdk.init(app);
        // the SDK keeps the context of its first init, as in one app process
        app = (Application) ZaltarenSdkInternal.getContext();
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        // These shadows are set on the reassigned app; set on a different Application object, they
        // would not reach the SDK.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Each round first checks done, then advances the main looper 250 ms of virtual time and
     * sleeps 20 ms of real time so other threads can progress. It returns without failing once the
     * wall-clock deadline passes, so the caller's asserts report a timeout; 10000 ms allows at
     * most about 500 rounds.
     */
    private void runUntil(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        // Deadline in nanoseconds: 10000 ms × 1,000,000 = 10^10 ns, well within long range.
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    /**
     * Each call sends a fresh fix through the shadow LocationManager with 10 m accuracy, stamped
     * with the current time.
     */
    private void gpsFix(double lat, double lon) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Major and minor go into id2 and id3 as decimal strings, and every beacon gets a txPower of
     * -59.
     */
    private static Beacon beacon(int major, int minor, int rssi) {
        return new Beacon.Builder().setId1(UUID).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).build();
    }

    /**
     * A global request: GPS fixes 9 km from the hospital give outdoor locations; the hospital's
     * beacons then make the scans detector pick building 7169 and the locations turn indoor.
     */
    @Test
    public void globalRequestGoesFromOutdoorToIndoor() throws Exception {
        // Wi-Fi is off, so only GPS and BLE feed this request.
        LocationRequest request = new LocationRequest.Builder().useGlobalLocation(true).useWifi(false).useBle(true)
                .useGps(true).addBeaconFilter(new BeaconFilter.Builder().uuid(UUID).build()).build();
        ZaltarenSdk.locationManager().requestLocationUpdates(request, listener);
        // Runs the posted work so the start-service call is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The system's part: the service the location manager started is created and given its intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ZaltarenLocationService.class.getName(), intent.getComponent().getClassName());
        // create() then startCommand(0, 1) reproduce the system's onCreate and onStartCommand,
        // with flags 0 and start id 1.
        ServiceController<ZaltarenLocationService> service =
                Robolectric.buildService(ZaltarenLocationService.class, intent).create().startCommand(0, 1);

        // A new fix is sent on every round, so one arrives after the service starts listening,
        // whenever that happens.
        runUntil(10000, () -> {
            gpsFix(37.9457, 32.6020);
            return !locations.isEmpty();
        });
        assertTrue(String.valueOf(errors), errors.isEmpty());
        // Exactly these two statuses, in this order, came before the first location.
        assertEquals(Arrays.asList(LocationStatus.CALCULATING, LocationStatus.STARTING), statuses);
        Location outdoor = locations.get(0);
        assertTrue(outdoor.isOutdoor());
        assertEquals(32.6020, outdoor.getCoordinate().getLongitude(), 1e-6);

        // The instance tied to the SDK's context, so its ranging notifiers are the ones the
        // service registered.
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        // Three beacons of major 2; minor 1 is the strongest at -55.
        List<Beacon> ranged = Arrays.asList(beacon(2, 2, -70), beacon(2, 1, -55), beacon(2, 4, -70));
        runUntil(20000, () -> {
            // Each round delivers the same scan to every registered notifier directly, with a
            // region whose ids are null.
            for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(ranged, new Region("all", null, null, null));
            }
            // The outdoor phase left at least one location, so reading the last entry cannot fail.
            return locations.get(locations.size() - 1).isIndoor();
        });
        Location indoor = locations.get(locations.size() - 1);
        assertTrue(String.valueOf(errors), indoor.isIndoor());
        assertEquals("7169", indoor.getBuildingIdentifier());
        assertEquals("12", indoor.getFloorIdentifier());

        ZaltarenSdk.locationManager().removeUpdates(listener);
        // STOPPED is already the last status with no looper idling, so removeUpdates reports it
        // synchronously.
        assertEquals(LocationStatus.STOPPED, statuses.get(statuses.size() - 1));
        // stopService ends the service: its positioning and the indoor engine stop.
        assertEquals(ZaltarenLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy a service on stopService, so onDestroy is run by hand
        // before the engine is checked.
        service.destroy();
        assertFalse(LocationController.isRunning());
    }
}
