/*
 * Three rules of the scan side: Wi-Fi results sorted strongest first, with BSSID normalising
 * applied to copies, and the scanner's broadcast receiver released on stop. Second,
 * StepLengthAdjuster's still and moving decisions driven by one-second windows on the main
 * looper's clock. Third, MessageGenerator turning readings held by the PhoneInHandDetector
 * singleton into BLE and visual-odometry messages. ScanSettings is static state, so each test sets
 * it back when done.
 */
package es.zaltaren.sdk.location.internal.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.ar.ArSessionController;
import es.zaltaren.sdk.location.internal.messaging.MessageGenerator;
import es.zaltaren.sdk.location.internal.motion.StepLengthAdjuster;
import es.zaltaren.sdk.location.internal.motion.StepProvider;
import es.zaltaren.sdk.location.internal.sensing.data.AccelerometerData;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.internal.BuildingData;
import es.zaltaren.sdk.v1.messages.Messages;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "es.zaltaren.sdk.location.internal.motion") // its windows on the looper's clock
public class PositioningRulesTest {

    /**
     * Strongest Wi-Fi first; virtual-MAC normalising rewrites copies, not the shared results; a
     * scanner stopped after Wi-Fi was switched off in the settings lets go of the scan broadcasts.
     */
    @Test
    public void wifiOrderAndNormalisedCopies() {
        List<ScanResult> results = new ArrayList<>();
        for (int level : new int[]{-70, -45, -90}) {
            // BSSIDs end in -level % 10: 70 → f0, 45 → f5, 90 → f0.
            results.add(ShadowScanResult.newInstance("h", "aa:bb:cc:dd:ee:f" + -level % 10, "", level, 2412));
        }
        // Sorted strongest first: -45, -70, -90.
        results.sort(new SignalStrengthComparator(null));
        assertEquals(-45, results.get(0).level);
        assertEquals(-90, results.get(2).level);
        // The copy's first BSSID, f5, becomes f0, while results.get(0) keeps f5.
        List<ScanResult> normalised = WifiScanner.normalizeBssids(results);
        assertEquals("aa:bb:cc:dd:ee:f0", normalised.get(0).BSSID);
        assertEquals("aa:bb:cc:dd:ee:f5", results.get(0).BSSID);

        WifiScanner scanner = new WifiScanner(RuntimeEnvironment.getApplication(), ScanSettings.getInstance(), null);
        // Starting with a no-op listener registers the receiver for scan-result broadcasts.
        scanner.start(data -> { });
        ScanSettings.configure(false, true, true, false);
        scanner.stop();
        // Wi-Fi is switched back on before the assertion so later tests see the usual settings;
        // the receiver must already be gone.
        ScanSettings.configure(true, true, true, false);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
    }

    /** 40 still one-second windows make the device still, not 39; 3 moving ones make it move again. */
    @Test
    public void stillAfterFortyWindowsMovingAfterThree() {
        List<String> calls = new ArrayList<>();
        // One main-looper handler fills both handler roles, so every callback runs when that
        // looper idles.
        Handler main = new Handler(Looper.getMainLooper());
        StepLengthAdjuster adjuster = new StepLengthAdjuster(main, main, PhoneInHandDetector.getInstance());
        adjuster.start(new StepProvider.Listener() {
            @Override
            public void onMovement() {
                calls.add("moving");
            }

            @Override
            public void onStill() {
                calls.add("still");
            }
        });
        // Phase 0: 39 still windows give no "still"; phase 1: the 40th window gives "still"; phase
        // 2: three windows with a y-spike of 3 give "moving".
        int[] windows = {39, 1, 3};
        for (int phase = 0; phase < 3; phase++) {
            calls.clear();
            for (int i = 0; i < windows[phase]; i++) {
                // one window: two samples a little over a second apart
                adjuster.onSample(new AccelerometerData(0, new float[]{0f, phase == 2 ? 3f : 0f, 9.8f}, 0f));
                // 1001 ms of looper time pushes the second sample just past the one-second window.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
                adjuster.onSample(new AccelerometerData(0, new float[]{0f, 0f, 9.8f}, 0f));
                shadowOf(Looper.getMainLooper()).idle();
            }
            // calls is cleared at the start of each phase, so phase 1 sees only the callback the
            // 40th window triggers.
            assertEquals(phase > 0, calls.contains(phase == 2 ? "moving" : "still"));
        }
        adjuster.stop();
    }

