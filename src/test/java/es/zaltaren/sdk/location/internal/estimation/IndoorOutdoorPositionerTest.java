/*
 * Exercises IndoorOutdoorPositioner by filling its package-visible fields directly, without the
 * service: request, listener, context, estimator, buildings, buildingsHolder and the GPS
 * provider's best fix. A stub estimator always answers OUTDOOR and records each config it
 * receives, so the test can see which config the positioner sets last. Other tests drive
 * GpsLocationProvider through simulated GNSS statuses, and LocationStore through the location
 * cache. The listener keeps only locations.
 */
package es.zaltaren.sdk.location.internal.estimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.OutdoorLocationOptions;
import es.zaltaren.sdk.location.internal.LocationErrors;
import es.zaltaren.sdk.location.internal.buildings.BuildingsHolder;
import es.zaltaren.sdk.location.internal.cache.CacheConfig;
import es.zaltaren.sdk.location.internal.cache.LocationStore;
import es.zaltaren.sdk.location.internal.classifier.config.ClassifierConfig;
import es.zaltaren.sdk.location.internal.satellites.GpsLocationProvider;
import es.zaltaren.sdk.location.internal.satellites.SatelliteSnapshot;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.internal.BuildingModel;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sdkcloud.SdkCloudServer;

/** The service-side positioner's rules: GPS proximity, the satellite history, the location cache. */
@RunWith(RobolectricTestRunner.class)
public class IndoorOutdoorPositionerTest {
    /**
     * Used both as building 7169's centre and as the base of every fix, so metres north of it are
     * metres from that building.
     */
    private static final Coordinate HOSPITAL = new Coordinate(37.9457, 32.4996);
    private final List<Location> locations = new ArrayList<>();
    private final LocationResultListener listener = new LocationResultListener() {
        @Override
        public void onLocation(Location location) {
            locations.add(location);
        }

        @Override
        public void onStatusChanged(ServiceStatus status) {
        }

        @Override
        public void onError(Error error) {
        }
    };
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        app = RuntimeEnvironment.getApplication();
        ZaltarenSdk.init(app);
        ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Divides by 111,320 m per degree of latitude: fix(150) is about 0.001347° north of HOSPITAL,
     * fix(60) about 0.000539°.
     */
    private static android.location.Location fix(double metresNorth) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(HOSPITAL.getLatitude() + metresNorth / 111320.0);
        fix.setLongitude(HOSPITAL.getLongitude());
        fix.setAccuracy(10);
        return fix;
    }

    /** GPS_PROXIMITY, as only a parcel can give it. */
    private static OutdoorLocationOptions gpsProximity() {
        // Written in the order createFromParcel reads them back; setDataPosition(0) rewinds so
        // reading starts at the detector's ordinal.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(OutdoorLocationOptions.BuildingDetector.GPS_PROXIMITY.ordinal());
        parcel.writeInt(50);
        parcel.writeInt(10);
        parcel.writeBooleanArray(new boolean[]{true, false, false, true, false, true, false});
        parcel.setDataPosition(0);
        return OutdoorLocationOptions.CREATOR.createFromParcel(parcel);
    }

    /**
     * Outdoors beyond 100 m from the nearest building; within it, indoor positioning starts there
     * and the classifier keeps the config of the building's downloaded info over the options' one.
     */
    @Test
    public void gpsProximityStartsIndoorWithin100Metres() throws Exception {
        IndoorOutdoorPositioner positioner = new IndoorOutdoorPositioner();
        positioner.request = new LocationRequest.Builder().useGlobalLocation(true).outdoorLocationOptions(gpsProximity()).build();
        positioner.listener = listener;
        positioner.context = app;
        List<ClassifierConfig> configs = new ArrayList<>();
        // Its classify always returns OUTDOOR, so the stub never decides; setConfig records each
        // config in call order.
        positioner.estimator = new IndoorOutdoorEstimator() {
            public float getMeanSignal() {
                return 0;
            }

            public Environment classify(List<SatelliteSnapshot> snapshots) {
                return Environment.OUTDOOR;
            }

            public void setConfig(ClassifierConfig config) {
                configs.add(config);
            }
        };
        // 0.01° north is about 1113 m, far beyond the 100 m limit; building 7169 sits exactly at
        // HOSPITAL.
        BuildingModel far = (BuildingModel) new BuildingModel.Builder().identifier("8000")
                .center(new Coordinate(HOSPITAL.getLatitude() + 0.01, HOSPITAL.getLongitude())).build();
        BuildingModel hospital = (BuildingModel) new BuildingModel.Builder().identifier("7169").center(HOSPITAL).build();
        // The positioner and the holder share one list, so both see the same two buildings.
        positioner.buildings = new ArrayList<>(List.of(far, hospital));
        positioner.buildingsHolder = new BuildingsHolder();
        positioner.buildingsHolder.buildings = positioner.buildings;
        // 150 m from building 7169, outside the 100 m range, so the first cycle stays outdoor.
        positioner.gpsProvider.bestLocation = fix(150);
        // Setting STARTED begins the cycles; each 1000 ms of looper time lets one run.
        positioner.setStatus(ServiceStatus.STARTED);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(locations.get(0).isOutdoor());
        assertFalse(LocationController.isRunning());

        // Moving the best fix to 60 m brings it within 100 m, so the next cycle starts indoor
        // positioning in the nearest building.
        positioner.gpsProvider.bestLocation = fix(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(LocationController.isRunning());
        assertEquals("7169", positioner.locationController.buildingId);
        // the open-sky config of the options, then the stand-in building's (no SNR threshold: the default)
        for (int i = 0; i < 300 && !configs.contains(ClassifierConfig.DEFAULT); i++) {
            // The loop gives real time as well as looper idling, up to 300 × 50 ms, about 15 s,
            // for the DEFAULT config to arrive.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Idling 2000 ms more lets any later config arrive; checking the last entry, not just
        // contains, proves DEFAULT was not replaced by the options' config.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(ClassifierConfig.DEFAULT, configs.get(configs.size() - 1));
        positioner.stop();
        assertFalse(LocationController.isRunning());
    }

    /** Each satellite status becomes a snapshot; the estimator reads the newest two, newest first. */
    @Test
    public void satelliteStatusesBecomeRecentSnapshots() throws Exception {
        GpsLocationProvider provider = new GpsLocationProvider();
        provider.start(app);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Three statuses with 3, 4 and 5 satellites, each at SNR 40, so a snapshot's size tells
        // which status it came from.
        for (int count = 3; count <= 5; count++) {
            GnssStatus.Builder status = new GnssStatus.Builder();
            for (int svid = 1; svid <= count; svid++) {
                status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f);
            }
            shadowOf(manager).simulateGnssStatus(status.build());
        }
        // Delivers the GNSS callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        List<SatelliteSnapshot> recent = provider.getRecentSnapshots();
        // Only the newest two are returned, newest first (5, then 4); the 3-satellite snapshot is
        // left out.
        assertEquals(2, recent.size());
        assertEquals(5, recent.get(0).satellites.size());
        assertEquals(4, recent.get(1).satellites.size());
        assertEquals(40f, recent.get(0).satellites.get(0).snr, 0f);
        provider.stop();
    }

    /**
     * The cached indoor location starts indoor positioning in its building; an old one is not
     * used. An error the indoor engine hands on after the stop finds no listener.
     */
    @Test
    public void cachedIndoorLocationStartsItsBuilding() {
        LocationRequest request = new LocationRequest.Builder().useGlobalLocation(true).useLocationsCache(true).build();
        // The cache's config comes from this request, which enables the cache, and it is set
        // before anything is stored.
        ZaltarenSdkInternal.getLocationCache().config = CacheConfig.fromRequest(request);
        Point point = new Point("7169", "11", HOSPITAL, new CartesianCoordinate(20, 20));
        // Stored 40 s in the past, which is too old for this config, so no cached location comes
        // back.
        LocationStore.store(new Location.Builder(System.currentTimeMillis() - 40000, "ZALTAREN_PROVIDER", point, 5).build());
        assertNull(ZaltarenSdkInternal.getLocationCache().getCachedLocation());

        // A location stamped now replaces it and is the one useCachedLocation finds.
        LocationStore.store(new Location.Builder(System.currentTimeMillis(), "ZALTAREN_PROVIDER", point, 5).build());
        IndoorOutdoorPositioner positioner = new IndoorOutdoorPositioner();
        positioner.request = request;
        positioner.listener = listener;
        // This path needs only the request, the listener and the building list, so no context or
        // estimator is set.
        positioner.buildings = Collections.singletonList((BuildingModel) new BuildingModel.Builder().identifier("7169").center(HOSPITAL).build());
        positioner.useCachedLocation();
        assertTrue(LocationController.isRunning());
        assertEquals("7169", positioner.locationController.buildingId);
        positioner.stopIndoor();
        // Feeds an error straight to the stopped controller's listener; the test passes only if
        // this call returns without throwing.
        positioner.locationController.locationListener.onError(LocationErrors.noLocation());
    }
}
