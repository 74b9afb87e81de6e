/*
 * Launches MainActivity under Robolectric against the servers started in setUp. It checks login,
 * language choice, kiosk scanning, the hospital detail and the pharmacy pages through the views
 * and dialogs they show. Every wait goes through waitFor, which moves the main looper's clock and
 * real time together so server answers can land, and which re-reports the static position every
 * 250 ms once locate has set it. open, rows and touch reach pages by tapping cards and list rows.
 * page idles first, so that fragment changes posted by a click are committed before it looks.
 */
package tr.gov.dalrolix.konyasehirhastanesi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.map.model.PlaceInfo;
import app.map.util.MapUtils;

import com.google.zxing.integration.android.IntentIntegrator;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.connectivity.ConnectivityServer;
import stubs.locationbox.LocationBoxServer;
import stubs.medrics.MedricsServer;
import stubs.sdkcloud.SdkCloudServer;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.CityListFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.DistrictListFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.LanguageSplashFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.UsefulInformationFragment;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

/** The app as the launcher starts it, against the stand-in servers. All in one sandbox: native-lib loads once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test: it starts the four servers, grants fine (not coarse) location
     * permission and turns the network provider on.
     */
    @Before
    public void setUp() throws Exception {
        // position is static, so it is cleared here; otherwise the previous test's place would
        // keep being reported in this one.
        position = null;
        MedricsServer.start();
        SdkCloudServer.start();
        ConnectivityServer.start();
        LocationBoxServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // location on, as on most phones: both providers
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Where the device is, once a test puts it somewhere: its enabled location providers report it while the test waits. */
    private static double[] position;

    /** Lets the app's clock run with the test's while the servers answer. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 steps of 25 ms, about ten seconds on both clocks. The condition is checked
        // before each step and once more in the final assertion, which fails with "timed out".
        // With a position set, fixes go out at i = 0, 10, 20 and so on, every 250 ms.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            if (position != null && i % 10 == 0) {
                report();
            }
            // Robolectric's main looper only advances when told to, and the sleep gives the
            // servers' own threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Opens the activity as the launcher does and returns once login has either stored the
     * hospital or shown a dialog, so tests that expect an error also get past this wait.
     */
    static MainActivity launch() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        waitFor(() -> Hawk.get("hospital", null) != null || ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    private static Fragment page(MainActivity activity) {
        // Idling first commits fragment transactions posted by a preceding click; findFragmentById
        // returns null when nothing sits in contentFragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private static String text(View root, int id) {
        // The view with this id must hold a TextView as its first child, otherwise the casts
        // throw.
        return ((TextView) ((android.view.ViewGroup) root.findViewById(id)).getChildAt(0)).getText().toString();
    }

    private static void report() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Disabled providers get no fix, which is how tests that switch providers off keep the
            // app from being located.
            if (!manager.isProviderEnabled(provider)) {
                continue;
            }
            Location fix = new Location(provider);
            fix.setLatitude(position[0]);
            fix.setLongitude(position[1]);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(fix);
        }
    }

    /**
     * Sets the position and lets 300 ms of the app run first, so the page just opened can ask for
     * updates before the single fix arrives; later fixes come from waitFor.
     */
    private static void locate(double latitude, double longitude) {
        position = new double[]{latitude, longitude};
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        report();
    }

    /** Taps through the splash and useful-information pages to the hospital or the pharmacy card's page. */
    private static View open(MainActivity activity, int card, double latitude, double longitude) throws Exception {
        // Each page() call idles, so the second click lands on the useful-information page that
        // the first click opened.
        page(activity).requireView().findViewById(R.id.card_view_useful_information).performClick();
        page(activity).requireView().findViewById(card).performClick();
        locate(latitude, longitude);
        return page(activity).requireView();
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The names in a list of pharmacies, once it shows that many. */
    private static List<String> rows(MainActivity activity, int count) throws InterruptedException {
        // The list is looked up once. waitFor then needs exactly count attached rows and a visible
        // list, and the names are read from those child views in screen order.
        RecyclerView list = page(activity).requireView().findViewById(R.id.recyclerview_pharmacy);
        waitFor(() -> list.getChildCount() == count && list.getVisibility() == View.VISIBLE);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(shown(list.getChildAt(i), R.id.textview_name));
        }
        return names;
    }

    /** A finger on a list's row (dy 0), or pulling the list down by dy. */
    private static void touch(MainActivity activity, int listId, int row, int dy) throws Exception {
        View list = page(activity).requireView().findViewById(listId);
        // Waits for the row to be attached; row is a child index, not a data position.
        waitFor(() -> ((RecyclerView) list).getChildCount() > row);
        View at = ((RecyclerView) list).getChildAt(row);
        long now = SystemClock.uptimeMillis();
        float x = at.getLeft() + 1, y = at.getTop() + 1;
        // A tap goes to the list itself, and a pull goes to its parent, so the parent sees the
        // drag.
        View target = dy == 0 ? list : (View) list.getParent();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves go in 50 px steps, each timed as many milliseconds after the DOWN as its pixels.
        // For dy = 1500 that is 30 moves from 0 to 1450, then an UP at y + 1500 and now + 1550 ms.
        for (int moved = 0; moved < dy; moved += 50) {
            target.dispatchTouchEvent(MotionEvent.obtain(now, now + moved, MotionEvent.ACTION_MOVE, x, y + moved, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(now, now + dy + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
        if (dy > 0) {
            // Robolectric draws no frames: the refresh spinner's animation ends as its last frame would end it
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            // The spinner is taken to be the list's sibling in the parent: child 1 when the list
            // is child 0, otherwise child 0.
            end.invoke(((android.view.ViewGroup) target).getChildAt(((android.view.ViewGroup) target).indexOfChild(list) == 0 ? 1 : 0));
        }
        // Runs what the gesture posted before the caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the dismiss text of the hint on the window; false when none shows. */
    private static boolean dismissHint(MainActivity activity) {
        // Lets 600 ms of the app pass first, so a hint that the page puts up after opening is on
        // the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ArrayList<View> hints = new ArrayList<>();
        // findViewsWithText matches views whose text contains the button text, ignoring case.
        // Every match is clicked, and true means at least one was found.
        activity.getWindow().getDecorView().findViewsWithText(hints, activity.getString(R.string.showcase_button_text), View.FIND_VIEWS_WITH_TEXT);
        hints.forEach(View::performClick);
        return !hints.isEmpty();
    }

    private static Dialog dialog(String title) {
        // Throws a NullPointerException when no dialog was ever shown, and fails the isShowing
        // check when the latest dialog has since been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
        return dialog;
    }

    @Test
    public void startStoresTheKeyAndTheCertificateAndOpensTheSplashPageWithTheLogin() throws Exception {
        MainActivity activity = launch();

        // The stored key must equal the one passed in as the medrics.key system property.
        assertEquals(System.getProperty("medrics.key"), Hawk.get("medricsKey", null));
        assertTrue(page(activity) instanceof LanguageSplashFragment);
        View splash = page(activity).requireView();
        // no stored language: the device's (en) picks English
        assertEquals("Indoor navigation", text(splash, R.id.card_view_hospital));
        assertEquals("Useful information", text(splash, R.id.card_view_useful_information));
        assertNotNull(splash.findViewWithTag(ELanguage.TR));
        assertNotNull(Hawk.get("zaltarenUser", null));
        assertNotNull(Hawk.get("lbKey", null));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, splash.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void theSecondTapOnALanguageStoresItAndRestartsInIt() throws Exception {
        // Stored before launch, so the splash starts in Turkish instead of the device's English.
        Hawk.put("hawkLanguage", "TR");
        MainActivity activity = launch();
        View splash = page(activity).requireView();
        assertEquals("Hastane içi navigasyon", text(splash, R.id.card_view_hospital));

        View english = splash.findViewWithTag(ELanguage.EN);
        english.performClick();
        // The first tap only selects; nothing restarts until the same language is tapped again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        english.performClick();
        assertEquals("EN", Hawk.get("hawkLanguage", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Robolectric does not perform the restart, so the activity is built from the intent it
        // recorded.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitFor(() -> page(restarted) != null);
        assertEquals("Indoor navigation", text(page(restarted).requireView(), R.id.card_view_hospital));
    }

    @Test
    public void aRefusedLoginAsksToRetryAndTheRetryLogsIn() throws Exception {
        // The wrong key is put after create() and before start(). The failed login then leaves
        // hospital unset and shows a dialog that cannot be cancelled.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Hawk.put("medricsKey", "not-the-key");
        controller.start().resume().visible();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog retry = dialog("Error");
        assertFalse(shadowOf(retry).isCancelable());
        assertNull(Hawk.get("hospital", null));

        // Restoring the right key before tapping the positive button is what lets the retry
        // succeed.
        Hawk.put("medricsKey", System.getProperty("medrics.key"));
        retry.findViewById(R.id.button_positive).performClick();
        waitFor(() -> Hawk.get("hospital", null) != null);
    }

    @Test
    public void aMissingCertificateEndsInAnErrorWhoseOkCloses() throws Exception {
        String bucket = System.getProperty("firebase.storage.dir");
        // An empty temporary directory replaces the storage directory for this test, and the
        // finally block puts the old value back so later tests read the original one.
        System.setProperty("firebase.storage.dir", Files.createTempDirectory("empty-bucket").toString());
        try {
            MainActivity activity = launch();
            Dialog error = dialog("Error");
            assertFalse(shadowOf(error).isCancelable());
            assertNull(page(activity));
            error.findViewById(R.id.button_positive).performClick();
            // The error's button finishes the activity, and no page was ever shown.
            assertTrue(activity.isFinishing());
        } finally {
            System.setProperty("firebase.storage.dir", bucket);
        }
    }

    @Test
    public void backGoesToTheSplashPageWhichAsksBeforeClosing() throws Exception {
        MainActivity activity = launch();
        page(activity).requireView().findViewById(R.id.card_view_useful_information).performClick();
        // From useful information, back returns to the splash page; on the splash page, back shows
        // the Exit dialog.
        activity.onBackPressed();
        assertTrue(page(activity) instanceof LanguageSplashFragment);

        activity.onBackPressed();
        Dialog close = dialog("Exit");
        // The negative button dismisses the dialog and keeps the activity open.
        close.findViewById(R.id.button_negative).performClick();
        assertFalse(close.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aScannedKioskCodeOpensNavigationAtItsPoiAndACancelledScanStartsNothing() throws Exception {
        MainActivity activity = launch();
        View kiosk = page(activity).requireView().findViewById(R.id.image_button_kiosk);
        kiosk.performClick();
        // The scanner is started for a result with IntentIntegrator's request code. The same start
        // is read again from the plain queue, and it asks only for QR codes.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.intent, scan);
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // A cancelled result must start nothing, which is checked after idling so that any posted
        // work has run.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        kiosk.performClick();
        scan = shadowOf(activity).getNextStartedActivity();
        // as zxing's CaptureActivity returns a read code
        Intent read = new Intent(scan.getAction()).putExtra("SCAN_RESULT", "KSH-KIOSK-FLOOR1")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        // The reply reuses the scan intent's action, with the read code under SCAN_RESULT.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, read);
        // peek does not consume the start, so it is still there for getNextStartedActivity below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), navigation.getComponent().getClassName());
        PlaceInfo hospital = Hawk.get("hospital", null);
        // The building id is the stored hospital's category id, and the language index is EN's
        // ordinal because the device language picked English.
        assertEquals(hospital.getCategoryId(), navigation.getStringExtra("buildingIdentifier"));
        assertEquals("204", navigation.getStringExtra("poiIdentifier"));
        assertEquals(ELanguage.EN.ordinal(), navigation.getIntExtra("languageIndex", -1));

        kiosk.performClick();
        // A text that is not a kiosk code ends in the constants-not-received dialog, and no
        // navigation starts.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent(scan.getAction()).putExtra("SCAN_RESULT", "not a kiosk code"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        dialog(activity.getString(R.string.dialog_header_constants_not_received));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void hospitalDetailShowsTheDriveFromHereCallsAfterPermissionAndConfirmationAndNavigates() throws Exception {
        MainActivity activity = launch();
        View detail = open(activity, R.id.card_view_hospital, 37.8720, 32.4920);
        String minute = activity.getString(R.string.info_text_minute);
        // waitFor keys on the minute suffix of the time text before distance and time are read.
        waitFor(() -> shown(detail, R.id.textview_time).endsWith(minute));
        assertEquals("10.7 km", shown(detail, R.id.textview_distance));
        assertEquals("17 " + minute, shown(detail, R.id.textview_time));

        PlaceInfo hospital = Hawk.get("hospital", null);
        detail.findViewById(R.id.button_call).performClick();
        // The first tap without CALL_PHONE only requests the permission. Once the permission is
        // granted, the second tap asks for confirmation before the call intent starts.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.button_call).performClick();
        dialog(activity.getString(R.string.dialog_header_callhospital)).findViewById(R.id.button_positive).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + hospital.getPhone(), call.getData().toString());
        // Outdoor navigation, also after confirmation, starts a google.navigation URI with the
        // hospital's coordinates. Indoor navigation starts NavigationActivity directly, with no
        // dialog.
        detail.findViewById(R.id.button_navigation_outher).performClick();
        dialog(activity.getString(R.string.dialog_header_navigatehospital)).findViewById(R.id.button_positive).performClick();
        assertEquals("google.navigation:q=" + hospital.getLatitude() + "," + hospital.getLongitude(),
                shadowOf(activity).getNextStartedActivity().getData().toString());
        detail.findViewById(R.id.button_navigation_indoor).performClick();
        Intent indoor = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), indoor.getComponent().getClassName());
        assertEquals(hospital.getCategoryId(), indoor.getStringExtra("buildingIdentifier"));

        // The page's back button returns to the splash page, not to useful information.
        detail.findViewById(R.id.imageButton_back).performClick();
        assertTrue(page(activity) instanceof LanguageSplashFragment);
    }

    @Test
    public void pharmaciesNearMeInListAndMapOnDutyOnlyAndPulledFromWhereNoneIs() throws Exception {
        MainActivity activity = launch();
        View pharmacies = open(activity, R.id.card_view_pharmacy, 37.9457, 32.4996);
        assertEquals(List.of("ŞİFA ECZANESİ", "HAYAT ECZANESİ", "YENİ ECZANE"), rows(activity, 3));
        RecyclerView list = pharmacies.findViewById(R.id.recyclerview_pharmacy);
        assertEquals("473 m", shown(list.getChildAt(0), R.id.textview_distance));
        // the map tab: one marker row per pharmacy, and one info card each
        ViewPager cards = pharmacies.findViewById(R.id.viewPager_pharmacydetail);
        assertEquals(3, cards.getAdapter().getCount());
        // The map view's child at index 1 must show the second name of the list.
        assertEquals("HAYAT ECZANESİ", ((TextView) ((android.view.ViewGroup) pharmacies.findViewById(R.id.map)).getChildAt(1)).getText().toString());

        // After the switch, a fresh fix is reported, and only one of the three pharmacies is on
        // duty.
        pharmacies.findViewById(R.id.switch_onduty).performClick();
        locate(37.9457, 32.4996);
        assertEquals(List.of("ŞİFA ECZANESİ"), rows(activity, 1));
        // A 1500 px pull starts a refresh, and the fix that follows comes from 0,0, where no
        // pharmacy lies, so the empty view must show.
        touch(activity, R.id.recyclerview_pharmacy, 0, 1500);
        locate(0, 0);
        View empty = pharmacies.findViewById(R.id.linearLayout_no_pharmacy);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pharmaciesNearMeShowNoSpinnerWithoutAProviderOrThePermissionAndLocateByGpsWithTheNetworkProviderOff() throws Exception {
        MainActivity activity = launch();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, opening the pharmacy page shows the location-settings dialog,
        // and after its button is tapped the spinner must be hidden.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        View pharmacies = open(activity, R.id.card_view_pharmacy, 37.9457, 32.4996);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        dialog(activity.getString(R.string.dialog_header_location_setting_error)).findViewById(R.id.button_positive).performClick();
        assertEquals(View.GONE, pharmacies.findViewById(R.id.progress).getVisibility());
        // the permission taken back in the settings meanwhile: no spinner either
        activity.onBackPressed();
        // The permission is denied between visits, and the page must still show no spinner after
        // 600 ms.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page(activity).requireView().findViewById(R.id.card_view_pharmacy).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, page(activity).requireView().findViewById(R.id.progress).getVisibility());

        activity.onBackPressed();
        // With the permission back and GPS on while network stays off, report() sends only GPS
        // fixes, still at the position that open set, and the three rows must come from them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page(activity).requireView().findViewById(R.id.card_view_pharmacy).performClick();
        assertEquals(3, rows(activity, 3).size());
    }

    @Test
    public void thePharmacyHintsShowOnceEachAndGoWithTheirPage() throws Exception {
        MainActivity activity = launch();
        open(activity, R.id.card_view_pharmacy, 37.9457, 32.4996);
        // Going back right after opening leaves the hints unseen; they close with the page, so the
        // splash shows none.
        activity.onBackPressed();
        // left unseen: it went with the page, and shows again with it
        assertFalse(dismissHint(activity));
        page(activity).requireView().findViewById(R.id.card_view_pharmacy).performClick();
        // On reopening, two hints show one after the other, each is dismissed, and then no third
        // one appears.
        assertTrue(dismissHint(activity));
        assertTrue(dismissHint(activity));
        assertFalse(dismissHint(activity));
        activity.onBackPressed();
        page(activity).requireView().findViewById(R.id.card_view_pharmacy).performClick();
        // A third visit shows no hint, since both were dismissed once.
        assertFalse(dismissHint(activity));
    }

    @Test
    public void aPharmacyDetailFromAListRowOrAMapCardGoesBackToThatList() throws Exception {
        MainActivity activity = launch();
        open(activity, R.id.card_view_pharmacy, 37.9457, 32.4996);
        rows(activity, 3);
        // Row 1 opens its detail, and the back button there returns to the same list of three.
        touch(activity, R.id.recyclerview_pharmacy, 1, 0);
        View detail = page(activity).requireView();
        assertEquals("HAYAT ECZANESİ", shown(detail, R.id.textview_name));
        detail.findViewById(R.id.imageButton_back).performClick();
        assertEquals(List.of("ŞİFA ECZANESİ", "HAYAT ECZANESİ", "YENİ ECZANE"), rows(activity, 3));

        // The map's first info card opens that pharmacy's detail, with the first list row's 473 m;
        // system back then returns to the list.
        View card = ((ViewPager) page(activity).requireView().findViewById(R.id.viewPager_pharmacydetail)).getChildAt(0);
        String name = shown(card, R.id.textview_name);
        card.findViewById(R.id.button_detail).performClick();
        assertEquals(name, shown(page(activity).requireView(), R.id.textview_name));
        assertEquals("473 m", shown(page(activity).requireView(), R.id.textview_distance));
        activity.onBackPressed();
        assertEquals(3, rows(activity, 3).size());
    }

    @Test
    public void pharmacySearchGoesCityThenDistrictThenItsPharmaciesAndBackTheSameWay() throws Exception {
        MainActivity activity = launch();
        open(activity, R.id.card_view_pharmacy, 37.9457, 32.4996);
        // Search opens the city list. Row 0 leads to its districts, and the back button there
        // returns to the cities.
        page(activity).requireView().findViewById(R.id.imageButton_search).performClick();
        assertTrue(page(activity) instanceof CityListFragment);
        touch(activity, R.id.recyclerview_city, 0, 0);
        assertTrue(page(activity) instanceof DistrictListFragment);
        page(activity).requireView().findViewById(R.id.imageButton_back).performClick();
        touch(activity, R.id.recyclerview_city, 0, 0);
        // District row 1 lists two pharmacies, and a detail opened from them returns to that same
        // list on system back.
        touch(activity, R.id.recyclerview_district, 1, 0);
        // KONYA's MERAM district
        assertEquals(List.of("MERAM ECZANESİ", "ÇAMLIBEL ECZANESİ"), rows(activity, 2));

        touch(activity, R.id.recyclerview_pharmacy, 1, 0);
        assertEquals("ÇAMLIBEL ECZANESİ", shown(page(activity).requireView(), R.id.textview_name));
        activity.onBackPressed();
        assertEquals(List.of("MERAM ECZANESİ", "ÇAMLIBEL ECZANESİ"), rows(activity, 2));
        // The back button leaves the district's list for the nearby list, which needs a fresh fix
        // before it shows its three rows.
        page(activity).requireView().findViewById(R.id.imageButton_back).performClick();
        locate(37.9457, 32.4996);
        assertEquals(3, rows(activity, 3).size());
    }

    @Test
    public void aRefusedKeyShowsTheDialogOfItsCode() throws Exception {
        MainActivity activity = launch();
        // The wrong key is stored after login, so only the pharmacy request uses it.
        Hawk.put("lbKey", "not-the-key");
        open(activity, R.id.card_view_pharmacy, 37.9457, 32.4996);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // the stand-in refuses the key with code 1003, whose entry in the app's table names the dialog
        dialog(activity.getString(MapUtils.getErrorDialog(1003).getTitleRes()));
    }

    @Test
    public void withoutLocationPermissionNoPharmacyPageOpensAndTheHospitalShowsNoDistance() throws Exception {
        // With the permission denied before launch, the pharmacy card stays on useful information
        // and shows the permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        open(activity, R.id.card_view_pharmacy, 37.9457, 32.4996);
        assertTrue(page(activity) instanceof UsefulInformationFragment);
        dialog(activity.getString(R.string.dialog_header_location_permission));

        page(activity).requireView().findViewById(R.id.card_view_hospital).performClick();
        // The hospital detail still opens, but with its distance invisible and its time gone, even
        // after a fix.
        locate(37.8720, 32.4920);
        View detail = page(activity).requireView();
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.textview_distance).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.textview_time).getVisibility());
    }
}
