package tr.gov.dalrolix.konyasehirhastanesi.fragments.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.map.callback.CompletionCallback;
import app.map.callback.ProgressCallback;
import app.map.model.CircleItem;
import app.map.model.NavigationStep;
import app.map.model.PlaceInfo;
import app.map.model.PlaceLabel;
import app.map.util.MapUtils;
import lib.app.common.base.data.storage.LocalStorage;
import stubs.locationbox.LocationBoxServer;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.MainPageEvent;

/** The hospital and pharmacy pages against the LocationBox stand-in, each hosted in an activity. */
@RunWith(RobolectricTestRunner.class)
public class PharmacyPagesTest {
    private final List<MainPageEvent> events = new ArrayList<>();
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;

    @Subscribe
    public void onEvent(MainPageEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        LocationBoxServer.start();
        LocalStorage.put("lbKey", LocationBoxServer.key());
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.pause().stop().destroy();
    }

    private Fragment show(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** Runs the main looper until the condition holds (tasks answer from worker threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(20);
        }
    }

    /** Grants the location permission, then hands the page's pending request a fix. */
    private static void locate(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    private static void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.textview_name));
        }
        return names;
    }

    @Test
    public void pharmaciesNearMeInListAndMapAndOnDutyOnly() throws Exception {
        Fragment page = show(PharmacyFragment.newInRangeInstance());
        locate(37.9457, 32.4996);
        RecyclerView list = page.requireView().findViewById(R.id.recyclerview_pharmacy);
        await(() -> list.getChildCount() == 3);
        assertEquals(List.of("ŞİFA ECZANESİ", "HAYAT ECZANESİ", "YENİ ECZANE"), rows(list));
        assertEquals("473 m", text(list.getChildAt(0), R.id.textview_distance));

        // the map tab: one marker row per pharmacy and one info card each
        ViewPager cards = page.requireView().findViewById(R.id.viewPager_pharmacydetail);
        assertEquals(3, cards.getAdapter().getCount());

        // a row, or the detail button of a map card, opens that pharmacy's detail
        tapRow(list, 1);
        assertEquals(MainPageEvent.MainPages.PHARMACYDETAIL, events.get(0).getPage());
        assertEquals("HAYAT ECZANESİ", ((NavigationStep) events.get(0).getArgs()[0]).getId());
        cards.getChildAt(0).findViewById(R.id.button_detail).performClick();
        NavigationStep first = (NavigationStep) events.get(1).getArgs()[0];
        assertEquals("ŞİFA ECZANESİ", first.getId());
        boolean[] back = {false};
        Fragment detail = show(FacilityDetailFragment.ofPharmacy(first, () -> back[0] = true));
        assertEquals("473 m", text(detail.requireView(), R.id.textview_distance));
        detail.requireView().findViewById(R.id.imageButton_back).performClick();
        assertTrue(back[0]);
        // back: the page shows its last result again, and the switch asks for those on duty only
        Fragment again = show(page);
        RecyclerView shown = again.requireView().findViewById(R.id.recyclerview_pharmacy);
        await(() -> shown.getChildCount() == 3);
        again.requireView().findViewById(R.id.switch_onduty).performClick();
        locate(37.9457, 32.4996);
        await(() -> shown.getChildCount() == 1);
        assertEquals(List.of("ŞİFA ECZANESİ"), rows(shown));
    }

    @Test
    public void cityThenDistrictThenThatDistrictsPharmacies() throws Exception {
        List<Object[]> picked = new ArrayList<>();
        ProgressCallback callback = new ProgressCallback() {
            @Override
            public void onProgress(Object... values) {
                picked.add(values);
            }

            @Override
            public void onFinished() {
            }
        };
        Fragment cities = show(CityListFragment.newInstance(callback));
        RecyclerView cityList = cities.requireView().findViewById(R.id.recyclerview_city);
        await(() -> cityList.getChildCount() == 3);
        tapRow(cityList, 0);
        CircleItem konya = (CircleItem) picked.get(0)[0];
        assertEquals("KONYA", konya.getName());

        Fragment districts = show(DistrictListFragment.newInstance(konya, true, callback));
        RecyclerView districtList = districts.requireView().findViewById(R.id.recyclerview_district);
        await(() -> districtList.getChildCount() == 3);
        tapRow(districtList, 1);
        PlaceLabel meram = (PlaceLabel) picked.get(1)[1];
        assertEquals("MERAM", meram.getSubtitle());

        // the search sends the city's id with the district's
        Fragment page = show(PharmacyFragment.newSearchInstance(konya, meram));
        RecyclerView list = page.requireView().findViewById(R.id.recyclerview_pharmacy);
        await(() -> list.getChildCount() == 2);
        assertEquals(List.of("MERAM ECZANESİ", "ÇAMLIBEL ECZANESİ"), rows(list));
    }

    @Test
    public void serverErrorCodeShowsItsDialogAndNoPharmacyShowsTheEmptyView() throws Exception {
        LocalStorage.put("lbKey", "not-the-key");
        show(PharmacyFragment.newInRangeInstance());
        locate(37.9457, 32.4996);
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.text_view_title);
        // the stand-in refuses the key with code 1003, whose entry in the app's table names the dialog
        assertEquals(activity.getString(MapUtils.getLayer(1003).getTitleRes()), title.getText().toString());

        LocalStorage.put("lbKey", LocationBoxServer.key());
        Fragment page = show(PharmacyFragment.newInRangeInstance());
        locate(0, 0);
        View empty = page.requireView().findViewById(R.id.linearLayout_no_pharmacy);
        await(() -> empty.getVisibility() == View.VISIBLE);
    }

    private static PlaceInfo hospital() {
        PlaceInfo info = new PlaceInfo();
        info.setTitle("Konya Şehir Hastanesi");
        info.setPhone("+90 332 555 00 00");
        info.setLatitude(37.9457);
        info.setLongitude(32.4996);
        return info;
    }

    @Test
    public void hospitalDetailDistanceCallDirectionsAndIndoorNavigation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean[] back = {false};
        Fragment page = show(FacilityDetailFragment.ofHospital(hospital(), () -> back[0] = true));
        locate(37.8720, 32.4920);
        View root = page.requireView();
        await(() -> text(root, R.id.textview_time).endsWith(activity.getString(R.string.info_text_minute)));
        assertEquals("10.7 km", text(root, R.id.textview_distance));
        assertEquals("17 " + activity.getString(R.string.info_text_minute), text(root, R.id.textview_time));

        root.findViewById(R.id.button_call).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+90 332 555 00 00", call.getData().toString());
        root.findViewById(R.id.button_navigation_outher).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        assertEquals("google.navigation:q=37.9457,32.4996", shadowOf(activity).getNextStartedActivity().getData().toString());

        root.findViewById(R.id.button_navigation_indoor).performClick();
        assertEquals(MainPageEvent.MainPages.NAVIGATION, events.get(0).getPage());
        assertEquals(hospital().getCategoryId(), events.get(0).getArgs()[0]);
        root.findViewById(R.id.imageButton_back).performClick();
        assertTrue(back[0]);
    }

    @Test
    public void withoutLocationPermissionTheHospitalDetailShowsNoDistance() throws Exception {
        Fragment page = show(FacilityDetailFragment.ofHospital(hospital(), () -> { }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, page.requireView().findViewById(R.id.textview_distance).getVisibility());
        assertEquals(View.GONE, page.requireView().findViewById(R.id.textview_time).getVisibility());
    }
}
