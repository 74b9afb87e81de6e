/*
 * Runs the app by hand inside a Robolectric sandbox instead of checking anything. It starts the
 * five servers, grants location permission, feeds a position, launches MainActivity and prints
 * each visible text after every tap. A stack of activities follows the taps into the app's own
 * activities and back out of them. Between steps, settle() keeps real time and sandbox time moving
 * together, and report() repeats the fix so that screens driven by location keep receiving one.
 */
package tr.gov.dalrolix.konyasehirhastanesi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.map.model.PlaceInfo;

import com.orhanobut.hawk.Hawk;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.connectivity.ConnectivityServer;
import stubs.locationbox.LocationBoxServer;
import stubs.medrics.MedricsServer;
import stubs.positioning.PositioningServer;
import stubs.sdkcloud.SdkCloudServer;
import tr.gov.dalrolix.konyasehirhastanesi.activities.MainActivity;

/**
 * The start command (README), not a test: surefire runs it only when named (-Dtest=StartApp).
 * Starts the stand-in servers, grants the location permission, sets the device position
 * (-Dstart.position=lat,lon) and opens MainActivity as the launcher does; then prints the texts on
 * the screen, and again after each step of -Dstart.taps (view id names to tap, list_id#row for a
 * list's row, or "back"), following into an activity of the app that a step starts and back out of it
 * when it finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The servers start before anything in the app runs, so the first requests after launch
        // find them started.
        MedricsServer.start();
        SdkCloudServer.start();
        LocationBoxServer.start();
        ConnectivityServer.start();
        PositioningServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // One fix is reported before launch, so a position is already on record when the app
        // starts.
        report();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        // setup() drives create, start, postCreate, resume and visible in order, as a start from
        // the launcher would.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Deque<Activity> below = new ArrayDeque<>();
        settle();
        // Hawk's "hospital" entry is read as the sign that login finished, and the text "null" is
        // printed when it is absent.
        PlaceInfo hospital = Hawk.get("hospital", null);
        System.out.println("logged in: hospital " + (hospital == null ? null : hospital.getTitle()));
        print("start", activity);
        // An unset or empty start.taps splits to a single empty string, which the check below
        // skips, as it skips empty items between commas.
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            if ("back".equals(tap)) {
                activity.onBackPressed();
            } else if (tap.contains("#")) {
                // a list's row, touched as a finger does: list_id#row
                View list = activity.findViewById(app.getResources().getIdentifier(tap.split("#")[0], "id", app.getPackageName()));
                // The row number is a child index among the list's attached views, not a position
                // in its data, so only rows laid out on screen can be reached.
                View row = ((ViewGroup) list).getChildAt(Integer.parseInt(tap.split("#")[1]));
                long now = SystemClock.uptimeMillis();
                // A DOWN and an UP at the same instant, one pixel inside the row's top-left corner
                // in the list's coordinates, make a tap rather than a drag.
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getLeft() + 1, row.getTop() + 1, 0));
                }
            } else {
                // getIdentifier returns 0 for a name that is not among the app's id resources.
                activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
            }
            settle();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each start is
            // handled once; a start aimed at another package is dropped without opening anything.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                below.push(activity);
                // Robolectric does not create a started activity by itself, so it is built here
                // from the intent, and the previous activity is kept below for back; Class.forName
                // needs the component's class on the test classpath.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settle();
            } else if (activity.isFinishing() && !below.isEmpty()) {
                activity = below.pop();
            }
            print(tap, activity);
        }
    }

    /** The device's location providers report its position, as they do every so often on a phone. */
    private static void report() {
        // This default is used when -Dstart.position is unset; the value must be lat,lon with a
        // dot as decimal separator, as Double.parseDouble reads it.
        String[] position = System.getProperty("start.position", "37.8746,32.4932").split(",");
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers get the same fix, so the app finds it whichever provider it listens to.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(position[0]));
            location.setLongitude(Double.parseDouble(position[1]));
            // Each fix is stamped with the wall clock, so every fix is fresh.
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    /** Lets the servers answer and the app's clock run for three seconds, with a fix each half second. */
    private static void settle() throws InterruptedException {
        // 60 steps of 50 ms make three seconds. i % 10 == 9 holds at i = 9, 19, … 59, so six fixes
        // go out, at 450, 950, … 2950 ms of the sandbox clock.
        for (int i = 0; i < 60; i++) {
            if (i % 10 == 9) {
                report();
            }
            // idleFor advances the main looper's clock and runs whatever falls due, while the
            // sleep gives the server threads, which run in real time, the same 50 ms to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void print(String step, Activity activity) {
        StringBuilder screen = new StringBuilder("---- screen after " + step + " ----\n");
        texts(activity.getWindow().getDecorView(), screen);
        // ShadowDialog keeps every dialog shown in the sandbox, including dismissed ones and those
        // of activities below. Each dialog is therefore checked for showing and for belonging to
        // this activity.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            // A dialog's context can be a wrapper around its activity; unwrapping stops at the
            // first Activity or at a context that is no ContextWrapper.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity) {
                screen.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), screen);
            }
        }
        System.out.println(screen);
    }

    /**
     * Walks the view tree depth-first. A view that is not VISIBLE is skipped together with all its
     * children. Only TextViews, including subclasses such as buttons and edit fields, with
     * non-empty text are printed, each prefixed with its class's simple name.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
