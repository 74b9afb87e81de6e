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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.map.model.PlaceInfo;

import com.google.zxing.integration.android.IntentIntegrator;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import lib.app.common.base.data.storage.LocalStorage;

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
import stubs.medrics.MedricsServer;
import stubs.sdkcloud.SdkCloudServer;
import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.FacilityDetailFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.LanguageSplashFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.PharmacyFragment;
import tr.gov.dalrolix.konyasehirhastanesi.fragments.main.UsefulInformationFragment;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

/** The app as the launcher starts it, against the stand-in servers. All in one sandbox: native-lib loads once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        MedricsServer.start();
        SdkCloudServer.start();
        ConnectivityServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static MainActivity launch() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        waitFor(() -> LocalStorage.get("hospital", null) != null || ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    private static Fragment page(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private static String text(View root, int id) {
        return ((TextView) ((android.view.ViewGroup) root.findViewById(id)).getChildAt(0)).getText().toString();
    }

    private static Dialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
        return dialog;
    }

    @Test
    public void startStoresTheKeyAndTheCertificateAndOpensTheSplashPageWithTheLogin() throws Exception {
        MainActivity activity = launch();

        assertEquals(System.getProperty("medrics.key"), LocalStorage.get("medricsKey", null));
        assertTrue(page(activity) instanceof LanguageSplashFragment);
        View splash = page(activity).requireView();
        // no stored language: the device's (en) picks English
        assertEquals("Indoor navigation", text(splash, R.id.card_view_hospital));
        assertEquals("Useful information", text(splash, R.id.card_view_useful_information));
        assertNotNull(splash.findViewWithTag(ELanguage.TR));
        assertNotNull(LocalStorage.get("zaltarenUser", null));
        assertNotNull(LocalStorage.get("lbKey", null));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, splash.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void theSecondTapOnALanguageStoresItAndRestartsInIt() throws Exception {
        LocalStorage.put("hawkLanguage", "TR");
        MainActivity activity = launch();
        View splash = page(activity).requireView();
        assertEquals("Hastane içi navigasyon", text(splash, R.id.card_view_hospital));

        View english = splash.findViewWithTag(ELanguage.EN);
        english.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        english.performClick();
        assertEquals("EN", LocalStorage.get("hawkLanguage", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitFor(() -> page(restarted) != null);
        assertEquals("Indoor navigation", text(page(restarted).requireView(), R.id.card_view_hospital));
    }

    @Test
    public void aRefusedLoginAsksToRetryAndTheRetryLogsIn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        LocalStorage.put("medricsKey", "not-the-key");
        controller.start().resume().visible();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog retry = dialog("Error");
        assertFalse(shadowOf(retry).isCancelable());
        assertNull(LocalStorage.get("hospital", null));

        LocalStorage.put("medricsKey", System.getProperty("medrics.key"));
        retry.findViewById(R.id.button_positive).performClick();
        waitFor(() -> LocalStorage.get("hospital", null) != null);
    }

    @Test
    public void aMissingCertificateEndsInAnErrorWhoseOkCloses() throws Exception {
        String bucket = System.getProperty("firebase.storage.dir");
        System.setProperty("firebase.storage.dir", Files.createTempDirectory("empty-bucket").toString());
        try {
            MainActivity activity = launch();
            Dialog error = dialog("Error");
            assertFalse(shadowOf(error).isCancelable());
            assertNull(page(activity));
            error.findViewById(R.id.button_positive).performClick();
            assertTrue(activity.isFinishing());
        } finally {
            System.setProperty("firebase.storage.dir", bucket);
        }
    }

    @Test
    public void usefulInformationCardsOpenTheHospitalAndThePharmacyPages() throws Exception {
        MainActivity activity = launch();
        page(activity).requireView().findViewById(R.id.card_view_useful_information).performClick();
        assertTrue(page(activity) instanceof UsefulInformationFragment);

        page(activity).requireView().findViewById(R.id.card_view_hospital).performClick();
        assertTrue(page(activity) instanceof FacilityDetailFragment);
        activity.onBackPressed();
        page(activity).requireView().findViewById(R.id.card_view_pharmacy).performClick();
        assertTrue(page(activity) instanceof PharmacyFragment);
    }

    @Test
    public void backGoesToTheSplashPageWhichAsksBeforeClosing() throws Exception {
        MainActivity activity = launch();
        page(activity).requireView().findViewById(R.id.card_view_useful_information).performClick();
        activity.onBackPressed();
        assertTrue(page(activity) instanceof LanguageSplashFragment);

        activity.onBackPressed();
        Dialog close = dialog("Exit");
        close.findViewById(R.id.button_negative).performClick();
        assertFalse(close.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aScannedKioskCodeOpensNavigationAtItsPoiAndACancelledScanStartsNothing() throws Exception {
        MainActivity activity = launch();
        View kiosk = page(activity).requireView().findViewById(R.id.image_button_kiosk);
        kiosk.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.intent, scan);
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        kiosk.performClick();
        scan = shadowOf(activity).getNextStartedActivity();
        // as zxing's CaptureActivity returns a read code
        Intent read = new Intent(scan.getAction()).putExtra("SCAN_RESULT", "KSH-KIOSK-FLOOR1")
                .putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, read);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), navigation.getComponent().getClassName());
        PlaceInfo hospital = LocalStorage.get("hospital", null);
        assertEquals(hospital.getCategoryId(), navigation.getStringExtra("buildingIdentifier"));
        assertEquals("204", navigation.getStringExtra("poiIdentifier"));
        assertEquals(ELanguage.EN.ordinal(), navigation.getIntExtra("languageIndex", -1));
    }
}
