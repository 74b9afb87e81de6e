package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.zaltaren.map.MapManager;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Poi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.connectivity.ConnectivityServer;
import stubs.sdkcloud.SdkCloudServer;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.BuildingInfoEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.NavigationPageEvent;
import tr.gov.dalrolix.konyasehirhastanesi.models.events.PoiEvent;

/** J11: the search page's tabs, the debounced search, a chosen result, the latest searches and cancel. */
@RunWith(RobolectricTestRunner.class)
public class SearchPageTest {
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(PoiEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(NavigationPageEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    @Test
    public void searchesChoosesAndRemembersAVenue() throws Exception {
        SdkCloudServer.start();
        ConnectivityServer.start();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ZaltarenSdk.init(activity.getApplication());
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        final String[] state = new String[1];
        MapManager.getInstance().loadBuilding(activity, "7169", new MapManager.MapCallback() {
            public void onReady() { state[0] = "ready"; }
            public void onFailed() { state[0] = "failed"; }
            public void onError(String error) { state[0] = error; }
        });
        long end = System.currentTimeMillis() + 20000;
        while (state[0] == null && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(10);
        }
        assertEquals("ready", state[0]);
        EventBus.getDefault().register(this);

        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, NavigationSearchFragment.newInstance(ELanguage.EN)).commitNow();
        EventBus.getDefault().post(new BuildingInfoEvent(MapManager.getInstance().getBuildingInfo()));
        idle(500);

        RecyclerView venues = activity.findViewById(R.id.recyclerview_venue);
        int named = 0;
        Poi wanted = null;
        for (Poi poi : MapManager.getInstance().getBuildingInfo().getIndoorPOIs()) {
            String name = poi.getCustomFields().get("EN");
            if ("search".equals(poi.getCategory().getCode()) && !name.toLowerCase().contains("service")) {
                named++;
                wanted = poi;
            }
        }
        assertEquals(named, venues.getAdapter().getItemCount());

        String name = wanted.getCustomFields().get("EN");
        ((EditText) activity.findViewById(R.id.editText_search)).setText(name.substring(0, name.length() - 1));
        idle(100);
        assertEquals(named, venues.getAdapter().getItemCount());
        idle(600);
        venues = activity.findViewById(R.id.recyclerview_venue);
        assertEquals(1, venues.getAdapter().getItemCount());
        venues.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        venues.layout(0, 0, 480, 800);
        tapRow(venues, 0);
        assertEquals(wanted, ((PoiEvent) events.get(0)).getPoi());

        // The latest tab (index 3) is refreshed when it is shown.
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(3);
        idle(500);
        RecyclerView latest = activity.findViewById(R.id.recyclerview_latest);
        assertNotNull(latest);
        assertEquals(1, latest.getAdapter().getItemCount());

        // Cancel clears the text first, then goes back to the map.
        View cancel = activity.findViewById(R.id.button_searchcancel);
        cancel.performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.editText_search)).getText().toString());
        cancel.performClick();
        assertEquals(NavigationPageEvent.NavigationPages.MAP, ((NavigationPageEvent) events.get(1)).getPage());
    }
}
