/*
 * Robolectric tests that start NavigationActivity with an Intent carrying a building identifier,
 * an optional POI identifier, coordinates and a language index, then advance the main looper in
 * small steps until dialogs, map layers and lists have settled. Helpers read private fields of the
 * activity and its map fragment by reflection to count ground overlays, markers and polylines, and
 * tap list rows by dispatching synthetic touches. Route events posted on the default EventBus are
 * collected for the kiosk test. setUp must run before each test to start the local servers,
 * configure the SDK key and register the subscriber. tearDown destroys the controller that open
 * assigned last.
 */
package tr.gov.dalrolix.konyasehirhastanesi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.map.model.FloorImage;
import app.map.model.PlaceInfo;
import app.zaltaren.map.BuildingInfoFetcher;
import app.zaltaren.map.FloorMapLoader;
import app.zaltaren.map.MapManager;
import app.zaltaren.map.RouteLoader;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.tabs.TabLayout;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.model.I18nString;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.utils.Handler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.connectivity.ConnectivityServer;
import stubs.sdkcloud.SdkCloudServer;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation.AmenitySearchFragment;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.RouteEvent;

/**
 * Indoor navigation as MainActivity opens it (the hospital card, a kiosk result), against the SDK cloud and
 * connectivity stand-ins, without positioning (no location permission): loading, search, routes.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
    /**
     * Assigned by open and replaced on every call, so a test that opens twice must destroy the
     * first controller itself; tearDown only destroys the latest one.
     */
    private ActivityController<NavigationActivity> controller;
    /**
     * Filled by onEvent in posting order, so the last element is the most recent route drawn;
     * JUnit builds a new test instance per test, so the list starts empty each time.
     */
    private final List<Route> routes = new ArrayList<>();

    /**
     * EventBus calls this on the posting thread by default; cleared events are skipped, so routes
     * holds only routes that were actually set.
     */
    @Subscribe
    public void onEvent(RouteEvent event) {
        if (!event.isCleared()) {
            routes.add(event.getRoute());
        }
    }

    /**
     * The servers start before the key is set, and registration comes last; the assertion fails
     * the test early if the SDK rejects the key.
     */
    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        ConnectivityServer.start();
        // the credentials the splash page's login hands to the SDK
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        EventBus.getDefault().register(this);
    }

    /**
     * Unregistering first keeps route events posted during destruction out of the list.
     */
    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.destroy();
    }

    /**
     * Each tenth advances the paused main looper by 100 ms of virtual time, running what falls
     * due, then sleeps 20 ms of real time so background work can post its results back; settle(20)
     * covers 2 s of looper time and about 0.4 s of wall time.
     */
    private static void settle(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** As MainActivity.openNavigation starts it; waits for the first dialog or the finish. */
    private NavigationActivity open(String building, String poi) throws Exception {
        // The language index is the enum ordinal, so EN selects the "EN" custom fields the
        // assertions read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class)
                .putExtra("buildingIdentifier", building).putExtra("poiIdentifier", poi)
                .putExtra("buildingLat", 37.9457).putExtra("buildingLon", 32.4996)
                .putExtra("languageIndex", ELanguage.EN.ordinal());
        // setup() runs the activity through create, start, post-create, resume and visible before
        // the wait begins.
        controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        // Polls one tenth at a time for at most 200 tenths (20 s of looper time), stopping early
        // once any dialog exists or the activity is finishing.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null && !controller.get().isFinishing(); i++) {
            settle(1);
        }
        // Another half second lets work queued after the dialog or finish call complete.
        settle(5);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the exact runtime class, not inherited
        // ones; a missing name throws NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong type only shows up as a ClassCastException where the
        // caller uses the result.
        return (T) field.get(owner);
    }

    /** What the Maps stand-in holds: "markers", "polylines" or "groundOverlays". */
    private static <T> List<T> onMap(NavigationActivity activity, String kind) throws Exception {
        // Walks activity to its map fragment, to that fragment's map object, then to the named
        // list field on it.
        return field(field(field(activity, "mapFragment"), "googleMap"), kind);
    }

    private static String text(NavigationActivity activity, int id) {
        // Works for buttons too, since Button extends TextView; button_floor is read this way.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only rows currently attached to the list are searched, so the wanted row must be laid out on
     * screen.
     */
    private static void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.textview_name);
            if (text.equals(name.getText().toString())) {
                // getLeft and getTop are relative to the list, so the centre is in the list's own
                // coordinates; a row at left 0, width 400, top 120, height 80 is touched at (200,
                // 160).
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // The up event follows 50 ms after the down, well under the platform long-press
                // timeout, so the list treats the pair as a tap.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Counts the "name_label" POIs whose floor identifier equals this floor's; the tests use it as
     * the expected marker count on a floor with no selection.
     */
    private static int labelsOn(Floor floor) {
        int labels = 0;
        for (Poi poi : MapManager.getInstance().getPoiSet(MapManager.getInstance().findCategory("name_label"))) {
            labels += poi.getFloorIdentifier().equals(floor.getIdentifier()) ? 1 : 0;
        }
        return labels;
    }

    @Test
    public void theHospitalCardOpensTheBuildingWithItsInfoDialogFloorOverlayLabelsAndFloorSelector() throws Exception {
        // A fresh PlaceInfo's category id serves as the building identifier here, as in the other
        // tests.
        NavigationActivity activity = open(new PlaceInfo().getCategoryId(), null);
        MapManager manager = MapManager.getInstance();
        BuildingInfo info = manager.getBuildingInfo();
        // The dialog that open waited for is the indoor info dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_text_indoor_info), ((TextView) dialog.findViewById(R.id.text_view_description)).getText().toString());
        assertEquals(info.getBuilding().getCustomFields().get("EN"), text(activity, R.id.textViewFragmentHeader));
        assertTrue(((Fragment) field(activity, "searchFragment")).isHidden());

        // floors highest first, every POI indexed by its category, each category's icons (the normal one 10 % wide)
        List<Floor> floors = manager.getFloors();
        assertEquals(info.getFloors().size(), floors.size());
        // Only the first and last floors are compared, which checks descending order end to end.
        assertTrue(floors.get(0).getFloor() > floors.get(floors.size() - 1).getFloor());
        int pois = 0;
        for (PoiCategory category : manager.getCategories()) {
            pois += manager.getPoiSet(category).size();
            // Integer division truncates before multiplying: a width of 1080 gives 1080 / 100 * 10
            // = 100, and 1085 gives 100 as well.
            assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 100 * 10, manager.getIcon(category, true).getWidth());
            assertTrue(manager.getIcon(category, false) != null);
        }
        // The per-category set sizes must sum to the building's POI count.
        assertEquals(info.getIndoorPOIs().size(), pois);

        // the default floor's image over the building's bounds, with its name labels
        List<GroundOverlay> overlays = onMap(activity, "groundOverlays");
        assertEquals(1, overlays.size());
        GroundOverlay first = overlays.get(0);
        // Only the north-east latitude is compared, within 1e-9.
        assertEquals(info.getBuilding().getBounds().getNorthEast().getLatitude(), first.getBounds().northeast.latitude, 1e-9);
        // The default floor is a floor number, so it is looked up by number, not identifier.
        Floor shown = manager.getFloorByNumber(manager.getDefaultFloor());
        // Every marker on the map must be a name label of the shown floor.
        assertEquals(labelsOn(shown), onMap(activity, "markers").size());
        String floor = activity.getString(R.string.floor) + " : ";
        assertEquals(floor + shown.getFloor(), text(activity, R.id.button_floor));

        // the floor selector: the list of floors, a tap loads that floor
        activity.findViewById(R.id.button_floor).performClick();
        settle(3);
        RecyclerView list = activity.findViewById(R.id.recycler_view_floors);
        assertEquals(floors.size(), list.getAdapter().getItemCount());
        Floor top = floors.get(0);
        // Row 0 is taken as the highest floor because the adapter holds one row per floor in the
        // manager's order.
        list.getChildAt(0).performClick();
        settle(20);
        assertEquals(1, overlays.size());
        // Still one overlay, but a new object: the old floor image was replaced rather than kept.
        assertTrue(overlays.get(0) != first);
        assertEquals(floor + top.getFloor(), text(activity, R.id.button_floor));
        assertEquals(labelsOn(top), onMap(activity, "markers").size());
        // Ensures the matching marker count actually changed with the floor.
        assertTrue(labelsOn(top) != labelsOn(shown));
    }

    @Test
    public void anUnknownBuildingFinishesAndNoConnectionShowsTheNoInternetDialogThenFinishes() throws Exception {
        // An unknown building finishes the activity without showing any dialog.
        NavigationActivity activity = open("no-such-building", null);
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // Destroyed here because the next open replaces controller and tearDown would only destroy
        // the new one.
        controller.destroy();

        // With no active network, the reopened activity shows the no-internet dialog instead of
        // loading.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = open(new PlaceInfo().getCategoryId(), null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_header_no_internet_connection), ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
        // The activity stays open until the dialog's positive button is pressed.
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.button_positive).performClick();
        assertTrue(activity.isFinishing());
    }

    /** What a map loader hands back to its callback. */
    private static class Got implements FloorMapLoader.FloorMapCallback, BuildingInfoFetcher.BuildingInfoCallback, RouteLoader.RouteCallback {
        /**
         * Callbacks append in arrival order, so an empty list proves nothing was delivered.
         */
        final List<Object> results = new ArrayList<>();
        Map<String, List<PolylineOptions>> lines;
        Map<String, List<MarkerOptions>> markers;

        @Override public void onError(String message) { results.add(message); }
        @Override public void onFailed() { results.add("failed"); }
        /**
         * Records the image as the colour of pixel (240, 160); getPixel throws if the bitmap is
         * smaller than 241 by 161.
         */
        @Override public void onLoaded(FloorImage image) { results.add(image.getBitmap().getPixel(240, 160)); }
        @Override public void onLoaded(BuildingInfo info) { results.add(info.getBuilding().getIdentifier()); }
        /**
         * The two maps stay null until this callback runs.
         */
        @Override public void onRouteReady(Point origin, Map<String, List<PolylineOptions>> lines, Map<String, List<MarkerOptions>> markers, Route route) {
            results.add(route);
            this.lines = lines;
            this.markers = markers;
        }
    }

    /** The floor map and building info loaders: a cancelled request's late answer never reaches the next one. */
    @Test
    public void aCancelledLoadNeverAnswersTheLoadThatFollowsIt() throws Exception {
        NavigationActivity activity = open(new PlaceInfo().getCategoryId(), null);
        MapManager manager = MapManager.getInstance();
        // Index 2 is third from the top, so the building needs at least three floors.
        Floor top = manager.getFloors().get(0), bottom = manager.getFloors().get(2);
        FloorMapLoader maps = new FloorMapLoader();
        Got cancelled = new Got(), next = new Got();
        // Load, cancel, then load again on the same loader, so both answers race toward one
        // instance.
        maps.load(top, cancelled);
        maps.cancel();
        maps.load(bottom, next);
        settle(10);
        assertTrue(cancelled.results.isEmpty());
        // the ground floor's placeholder colour
        assertEquals(Arrays.asList(0xFFECECEC), next.results);

        BuildingInfoFetcher infos = new BuildingInfoFetcher();
        cancelled = new Got();
        next = new Got();
        // The cancelled request names an unknown building, which would otherwise answer with an
        // error or failure.
        infos.fetchBuildingInfo(activity, new Building.Builder().identifier("no-such-building").build(), cancelled);
        infos.cancel();
        infos.fetchBuildingInfo(activity, manager.getBuildingInfo().getBuilding(), next);
        settle(20);
        assertTrue(cancelled.results.isEmpty());
        // Only the loaded building's identifier arrives: no error from the cancelled request and
        // no duplicate.
        assertEquals(Arrays.asList("7169"), next.results);
    }

    /** RouteLoader with the SDK's directions answered by hand: a route that comes back to a floor keeps each visit there, and a cancelled route is never drawn for the next one. */
    @Test
    public void aRouteBackToAFloorKeepsEachVisitAndACancelledRouteIsNotDrawnForTheNext() throws Exception {
        NavigationActivity activity = open(new PlaceInfo().getCategoryId(), null);
        MapManager manager = MapManager.getInstance();
        // RouteLoader takes floors keyed by identifier.
        Map<String, Floor> floors = new HashMap<>();
        for (Floor floor : manager.getFloors()) {
            floors.put(floor.getIdentifier(), floor);
        }
        Point entrance = manager.findPoi("101").getPosition(), up = manager.findPoi("204").getPosition();
        Poi toilets = manager.findPoi("106"), cafeteria = manager.findPoi("107");
        // Handlers are kept in request order, so index 0 belongs to the cancelled request.
        List<Handler<Route>> asked = new ArrayList<>();
        java.lang.reflect.Field field = ZaltarenSdkInternal.class.getDeclaredField("directionsManager");
        field.setAccessible(true);
        Object directions = field.get(null);
        // The static directions manager is replaced by a lambda that records each handler and
        // never answers, so the test decides when and in what order routes arrive.
        field.set(null, (DirectionsManager) (request, handler) -> asked.add(handler));
        try {
            RouteLoader loader = new RouteLoader();
            Got cancelled = new Got(), next = new Got();
            loader.loadRouteFromPoint(activity, floors, entrance, cafeteria, false, cancelled, ELanguage.EN);
            loader.cancel();
            loader.loadRouteFromPoint(activity, floors, entrance, toilets, false, next, ELanguage.EN);
            settle(10);
            // Cancelling does not withdraw the first request; both reached the directions manager.
            assertEquals(2, asked.size());
            // ground floor, up to the first, back down to the toilets
            Route route = new Route.Builder().steps(Arrays.asList(new RouteStep(0, entrance, up, 100),
                    new RouteStep(1, up, toilets.getPosition(), 100))).build();
            // Answering the cancelled request first must reach neither callback, not even the
            // current one.
            asked.get(0).onSuccess(new Route.Builder().steps(Arrays.asList(new RouteStep(0, entrance, cafeteria.getPosition(), 30))).build());
            assertTrue(cancelled.results.isEmpty() && next.results.isEmpty());
            // No settle is needed: the ready callback runs on the thread that delivers the answer.
            asked.get(1).onSuccess(route);
            assertEquals(Arrays.asList(route), next.results);
            // Two lines under "11" show the departure and the return on that floor kept apart
            // rather than joined across the visit to "12".
            assertEquals(2, next.lines.get("11").size());
            assertEquals(1, next.lines.get("12").size());
            // start and floor change, then the way back in and the destination
            assertEquals(4, next.markers.get("11").size());
        } finally {
            // Restored in finally so later tests get the real directions manager even if an
            // assertion fails.
            field.set(null, directions);
        }
    }

    @Test
    public void searchFromTheMapShowsAVenueAndACategoryOnTheNearestFloorAndRemembersThem() throws Exception {
        NavigationActivity activity = open(new PlaceInfo().getCategoryId(), null);
        MapManager manager = MapManager.getInstance();
        Fragment search = field(activity, "searchFragment");
        activity.findViewById(R.id.imageButton_search).performClick();
        settle(3);
        assertFalse(search.isHidden());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());

        // venues: the "search" POIs that are not services; the text is searched 500 ms after the last change
        RecyclerView venues = activity.findViewById(R.id.recyclerview_venue);
        // Venues are "search" POIs whose EN name lacks "service" in any case; the others in that
        // category count as services; wanted keeps the last venue starting with "Paed".
        int named = 0, services = 0;
        Poi wanted = null;
        for (Poi poi : manager.getBuildingInfo().getIndoorPOIs()) {
            String name = poi.getCustomFields().get("EN");
            if ("search".equals(poi.getCategory().getCode()) && !name.toLowerCase().contains("service")) {
                named++;
                wanted = name.startsWith("Paed") ? poi : wanted;
            } else if ("search".equals(poi.getCategory().getCode())) {
                services++;
            }
        }
        assertEquals(named, venues.getAdapter().getItemCount());
        ((EditText) activity.findViewById(R.id.editText_search)).setText("paed");
        settle(3);
        // After 300 ms the 500 ms wait has not passed, so the list is still unfiltered.
        assertEquals(named, venues.getAdapter().getItemCount());
        settle(3);
        // Looked up again so the count is read from the list attached after filtering.
        venues = activity.findViewById(R.id.recyclerview_venue);
        assertEquals(1, venues.getAdapter().getItemCount());
        tapRow(venues, "Paediatrics");
        settle(20);

        // the map page: the POI's floor with its marker, its name and the two route buttons below
        assertTrue(search.isHidden());
        List<Marker> markers = onMap(activity, "markers");
        assertEquals(1, markers.size());
        // The single marker is the tapped POI, titled by its identifier.
        assertEquals(wanted.getIdentifier(), markers.get(0).getTitle());
        Floor floor = manager.getFloorById(wanted.getFloorIdentifier());
        assertEquals(activity.getString(R.string.floor) + " : " + floor.getFloor(), text(activity, R.id.button_floor));
        assertEquals("Paediatrics", text(activity, R.id.room_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_dis_button).getVisibility());

        // inpatient services (tab 1): the "search" POIs named as services; one shows on the map, on the same floor
        activity.findViewById(R.id.imageButton_search).performClick();
        settle(3);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        settle(10);
        // Several tabs use the same list id, so the list is read from the inpatient fragment's own
        // view, not through activity.findViewById, which returns the first match.
        RecyclerView inpatient = ((Fragment) field(search, "inpatientFragment")).requireView().findViewById(R.id.recyclerview_venue);
        assertEquals(services, inpatient.getAdapter().getItemCount());
        tapRow(inpatient, "Obstetrics service");
        settle(20);
        assertEquals("306", markers.get(0).getTitle());
        assertEquals("Obstetrics service", text(activity, R.id.room_view));

        // amenities: a category's markers on the floor nearest to the shown one that holds one
        activity.findViewById(R.id.imageButton_search).performClick();
        settle(3);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(2);
        settle(10);
        tapRow(activity.findViewById(R.id.recyclerview_amenity), "Toilets");
        settle(20);
        Floor nearest = null;
        List<String> expected = new ArrayList<>();
        for (Poi poi : manager.getPoiSet(manager.findCategory("wc"))) {
            Floor at = manager.getFloorById(poi.getFloorIdentifier());
            // The strict comparison keeps the first floor found in set order on a tie; with floor
            // 2 shown and toilets on floors 0 and 3, floor 3 wins with a distance of 1.
            if (nearest == null || Math.abs(at.getFloor() - floor.getFloor()) < Math.abs(nearest.getFloor() - floor.getFloor())) {
                nearest = at;
            }
        }
        for (Poi poi : manager.getPoiSet(manager.findCategory("wc"))) {
            if (poi.getFloorIdentifier().equals(nearest.getIdentifier())) {
                expected.add(poi.getIdentifier());
            }
        }
        // Markers without a title are ignored, and the comparison is by list, so titled markers
        // must follow the category set's order.
        List<String> titled = new ArrayList<>();
        for (Marker marker : markers) {
            if (marker.getTitle() != null) {
                titled.add(marker.getTitle());
            }
        }
        assertEquals(expected, titled);
        assertEquals(activity.getString(R.string.floor) + " : " + nearest.getFloor(), text(activity, R.id.button_floor));
        assertEquals(activity.getString(R.string.info_text_poi_category), text(activity, R.id.room_view));

        // the latest searches tab (index 3) lists all three; cancel clears the text, then goes back to the map
        activity.findViewById(R.id.imageButton_search).performClick();
        settle(3);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(3);
        settle(10);
        // One entry each for the venue, the service and the category chosen above.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recyclerview_latest)).getAdapter().getItemCount());
        EditText text = activity.findViewById(R.id.editText_search);
        text.setText("x");
        // With text present, cancel only empties the field and the search page stays open; a
        // second press with empty text hides it.
        activity.findViewById(R.id.button_searchcancel).performClick();
        assertEquals("", text.getText().toString());
        assertFalse(search.isHidden());
        activity.findViewById(R.id.button_searchcancel).performClick();
        settle(3);
        assertTrue(search.isHidden());

        // a category named in Turkish only sorts after those named in English
        List<PoiCategory> categories = new ArrayList<>(manager.getCategories());
        // The name's "eng" entry holds JSON with only a "TR" key, so the category has no English
        // name.
        PoiCategory turkish = new PoiCategory.Builder().identifier("99").code("wc")
                .name(new I18nString.Builder().put("eng", "{\"TR\":\"Tuvalet\"}").build()).build();
        // Inserted first, so setCategories must move it to the end.
        categories.add(0, turkish);
        AmenitySearchFragment amenities = field(search, "amenityFragment");
        amenities.setCategories(categories);
        List<PoiCategory> sorted = field(amenities, "visibleCategories");
        assertEquals(turkish, sorted.get(sorted.size() - 1));
    }

    @Test
    public void aKioskResultRoutesFromTheMainEntranceStepByStepAndTheAccessibleRouteAvoidsTheEscalator() throws Exception {
        Poi target;
        // "204" is passed as the kiosk result's POI, so a route is requested at start.
        NavigationActivity activity = open(new PlaceInfo().getCategoryId(), "204");
        settle(20);
        target = MapManager.getInstance().findPoi("204");
        assertEquals(1, routes.size());
        Route route = routes.get(0);
        // A non-accessible route lists the escalator among its restrictions.
        assertFalse(route.getRequest().isAccessible());
        assertTrue(route.getRestrictions().contains("escalator"));
        // The first main-entrance POI in set order; the route must start on its floor.
        Poi entrance = MapManager.getInstance().getPoiSet(MapManager.getInstance().findCategory("mainentrance")).iterator().next();
        assertEquals(entrance.getFloorIdentifier(), route.getPoints().get(0).getFloorIdentifier());
        assertEquals(1, onMap(activity, "polylines").size());

        // the steps: previous is off at the first one; each shown step is spoken
        View previous = activity.findViewById(R.id.nav_dis_button), next = activity.findViewById(R.id.nav_button);
        assertFalse(previous.isEnabled());
        // At step 0 this press changes nothing; the first shown text is read right after it.
        previous.performClick();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        List<String> shown = new ArrayList<>();
        shown.add(text(activity, R.id.room_view));
        // Pressing next one time fewer than the step count gives one shown text per indication.
        for (int i = 1; i < route.getIndications().size(); i++) {
            next.performClick();
            settle(8);
            shown.add(text(activity, R.id.room_view));
        }
        assertFalse(next.isEnabled());
        List<String> spoken = new ArrayList<>();
        for (int i = 0; i < shown.size(); i++) {
            // short steps on one level are shown, not spoken
            Indication step = route.getIndications().get(i);
            // A step is spoken when longer than 5 or when it leads to another level; a 3-long step
            // with no level change is shown only, while a 3-long step with a level change is
            // spoken.
            if (step.getDistance() > 5 || step.getDistanceToNextLevel() != 0) {
                spoken.add(shown.get(i));
            }
        }
        // Compared in order, so no step was spoken twice or out of turn.
        assertEquals(spoken, speech.getSpokenTextList());
        // the last step is on the POI's floor, its line and the destination marker named as the POI
        Floor floor = MapManager.getInstance().getFloorById(target.getFloorIdentifier());
        assertEquals(activity.getString(R.string.floor) + " : " + floor.getFloor(), text(activity, R.id.button_floor));
        assertEquals(1, onMap(activity, "polylines").size());
        // the floor list highlights that floor alone
        RecyclerView floorRows = activity.findViewById(R.id.recycler_view_floors);
        for (int i = 0; i < floorRows.getChildCount(); i++) {
            boolean selected = i == MapManager.getInstance().indexOfFloor(floor);
            // Row i is matched to floor index i; the selected row's text is opaque white and each
            // other row uses colorprimarydark.
            assertEquals(selected ? 0xFFFFFFFF : activity.getColor(R.color.colorprimarydark), ((TextView) floorRows.getChildAt(i)).getCurrentTextColor());
        }
        List<Marker> markers = onMap(activity, "markers");
        assertTrue(markers.stream().anyMatch(m -> target.getCustomFields().get("EN").equals(m.getTitle())));
        previous.performClick();
        settle(8);
        // Going back from the last step shows the second-to-last text again.
        assertEquals(shown.get(shown.size() - 2), text(activity, R.id.room_view));

        // cancel, then the same POI from the search page, then by the accessible button
        activity.findViewById(R.id.imageButton_cancel).performClick();
        settle(10);
        // Cancelling removes the route line.
        assertEquals(0, onMap(activity, "polylines").size());
        activity.findViewById(R.id.imageButton_search).performClick();
        settle(3);
        // Tapped by its EN name, so the target must appear among the venues.
        tapRow(activity.findViewById(R.id.recyclerview_venue), target.getCustomFields().get("EN"));
        settle(20);
        // without a connection no route: the no-internet dialog
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved so it can be restored after the dialog.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.nav_button).performClick();
        settle(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_header_no_internet_connection), ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
        dialog.findViewById(R.id.button_positive).performClick();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.nav_dis_button).performClick();
        settle(20);
        // The latest route event is the accessible one.
        Route accessible = routes.get(routes.size() - 1);
        assertTrue(accessible.getRequest().isAccessible());
        assertTrue(accessible.getRestrictions().isEmpty());

        // the route line's pattern moves one step each half second
        List<Polyline> lines = onMap(activity, "polylines");
        // The tag is read as an int; the assertion below expects it to be in 1 to 3.
        int tag = (int) lines.get(0).getTag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms the tag advances cyclically: 1 becomes 2, 2 becomes 3, and 3 wraps to 1.
        assertEquals(tag % 3 + 1, lines.get(0).getTag());
    }
}