    private static Beacon beacon(int minor, int rssi) {
        return new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2("2").setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).build();
    }

    /**
     * A BLE scan goes out once, at most 90 readings, RSSI as a magnitude and the layout only at a
     * MAC's first sighting; an AR frame's pose goes out as visual odometry with its yaw, the
     * first frame after start with no elapsed time.
     */
    @Test
    public void messageFromReadingsAndArPose() {
        MessageGenerator generator = new MessageGenerator(42);
        generator.buildingInfo = new BuildingData.Builder().from(new Building.Builder().identifier("7169").build()).build();
        // Both lists start empty, so every MAC is at its first sighting.
        generator.seenWifiMacs = new ArrayList<>();
        generator.seenBleMacs = new ArrayList<>();
        List<Beacon> beacons = new ArrayList<>();
        for (int minor = 1; minor <= 95; minor++) {
            // RSSI is -60 - minor % 20, so minor 1 gives -61.
            beacons.add(beacon(minor, -60 - minor % 20));
        }
        PhoneInHandDetector.getInstance().onBeaconsRanged(new BleScanData(1000, beacons));
        Messages.RadioReadingSet ble = generator.buildMessage(null).getSet().getBle();
        assertEquals(90, ble.getReadingsCount());
        // The MAC packs major << 16 | minor: 2 << 16 | 1 = 131073.
        assertEquals((2 << 16) | 1, ble.getReadings(0).getMac());
        assertEquals(61, ble.getReadings(0).getRssi());
        assertEquals("f7826da6-4fa2-4e98-8024-bc5b71e0893e", ble.getReadings(0).getLayout());
        // A second message with no new scan carries no BLE set, so each scan goes out only once.
        assertFalse(generator.buildMessage(null).getSet().hasBle());
        // Minor 1 again: its MAC has been seen, so its layout is empty.
        PhoneInHandDetector.getInstance().onBeaconsRanged(new BleScanData(2000, beacons.subList(0, 1)));
        assertEquals("", generator.buildMessage(null).getSet().getBle().getReadings(0).getLayout());

        // Visual-odometry motion mode lets the AR session controller run; BY_FOOT is set back
        // afterwards.
        ScanSettings.setMotionMode(LocationRequest.MotionMode.BY_FOOT_VISUAL_ODOMETRY);
        // The error callback throws, so any AR error fails the test.
        ArSessionController controller = ArSessionController.create(RuntimeEnvironment.getApplication(), e -> {
            throw new AssertionError(e.getMessage());
        });
        controller.start();
        // With w = √0.5 ≈ 0.7071, the quaternion (0, half, 0, half) is a rotation of
        // 2·acos(0.7071) = 90° about the y axis.
        float half = (float) Math.sqrt(0.5);
        // a quarter turn about the vertical axis, 1 m right, 2 m up, 3 m back
        Session.feed(new Frame(5_000_000_000L, TrackingState.TRACKING, new Pose(new float[]{1, 2, 3}, new float[]{0, half, 0, half})));
        // 150 ms of looper time lets the fed frame be processed before stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        controller.stop();
        ScanSettings.setMotionMode(LocationRequest.MotionMode.BY_FOOT);
        assertEquals(0f, PhoneInHandDetector.getInstance().getPoseSample().dt, 0f);
        Messages.VisualOdometryReading odometry = generator.buildMessage(null).getSet().getVisualOdometry();
        assertEquals(5_000_000_000L, odometry.getTimestamp());
        // Pose (1, 2, 3) goes out as x = 1, y = 3, z = 2, with y and z swapped.
        assertEquals(Arrays.asList(1f, 3f, 2f), Arrays.asList(odometry.getCameraPose().getX(), odometry.getCameraPose().getY(), odometry.getCameraPose().getZ()));
        // The quarter turn gives a yaw of π/2.
        assertEquals(Math.PI / 2, odometry.getCameraPose().getYaw(), 1e-5);
    }
}
