/*
 * Exercises the CommunicationManager calls beyond the basic cartography fetches, against the local
 * SdkCloudServer and logged in as the konya-hospital account. setUp starts the server, initialises
 * the SDK, clears the cache, sets the key and fetches the first building and its ground floor,
 * which the tests reuse. Each call reports through ZaltarenSdkCloudTest.Answer, whose await pumps
 * the main looper and requires the answer on the main thread; anyThread drops that requirement for
 * calls that may answer elsewhere. The tests cover POIs, events and geofences, calibration data,
 * prefetch and the route calculator, the theme, rail width and event occurrences, a retried
 * refusal, and what the cache serves after logout.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.zaltaren.sdk.ZaltarenSdkCloudTest.Answer;
import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.remote.DataManager;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;
import es.zaltaren.sdk.model.organization.OrganizationTheme;
import es.zaltaren.sdk.v1.ZaltarenEvent;
import es.zaltaren.sdk.v1.ZaltarenRouteCalculator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.sdkcloud.AccountHandler;
import stubs.sdkcloud.SdkCloudServer;

/** CommunicationManager's calls beyond the app's, against the SDK cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {
    /**
     * Shared through the ZaltarenSdk singleton, so calls made in one test can leave state behind
     * that the next setUp must clear.
     */
    private CommunicationManager manager;
    /**
     * First building the account returns, identifier 7169 in the server's data.
     */
    private Building building;
    /**
     * First of the building's three floors, identifier "11"; the calibration calls are scoped to
     * it.
     */
    private Floor groundFloor;

    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        manager = ZaltarenSdk.communicationManager();
        // Clears responses cached by earlier tests so every fetch below reaches the server.
        manager.invalidateCache();
        // setApiKey only checks its arguments locally; a wrong secret is still accepted here and
        // fails on the first request.
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        Answer<Collection<Building>> buildings = new Answer<>();
        assertTrue(manager.fetchBuildings(buildings));
        building = buildings.await().iterator().next();
        Answer<Collection<Floor>> floors = new Answer<>();
        assertTrue(manager.fetchFloorsFromBuilding(building.getIdentifier(), floors));
        // The hospital has three floors, and the first one returned is taken as the ground floor.
        assertEquals(3, floors.await().size());
        groundFloor = floors.value.iterator().next();
        assertEquals("11", groundFloor.getIdentifier());
    }

    /**
     * Builds a per-call config with the cache on or off and CACHE_FIRST strategy, so a call can be
     * forced to the network (false) or allowed to read the cache (true).
     */
    private static CommunicationConfigImpl cache(boolean enabled) {
        return new CommunicationConfigImpl(new NetworkOptionsImpl.Builder().setCacheEnabled(enabled)
                .setCacheStrategy(NetworkOptions.CacheStrategy.CACHE_FIRST).build());
    }

    /** Waits for an answer that may come on any thread. */
    private static <T> Answer<T> anyThread(Answer<T> answer) throws InterruptedException {
        // Same 20 s loop as Answer.await, pumping the main looper every 10 ms so posted callbacks
        // run, but it never checks onMainThread.
        for (long end = System.currentTimeMillis() + 20000; !answer.done && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no answer", answer.done);
        return answer;
    }

    @Test
    public void poisEventsAndGeofencesOfTheBuilding() throws Exception {
        Answer<Collection<Poi>> indoor = new Answer<>();
        // An empty filter map asks for all 23 indoor POIs; the first is expected to be the main
        // entrance.
        assertTrue(manager.fetchIndoorPOIsFromBuilding(building, Collections.<String, Object>emptyMap(), indoor));
        assertEquals(23, indoor.await().size());
        assertEquals("mainentrance", indoor.value.iterator().next().getCategory().getCode());
        Answer<Collection<Poi>> outdoor = new Answer<>();
        // The outdoor overload takes the identifier and an explicit config, here with the cache
        // disabled.
        assertTrue(manager.fetchOutdoorPOIsFromBuilding(building.getIdentifier(), cache(false), outdoor));
        assertEquals(1, outdoor.await().size());

        Answer<Collection<ZaltarenEvent>> events = new Answer<>();
        assertTrue(manager.fetchEventsFromBuilding(building, events));
        ZaltarenEvent desk = events.await().iterator().next();
        assertEquals(2, events.value.size());
        // The first event's conversion circle has radius 3 and its centre at x = 62 in building
        // metres.
        assertEquals(3, desk.getConversionCircle().getRadius(), 1e-6);
        assertEquals(62, desk.getConversionCircle().getCenter().getCartesianCoordinate().getX(), 1e-6);

        Answer<List<Geofence>> geofences = new Answer<>();
        assertTrue(manager.fetchGeofencesFromBuilding(building, geofences));
        assertEquals(4, geofences.await().size());
        // The first geofence's first corner has y = 30 m, the same point ZaltarenSdkCloudTest
        // checks after lat/lng conversion; 1e-3 allows for the round trip.
        assertEquals(30, geofences.value.get(0).getPolygonPoints().get(0).getCartesianCoordinate().getY(), 1e-3);
    }

    @Test
    public void calibratedAreasScansPrefetchAndRouteCalculator() throws Exception {
        Answer<Collection<CalibrationArea>> areas = new Answer<>();
        // Calibrated areas, BLE scans and Wi-Fi scans are all asked for the same building and
        // ground floor.
        assertTrue(manager.fetchCalibratedArea(building, groundFloor, areas));
        assertEquals(2, areas.await().size());
        Answer<Scans> ble = new Answer<>();
        assertTrue(manager.fetchCalibrationBleScans(building, groundFloor, ble));
        assertNotNull(ble.await());
        Answer<Scans> wifi = new Answer<>();
        assertTrue(manager.fetchCalibrationWifiScans(building, groundFloor, wifi));
        assertNotNull(wifi.await());

        Answer<String> prefetch = new Answer<>();
        assertTrue(manager.prefetchPositioningInfo(Collections.singletonList(building.getIdentifier()), prefetch));
        // Prefetch answers with the building identifier and may answer off the main thread, hence
        // anyThread.
        assertEquals("7169", anyThread(prefetch).value);
        Answer<ZaltarenRouteCalculator> calculator = new Answer<>();
        // fetchRouteCalculator is reached through the DataManager cast; the calculator covers the
        // building's three floors.
        assertTrue(((DataManager) manager).fetchRouteCalculator(building, calculator));
        assertEquals(3, calculator.await().getFloors().size());
        assertNotNull(calculator.value.getRouteGraph());
    }

    @Test
    public void themeRailWidthAndOccurrencesAreKeptByTheServer() throws Exception {
        Answer<OrganizationTheme> theme = new Answer<>();
        assertTrue(manager.fetchOrganizationTheme(theme));
        assertEquals("#00695C", theme.await().getPrimaryColor());
        assertTrue(theme.value.getLogoUrl().endsWith("/files/icons/mainentrance.png"));

        // The overload taking a Building is refused up front (returns false), so the Answer passed
        // here is never awaited.
        assertFalse(manager.updateRailWidth(building, 12.5f, new Answer<Object>()));
        Answer<Object> updated = new Answer<>();
        assertTrue(manager.updateRailWidth(building.getIdentifier(), 4f, updated));
        // The update echoes the new width, 4f, boxed as a Float.
        assertEquals(4f, updated.await());
        Answer<Float> width = new Answer<>();
        assertTrue(manager.fetchRailWidth(building, width));
        assertEquals(4f, width.await(), 1e-6);

        ZaltarenEvent event = new ZaltarenEvent();
        // Event 2 exists on the server; eventSeen creates an occurrence for it.
        event.setId(2);
        Answer<EventOccurrence> seen = new Answer<>();
        assertTrue(manager.eventSeen(event, seen));
        EventOccurrence occurrence = seen.await();
        // Converting is refused before the occurrence has been clicked; only after eventClicked
        // does eventConverted return true.
        assertFalse(manager.eventConverted(occurrence, new Answer<EventOccurrence>()));
        Answer<EventOccurrence> clicked = new Answer<>();
        assertTrue(manager.eventClicked(occurrence, clicked));
        assertEquals(occurrence.getIdentifier(), clicked.await().getIdentifier());
        Answer<EventOccurrence> converted = new Answer<>();
        assertTrue(manager.eventConverted(occurrence, converted));
        converted.await();
        // Reads the occurrence as the server stored it to check that device id and the click and
        // conversion times match what the client holds.
        JSONObject stored = AccountHandler.occurrence(occurrence.getIdentifier());
        assertEquals(ZaltarenSdk.getDeviceID(), stored.getLong("device_id"));
        assertEquals(occurrence.getClickedAt(), stored.getLong("clicked_at"));
        assertEquals(occurrence.getConvertedAt(), stored.getLong("converted_at"));

        Answer<String> raw = new Answer<>();
        // Goes below the manager to its HTTP executor with a raw GET on the rail-width endpoint,
        // proving the 4 m is persisted server-side and not only echoed.
        manager.getHttpRequestExecutor().request("GET", Endpoint.RAIL_WIDTH.build(building.getIdentifier()), null,
                Collections.<String, String>emptyMap(), raw);
        assertEquals(4, new JSONObject(anyThread(raw).value).getDouble("rail_width"), 1e-6);
        Answer<Object> valid = new Answer<>();
        assertTrue(manager.validateUserCredentials(valid));
        // A valid key leaves error null; the answer may come on any thread.
        assertNull(anyThread(valid).error);
    }

    @Test
    public void aRefusedOccurrenceIsRetriedOnceThenReported() throws Exception {
        ZaltarenEvent unknown = new ZaltarenEvent();
        unknown.setId(999);
        Answer<EventOccurrence> seen = new Answer<>();
        // Event 999 is unknown to the server, which refuses the occurrence.
        assertTrue(manager.createOccurrenceForEvent(unknown, seen));
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // After a second of real time the first refusal has not been reported, because a retry is
        // pending.
        assertFalse(seen.done);
        // Moving Robolectric's clock 30 s forward lets the scheduled retry run; when it is refused
        // too, the failure is reported.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertNull(seen.await());
        // The reported error carries the server's 422 status and no value.
        assertEquals(422, seen.error.getCode());
    }

    @Test
    public void cacheServesAfterLogoutOnlyWhenEnabled() throws Exception {
        Answer<Collection<PoiCategory>> categories = new Answer<>();
        // Fetching the categories with the cache enabled also stores their icons under "image:"
        // plus the icon URL.
        assertTrue(manager.fetchPoiCategories(cache(true), categories));
        String icon = categories.await().iterator().next().getSelectedIconUrl().toString();
        DataManager data = (DataManager) manager;
        // Icons are cached in the background, so the test polls up to 20 s for the entry instead
        // of expecting it on the answer.
        for (long end = System.currentTimeMillis() + 20000;
                data.repository.cache.getBytes("image:" + icon) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertNotNull(data.repository.cache.getBytes("image:" + icon));

        Answer<Object> logout = new Answer<>();
        // Logout may answer off the main thread.
        assertTrue(manager.logout(logout));
        anyThread(logout);
        Answer<Collection<Floor>> cached = new Answer<>();
        assertTrue(manager.fetchFloorsFromBuilding(building.getIdentifier(), cache(true), cached));
        // With the cache enabled the three floors still come back after logout, read from what
        // setUp fetched.
        assertEquals(3, cached.await().size());
        Answer<Collection<Floor>> uncached = new Answer<>();
        assertTrue(manager.fetchFloorsFromBuilding(building.getIdentifier(), cache(false), uncached));
        // With the cache disabled the same call goes to the network without credentials and fails
        // with an error.
        assertNull(uncached.await());
        assertNotNull(uncached.error);
        // After invalidation even a cache-enabled call has nothing to serve and fails.
        manager.invalidateCache();
        Answer<Collection<Floor>> invalidated = new Answer<>();
        assertTrue(manager.fetchFloorsFromBuilding(building.getIdentifier(), cache(true), invalidated));
        assertNull(invalidated.await());

        // Logging back in with a wrong secret is accepted locally but the theme fetch then fails
        // on the server.
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "guess"));
        Answer<OrganizationTheme> theme = new Answer<>();
        assertTrue(manager.fetchOrganizationTheme(theme));
        assertNull(theme.await());
        assertNotNull(theme.error);
    }
}
