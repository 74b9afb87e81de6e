/*
 * Drives NavigationActivity under Robolectric with the SDK, connectivity and positioning servers
 * started in setUp, and checks what the screen shows, speaks and notifies as positions arrive.
 * setUp replaces the SDK's static locationManager with a Positions recorder in every test but
 * beaconsPlaceTheUserOnTheMap, and tearDown sets it back to null. Tests push fixes with fix(),
 * step the main looper with waitFor(), and read the results from the map fragment's fields, the
 * room text view, the latest dialog, the spoken TTS text and posted notifications. Tests that
 * check speech first make the engine ready with ttsCheck() or ttsReady().
 */
package tr.gov.dalrolix.konyasehirhastanesi.fragments.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.widget.TextView;
import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.LocationListener;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.location.LocationParametersUpdate;
import es.zaltaren.sdk.location.LocationParametersUpdateListener;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import app.zaltaren.map.MapManager;
import stubs.connectivity.ConnectivityServer;
import stubs.positioning.PositioningServer;
import stubs.sdkcloud.SdkCloudServer;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.activities.NavigationActivity;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.ImageDialog;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.receivers.NavigationActionReceiver;

/** NavigationActivity with positions arriving, voice search and speech output, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NavigationLiveTest {
    /** Keeps the app's listener, to hand it exact fixes along the routes (the SDK's own manager is used by beaconsPlaceTheUserOnTheMap). */
    static class Positions implements LocationManager {
        /**
         * Filled in by requestLocationUpdates, so that positionsOnTheMap can read the foreground
         * notification the app attached to its request.
         */
        LocationRequest request;
        /**
         * The listener the app registered. fix() and the outdoor loop call it directly, and setUp
         * waits for it to be set before any test starts.
         */
        LocationListener listener;
        public boolean isRunning() { return listener != null; }
        public void requestLocationUpdates(LocationRequest r, LocationListener l) { request = r; listener = l; }
        /**
         * Clears the stored listener whatever l is, after which fix() can no longer reach the app.
         */
        public void removeUpdates(LocationListener l) { listener = null; }
        /**
         * Parameter updates are ignored and their listener is never called back.
         */
        public void updateLocationParameters(LocationParametersUpdate u, LocationParametersUpdateListener l) { }
    }

    @Rule
    public final TestName test = new TestName();
    private final Positions positions = new Positions();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity activity;
    private NavigationMapFragment map;

    /** Runs the main looper (and its clock) until done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms each, so a condition gets about 10 s of looper time and 10 s
        // of real time before the timeout assertion.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            // The real sleep gives background threads time to post work that the next idleFor can
            // then run.
            Thread.sleep(25);
        }
        // The condition is checked once more after the loop, so a condition met on the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        SdkCloudServer.start();
        ConnectivityServer.start();
        PositioningServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the SDK keeps the context of its first init: there, the beacon library's scanning service, on a BLE device
        Application sdk = (Application) ZaltarenSdkInternal.getContext();
        // Binding to the beacon service returns a Messenger binder on the main looper, so
        // BeaconManager can bind without a running service.
        shadowOf(sdk).setComponentNameAndServiceForBindService(new ComponentName(sdk, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        shadowOf(sdk.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(sdk).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // scans that other classes left in the SDK's sensor hub would be sent with this class's beacons
        PhoneInHandDetector.getInstance().onPositionResult(new WifiScanData(0, new ArrayList<>()));
        PhoneInHandDetector.getInstance().onBeaconsRanged(new BleScanData(0, new ArrayList<>()));
        // The assertion stops the test early if the SDK rejects the key.
        assertTrue(ZaltarenSdk.configuration().setApiKey("konya-hospital", "k0nya-s3cret"));
        // locationManager is a private static field, so reflection replaces it. This happens
        // before the activity is built, so the activity's location requests reach the chosen
        // manager.
        Field field = ZaltarenSdkInternal.class.getDeclaredField("locationManager");
        field.setAccessible(true);
        boolean real = test.getMethodName().equals("beaconsPlaceTheUserOnTheMap");
        field.set(null, real ? null : positions);
        // The extras give the building identifier, the language as an ELanguage ordinal, and the
        // building's latitude and longitude.
        Intent intent = new Intent(app, NavigationActivity.class).putExtra("buildingIdentifier", "7169")
                .putExtra("languageIndex", ELanguage.EN.ordinal()).putExtra("buildingLat", 37.9457).putExtra("buildingLon", 32.4996);
        controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        activity = controller.get();
        // Start-up is done when a listener is registered (this is skipped with the SDK's own
        // manager) and the first dialog appears. Dismissing that dialog makes dialogText() return
        // null until the test raises a dialog of its own.
        waitFor(() -> (real || positions.listener != null) && ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        // The fragment in contentFragment is the map. The tests read its userMarker, currentFloor,
        // mapState and googleMap fields directly.
        map = (NavigationMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    /** Unregisters the screen from the shared EventBus, as leaving it does; later classes get the SDK's own manager. */
    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Field field = ZaltarenSdkInternal.class.getDeclaredField("locationManager");
        field.setAccessible(true);
        // Set back to null after every test, so the recorder does not stay in the SDK's static
        // state for later classes.
        field.set(null, null);
    }

    /** With ZaltarenSdk.locationManager(): beacons ranged near floor 12's minor 1 (20, 20) put the user marker there, on floor 12. */
    @Test
    public void beaconsPlaceTheUserOnTheMap() throws Exception {
        // All three beacons share this UUID and major 2. Minor 1 has the strongest RSSI (-55
        // against -70, with tx power -59), so the fix is expected nearest to it.
        String uuid = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
        List<Beacon> ranged = new ArrayList<>();
        for (int[] b : new int[][] {{1, -55}, {2, -70}, {4, -70}}) { // floor 12 is major 2
            ranged.add(new Beacon.Builder().setId1(uuid).setId2("2").setId3(String.valueOf(b[0])).setRssi(b[1]).setTxPower(-59).build());
        }
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // The same ranges are delivered again on each round until a user marker appears, so the
        // SDK gets as many scans as it needs.
        waitFor(() -> {
            for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
                notifier.didRangeBeaconsInRegion(ranged, new Region("all", null, null, null));
            }
            return map.userMarker != null;
        });
        assertEquals(MapManager.getInstance().getFloorById("12").getFloor(), map.currentFloor.get());
        Building b = MapManager.getInstance().getBuildingInfo().getBuilding();
        // The marker's latitude and longitude are converted back into the building's metric frame
        // with the same converter that fix() uses the other way.
        CartesianCoordinate at = new CoordinateConverter(b.getDimensions(), b.getCenter(), b.getRotation())
                .toCartesianCoordinate(new Coordinate(map.userMarker.getPosition().latitude, map.userMarker.getPosition().longitude));
        // Accepts any point closer than 10 m to (20, 20). For example, a marker at (26, 28) is
        // exactly 10 m away and fails.
        assertTrue(at.toString(), Math.hypot(at.getX() - 20, at.getY() - 20) < 10);
    }

    /** The SDK's indoor fix at (x, y) metres on a floor, with a bearing of HIGH quality when one is given. */
    private void fix(String floor, double x, double y, Double bearing) throws InterruptedException {
        Building b = MapManager.getInstance().getBuildingInfo().getBuilding();
        CartesianCoordinate c = new CartesianCoordinate(x, y);
        // The Point carries both the geographic coordinate and the cartesian one for the given
        // floor, built from the same building geometry.
        Point p = new Point(b.getIdentifier(), floor, new CoordinateConverter(b.getDimensions(), b.getCenter(), b.getRotation()).toCoordinate(c), c);
        Location.Builder builder = new Location.Builder(System.currentTimeMillis(), "zaltaren", p, 2f);
        if (bearing != null) {
            builder.cartesianBearing(Angle.fromDegrees(bearing), Angle.fromDegrees(bearing), Location.Quality.HIGH);
        }
        // Calls the recorded listener directly on the test thread, so positions.listener must
        // already be set. The 100 ms idle lets the UI updates the app posts run before the caller
        // asserts.
        positions.listener.onLocationChanged(builder.build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String room() {
        return ((TextView) activity.findViewById(R.id.room_view)).getText().toString();
    }

    /** The text of the dialog on screen, or null. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that is no longer showing counts as none.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.text_view_description)).getText().toString();
    }

    private static void tapDialog(int button) throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        waitFor(() -> true);
    }

    private static List<String> spoken() {
        // Reads the phrases given to the most recently created TextToSpeech, so only speech from
        // the activity's current engine is seen.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** The speech engine binds: onInit → voice-data check (request code 5) answered with result. */
    private void ttsCheck(int result) throws InterruptedException {
        // Reports a successful engine start, after which the activity is expected to start the
        // voice-data check for a result.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowActivity.IntentForResult check;
        // Other activities may be started for a result first, so each one is taken off the queue
        // until the check intent comes up.
        do {
            waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            check = shadowOf(activity).getNextStartedActivityForResult();
        } while (!TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(check.intent.getAction()));
        assertEquals(5, check.requestCode);
        // Clears the remaining started activities, so later getNextStartedActivity() calls only
        // see what follows the check result.
        shadowOf(app).clearNextStartedActivities();
        // The result code (PASS or FAIL) decides between setting up speech and starting the
        // installer, as speechOutputSetUp shows.
        shadowOf(activity).receiveResult(check.intent, result, new Intent());
        waitFor(() -> true);
    }

    private void ttsReady() throws InterruptedException {
        // Marks English as available before the check. Without this, a passing check still raises
        // the missing-language dialog, as the start of speechOutputSetUp shows.
        ShadowTextToSpeech.addLanguageAvailability(ELanguage.EN.getLocale());
        ttsCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
    }

    private Poi poi(String id) {
        // Linear search over the building's indoor POIs. An unknown id returns null, which makes
        // routeTo's wait throw.
        for (Poi poi : MapManager.getInstance().getBuildingInfo().getIndoorPOIs()) {
            if (id.equals(poi.getIdentifier())) {
                return poi;
            }
        }
        return null;
    }

    /** The POI's detail, then the bottom panel's route button. */
    private void routeTo(String id) throws InterruptedException {
        map.setPendingTarget(poi(id));
        // Once the detail panel is open, the room view shows the POI's English custom field. Only
        // then is the route button pressed.
        waitFor(() -> room().equals(poi(id).getCustomFields().get("EN")));
        activity.findViewById(R.id.nav_button).performClick();
    }

    /** The user marker and bearing, camera follow, floor change, where-am-I, event notification, foreground notification, 60 non-indoor fixes. */
    @Test
    public void positionsOnTheMap() throws Exception {
        ttsReady();
        fix("11", 10, 40, null);
        // Camera follow: the camera target must equal the marker position exactly.
        waitFor(() -> map.userMarker != null && map.googleMap.getCameraPosition().target.equals(map.userMarker.getPosition()));
        fix("11", 10, 40, 90d);
        // The HIGH-quality bearing of 90 degrees becomes the marker's rotation.
        waitFor(() -> map.userMarker.getRotation() == 90f);
        // The where-am-I button arms a lookup that the next fix answers with a toast and a spoken
        // room name.
        activity.findViewById(R.id.image_button_whereami).performClick();
        fix("11", 20, 40, 90d);
        assertEquals("Entrance hall", ShadowToast.getTextOfLatestToast());
        waitFor(() -> spoken().contains("Entrance hall"));

        fix("12", 100, 44, null);
        // The first fix on floor id 12 switches currentFloor to 1 and leaves no marker. The
        // repeated fix then places the marker on the new floor.
        waitFor(() -> map.currentFloor.get() == 1 && map.userMarker == null);
        fix("12", 100, 44, null);
        assertNotNull(map.userMarker);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait also requires contentView, so the notification is only read once it has its
        // view.
        waitFor(() -> shadowOf(notifications).getNotification(17169) != null
                && shadowOf(notifications).getNotification(17169).contentView != null);
        Notification event = shadowOf(notifications).getNotification(17169);
        assertEquals("Cardiology", event.extras.getString(Notification.EXTRA_TITLE));

        Notification foreground = positions.request.getForegroundServiceNotification();
        assertEquals("navigation_channel", foreground.getChannelId());
        // FLAG_NO_CREATE looks up the PendingIntent the app registered under 4001 for
        // NavigationActionReceiver and returns null instead of creating one. Sending it fires the
        // app's own broadcast.
        PendingIntent navigate = PendingIntent.getBroadcast(app, 4001, new Intent(app, NavigationActionReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        navigate.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("7169", reopened.getStringExtra("buildingIdentifier"));
        assertEquals(ELanguage.EN.ordinal(), reopened.getIntExtra("languageIndex", -1));
        // Android hands a SINGLE_TOP start to the open screen (Robolectric only records it), which keeps its map
        assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // Hands the intent to the open activity, which must keep its floors and marker afterwards.
        controller.newIntent(reopened);
        assertFalse(MapManager.getInstance().getFloors().isEmpty());
        assertNotNull(map.userMarker);

        // A fix from source gps at the building centre, standing for a position that is not
        // indoor.
        Location outdoor = new Location.Builder(System.currentTimeMillis(), "gps", new Point(map.userMarker.getPosition() == null ? null
                : MapManager.getInstance().getBuildingInfo().getBuilding().getCenter()), 10f).build();
        // i runs from 1 to 59, so 59 outdoor fixes keep the marker. The 60th, sent after the
        // assertion, removes it.
        for (int i = 1; i < 60; i++) {
            positions.listener.onLocationChanged(outdoor);
        }
        assertNotNull(map.userMarker);
        positions.listener.onLocationChanged(outdoor);
        assertEquals(null, map.userMarker);
    }

    /** A route from the user's position: event image, "keep going?", off-route re-route, announcement, progress, arrival. */
    @Test
    public void routeWithPositions() throws Exception {
        ttsReady();
        fix("11", 10, 40, null);
        routeTo("106");
        // A second fix after the route button lets navigation start. mapState 3 is the route view,
        // as voiceSearch's cancel shows.
        fix("11", 12, 40, null);
        waitFor(() -> ZaltarenSdk.navigationManager().isRunning() && map.mapState.get() == 3);
        // The room view carries the current instruction, and the same text is spoken.
        assertEquals("Go ahead 98 metres", room());
        waitFor(() -> spoken().contains("Go ahead 98 metres"));

        // The fix at (55, 41) raises the route's event as an ImageDialog with its description,
        // which is also spoken.
        fix("11", 55, 41, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
        assertEquals("Information desk", dialogText());
        waitFor(() -> spoken().contains("Information desk"));

        // Six fixes back at (30, 40) raise the direction-breach question, and the positive answer
        // continues the route.
        for (int i = 0; i < 6; i++) {
            fix("11", 30, 40, null);
        }
        assertEquals(activity.getString(R.string.dialog_text_directionbreach), dialogText());
        tapDialog(R.id.button_positive);
        // Six fixes 35 m off the line, at (30, 75), stop navigation and ask about re-routing.
        // After the positive answer, the next fix starts navigation again.
        for (int i = 0; i < 6; i++) {
            fix("11", 30, 75, null);
        }
        assertFalse(ZaltarenSdk.navigationManager().isRunning());
        assertEquals(activity.getString(R.string.dialog_text_routebreach), dialogText());
        tapDialog(R.id.button_positive);
        fix("11", 90, 40, null);
        waitFor(() -> ZaltarenSdk.navigationManager().isRunning());

        // The instruction changes with each fix: a turn at (104, 41), 4 m left at (106, 41), and
        // the finalize dialog at (108, 34).
        fix("11", 104, 41, null);
        assertEquals("Turn right then go ahead 12 metres", room());
        fix("11", 106, 41, null);
        assertEquals("Go ahead 4 metres", room());
        fix("11", 108, 34, null);
        assertEquals(activity.getString(R.string.dialog_text_routefinalize), dialogText());
        tapDialog(R.id.button_positive);
    }

    private static void touch(int id, Activity activity) {
        // Only ACTION_DOWN is sent. The tests rely on the sound-search button reacting to the
        // touch-down alone.
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static void heard(String words) {
        Bundle results = new Bundle();
        // A single recognition candidate, delivered through the latest recognizer. idle() then
        // runs whatever the activity posts in response.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Voice search: the microphone refused (settings offer), then granted; no match → toast; a category's word → a route to its nearest POI, then cancelled. */
    @Test
    public void voiceSearch() throws Exception {
        // Without RECORD_AUDIO the touch requests it. Answering DENIED shows the settings dialog,
        // whose positive button opens the app details settings.
        touch(R.id.image_button_sound_search, activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Allow the microphone in the settings to search by voice", dialogText());
        tapDialog(R.id.button_positive);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(R.id.image_button_sound_search, activity);
        // The recognizer asks for en-US, matching the EN language the activity was started with.
        assertEquals("en-US", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        heard("parking meter");
        assertEquals("Voice search failed", ShadowToast.getTextOfLatestToast());

        // A fix comes first so that a nearest POI can be found. The fix after the search lets
        // navigation start, as in routeWithPositions.
        fix("11", 10, 40, null);
        touch(R.id.image_button_sound_search, activity);
        heard("toilet");
        fix("11", 12, 40, null);
        waitFor(() -> ZaltarenSdk.navigationManager().isRunning() && map.mapState.get() == 3);
        assertEquals("Go ahead 98 metres", room());
        // cancel: navigation stops and the route view closes
        activity.findViewById(R.id.imageButton_cancel).performClick();
        waitFor(() -> !ZaltarenSdk.navigationManager().isRunning() && map.mapState.get() != 3);
    }

    /** Speech set-up: the install offer when the language is missing, the speaking queue once it is there, a failed data check → installer. */
    @Test
    public void speechOutputSetUp() throws Exception {
        // No language has been added yet, so even a passing check shows the missing-language
        // dialog. The "dropped" phrase queued meanwhile never appears in the spoken list.
        ttsCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        assertEquals(activity.getString(R.string.toast_text_navigation_tts_nolanguagepackage), dialogText());
        activity.speak("dropped", 1);
        // The positive button opens a chooser that wraps the install-data intent.
        tapDialog(R.id.button_positive);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        ttsReady();
        // Of three phrases queued with second arguments 1, 2 and 3, only those queued with 1 and 3
        // are spoken, in that order.
        activity.speak("first", 1);
        activity.speak("second", 2);
        activity.speak("third", 3);
        waitFor(() -> spoken().size() == 2);
        assertEquals(Arrays.asList("first", "third"), spoken());

        // A failed data check starts the installer directly rather than through a chooser.
        ttsCheck(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(app).getNextStartedActivity().getAction());
    }
}
