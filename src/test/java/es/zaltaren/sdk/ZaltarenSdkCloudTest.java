/*
 * Checks the SDK's cartography calls against the local SdkCloudServer, logged in as the
 * konya-hospital account. Answer is the shared callback recorder that every test in this package
 * uses: a call hands it its one result, and await pumps Robolectric's main looper until that
 * result arrives or 20 s pass. The first test follows a building through its floors, POIs, events,
 * geofences and route graph, then fetches category icons and a floor map; the second shows that a
 * wrong secret fails on the server while an empty identifier is refused locally.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.internal.BuildingData;
import es.zaltaren.sdk.communication.remote.json.path.PathParsers;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.sdkcloud.SdkCloudServer;

/** The SDK's cartography calls as the app makes them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZaltarenSdkCloudTest {

    /** Records the one answer of a call and the thread it came on. */
    public static final class Answer<T> implements Handler<T> {
        /**
         * volatile because callbacks may run on another thread; value, error and onMainThread are
         * written before done, so a reader that sees done true also sees them.
         */
        volatile boolean done;
        T value;
        Error error;
        /**
         * Set on completion; await requires it to be true.
         */
        boolean onMainThread;

        @Override
        public void onSuccess(T object) {
            value = object;
            finish();
        }

        @Override
        public void onFailure(Error e) {
            error = e;
            finish();
        }

        private void finish() {
            // Records whether the callback ran on the main looper, the thread the SDK answers on.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        /**
         * Returns null both for a null success and for a failure, so callers check error to tell
         * them apart.
         */
        public T await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!done && System.currentTimeMillis() < end) {
                // Robolectric's main looper runs posted tasks only when idled, so each pass drains
                // it before sleeping 10 ms.
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertTrue("no answer", done);
            assertTrue(onMainThread);
            return value;
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        ZaltarenSdk.init(RuntimeEnvironment.getApplication());
        // Clears cached responses so each test reads the server's current data.
        ZaltarenSdk.communicationManager().invalidateCache();
    }

    @Test
    public void buildingFloorsPoisIconsAndMapsComeFromTheCloud() throws Exception {
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        CommunicationManager manager = ZaltarenSdk.communicationManager();

        Answer<Collection<Building>> buildings = new Answer<>();
        assertTrue(manager.fetchBuildings(buildings));
        Building building = buildings.await().iterator().next();
        assertEquals("7169", building.getIdentifier());
        // Custom fields arrive as strings; beacons_uuids holds the UUID the building's beacons
        // broadcast.
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e", building.getCustomFields().get("beacons_uuids"));
        // The server's building is rotated 15 degrees.
        assertEquals(15, building.getRotation().degrees(), 1e-9);

        Answer<BuildingInfo> info = new Answer<>();
        assertTrue(manager.fetchBuildingInfo(building, info));
        BuildingInfo buildingInfo = info.await();
        assertEquals(3, buildingInfo.getFloors().size());
        assertEquals(23, buildingInfo.getIndoorPOIs().size());
        PoiCategory escalator = null;
        for (Poi poi : buildingInfo.getIndoorPOIs()) {
            // POI 202, the escalator, is on floor "12" at x = 70 m.
            if ("202".equals(poi.getIdentifier())) {
                escalator = poi.getCategory();
                assertEquals("12", poi.getFloorIdentifier());
                assertEquals(70, poi.getPosition().getCartesianCoordinate().getX(), 1e-9);
            }
        }
        assertEquals("escalator", escalator.getCode());
        // The category name is a JSON object keyed by language code; its "TR" entry is read here.
        assertEquals("Yürüyen Merdiven", new org.json.JSONObject(escalator.getName()).getString("TR"));
        List<String> eventCategories = new ArrayList<>();
        for (ZaltarenEvent event : buildingInfo.getEvents()) {
            eventCategories.add(event.getCustomFields().get("category"));
        }
        assertTrue(eventCategories.contains("navigation") && eventCategories.contains("notification"));
        // The stand-in sends the areas' corners as lat/lng; the SDK turns them back into metres.
        Geofence area = buildingInfo.getGeofences().iterator().next();
        assertEquals("area", area.getCustomFields().get("category"));
        // The first area corner arrives as lat/lng and has to come back as (95,30) in metres,
        // within 1 mm.
        assertEquals(95, area.getPolygonPoints().get(0).getCartesianCoordinate().getX(), 1e-3);
        assertEquals(30, area.getPolygonPoints().get(0).getCartesianCoordinate().getY(), 1e-3);
        // Reaches into the internal BuildingData to check the parsed path graph: 20 nodes, and
        // edge 17 labelled as an elevator.
        PathParsers.PathGraph graph = (PathParsers.PathGraph) ((BuildingData) buildingInfo).routeGraph;
        assertEquals(20, graph.nodes.size());
        assertEquals(Arrays.asList("elevator"), graph.edges.get(17).labels);

        Answer<Bitmap> icon = new Answer<>();
        assertTrue(manager.fetchPoiCategoryIconNormal(escalator, icon));
        // Both icons decode to 32-pixel bitmaps, the normal one checked by width and the selected
        // one by height.
        assertEquals(32, icon.await().getWidth());
        Answer<Bitmap> selected = new Answer<>();
        assertTrue(manager.fetchPoiCategoryIconSelected(escalator, selected));
        assertEquals(32, selected.await().getHeight());

        Floor floor = buildingInfo.getFloors().iterator().next();
        Answer<Bitmap> map = new Answer<>();
        assertTrue(manager.fetchMapFromFloor(floor, map));
        // The first floor's map decodes to a bitmap 480 pixels wide.
        assertEquals(480, map.await().getWidth());
    }

    @Test
    public void aWrongSecretIsRefusedAndNothingIsAnswered() throws Exception {
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "guess"));
        Answer<Collection<Building>> buildings = new Answer<>();
        assertTrue(ZaltarenSdk.communicationManager().fetchBuildings(buildings));
        // The server refuses the wrong secret, so there is no value and the error message contains
        // "Unauthorized".
        assertNull(buildings.await());
        assertNotNull(buildings.error);
        assertTrue(buildings.error.getMessage(), buildings.error.getMessage().contains("Unauthorized"));
        // An empty identifier is refused locally and setApiKey returns false.
        assertFalse(ZaltarenSdk.configuration().setApiKey("", "k0nya-s3cret"));
    }
}
