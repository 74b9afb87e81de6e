package app.zaltaren.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.directions.Route;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.connectivity.ConnectivityServer;
import stubs.sdkcloud.SdkCloudServer;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation.NavigationFragment;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.BuildingInfoEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PositionEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.RouteEvent;

/** Loading the stand-in's hospital for the navigation screens (J10), and a route from its main entrance stepped through on the bottom panel (J12). */
@RunWith(RobolectricTestRunner.class)
public class MapManagerTest {
    private AppCompatActivity activity;
    private final String[] result = new String[1];

    private final MapManager.MapCallback callback = new MapManager.MapCallback() {
        public void onReady() { result[0] = "ready"; }
        public void onFailed() { result[0] = "failed"; }
        public void onError(String error) { result[0] = error; }
    };

    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        ConnectivityServer.start();
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        ZaltarenSdk.init(activity.getApplication());
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
    }

    private void await(Object[] slot) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (slot[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no answer", slot[0]);
    }

    @Test
    public void loadsBuildingWithFloorsPoisIconsAndFloorImage() throws Exception {
        MapManager manager = MapManager.getInstance();
        manager.loadBuilding(activity, "7169", callback);
        await(result);
        assertEquals("ready", result[0]);
        List<Floor> floors = manager.getFloors();
        assertEquals(manager.getBuildingInfo().getFloors().size(), floors.size());
        for (int i = 1; i < floors.size(); i++) {
            assertTrue(floors.get(i - 1).getFloor() > floors.get(i).getFloor());
        }
        int pois = 0;
        for (PoiCategory category : manager.getCategories()) {
            pois += manager.getPoiSet(category).size();
            int size = (activity.getResources().getDisplayMetrics().widthPixels / 100) * 10;
            assertEquals(size, manager.getIcon(category, true).getWidth());
            assertNotNull(manager.getIcon(category, false));
        }
        assertEquals(manager.getBuildingInfo().getIndoorPOIs().size(), pois);
        final Object[] image = new Object[1];
        manager.loadFloorMap(new FloorMapLoader.FloorMapCallback() {
            public void onLoaded(app.map.model.FloorImage floorImage) { image[0] = floorImage.getBitmap(); }
            public void onError(String message) { image[0] = message; }
        }, floors.get(0).getFloor());
        await(image);
        assertTrue(image[0] instanceof android.graphics.Bitmap);

        // J12 without positioning: from the main entrance to a POI on another floor, per-floor lines and markers.
        Poi entrance = manager.getPoiSet(manager.findCategory("mainentrance")).iterator().next();
        Poi target = null;
        for (Poi poi : manager.getBuildingInfo().getIndoorPOIs()) {
            if (!poi.getFloorIdentifier().equals(entrance.getFloorIdentifier()) && "search".equals(poi.getCategory().getCode())) {
                target = poi;
            }
        }
        Map<String, Floor> byId = new HashMap<>();
        for (Floor floor : floors) {
            byId.put(floor.getIdentifier(), floor);
        }
        final Object[] route = new Object[3];
        new RouteLoader().loadRouteFromPoint(activity, byId, entrance.getPosition(), target, false, new RouteLoader.RouteCallback() {
            public void onFailed() { route[0] = "failed"; }
            public void onRouteReady(Point origin, Map<String, List<PolylineOptions>> polylines, Map<String, List<MarkerOptions>> markers, Route r) {
                route[1] = polylines;
                route[2] = markers;
                route[0] = r;
            }
            public void onError(String error) { route[0] = error; }
        }, ELanguage.EN);
        await(route);
        assertTrue(String.valueOf(route[0]), route[0] instanceof Route);
        Map<String, List<MarkerOptions>> markers = (Map<String, List<MarkerOptions>>) route[2];
        assertTrue(((Map<?, ?>) route[1]).containsKey(entrance.getFloorIdentifier()));
        List<MarkerOptions> last = markers.get(target.getFloorIdentifier());
        assertEquals(target.getCustomFields().get("EN"), last.get(last.size() - 1).getTitle());

        // The bottom panel: the floor selector, then the route's steps with previous and next.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NavigationFragment()).commitNow();
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new BuildingInfoEvent(manager.getBuildingInfo()));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Button floorButton = activity.findViewById(R.id.button_floor);
        assertTrue(floorButton.getText() + "", floorButton.getText().toString().endsWith(" : " + manager.getBuildingIndex()));
        Route r = (Route) route[0];
        EventBus.getDefault().post(new RouteEvent(r, null, ELanguage.EN));
        View previous = activity.findViewById(R.id.nav_dis_button), next = activity.findViewById(R.id.nav_button);
        assertFalse(previous.isEnabled());
        previous.performClick();
        assertEquals(1, positions.size());
        next.performClick();
        assertEquals(r.getIndications().get(1).getStepIdxOrigin(), (int) positions.get(1).getSpeechMode());
        assertTrue(previous.isEnabled());
        previous.performClick();
        assertEquals(r.getIndications().get(0).getStepIdxOrigin(), (int) positions.get(2).getSpeechMode());
        assertNotNull(((TextView) activity.findViewById(R.id.room_view)).getText());
        EventBus.getDefault().unregister(this);
    }

    private final List<PositionEvent> positions = new java.util.ArrayList<>();

    @Subscribe
    public void onEvent(PositionEvent event) {
        positions.add(event);
    }

    @Test
    public void unknownBuildingIsNotFound() throws Exception {
        MapManager.getInstance().loadBuilding(activity, "no-such-building", callback);
        await(result);
        assertEquals("Building not found", result[0]);
        assertFalse(MapManager.getInstance().getFloors().size() > 0);
    }
}
