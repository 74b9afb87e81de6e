package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.map.callback.ResultCallback;
import app.map.model.KioskResult;
import stubs.medrics.MedricsServer;
import tr.gov.dalrolix.konyasehirhastanesi.services.SehirHastaneleriApp;

@RunWith(RobolectricTestRunner.class)
public class KioskTaskTest {
    private String poi;
    private Integer errorCode;

    @Before
    public void setUp() throws Exception {
        MedricsServer.start();
        SehirHastaneleriApp.rawBytes = Files.readAllBytes(new File(System.getProperty("firebase.storage.dir"), MedricsServer.CERT_PATH).toPath());
    }

    private void scan(String code) throws Exception {
        new KioskTask(RuntimeEnvironment.getApplication(), new ResultCallback<KioskResult>() {
            @Override
            public void onSuccess(KioskResult result) {
                poi = result.getPoiIdentifier();
            }

            @Override
            public void onError(int code, String message) {
                errorCode = code;
            }
        }, code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aKioskCodeGivesItsPoiAndAnUnknownOneAnError() throws Exception {
        scan("KSH-KIOSK-FLOOR1");
        assertEquals("204", poi);
        poi = null;
        scan("not a kiosk");
        assertNull(poi);
        assertEquals(2001, (int) errorCode);
    }
}
