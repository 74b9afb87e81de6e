/*
 * Runs InitializeTask against the server started by MedricsServer. The key is stored in Hawk and
 * the certificate bytes are placed in SehirHastaneleriApp.sslCertificate, both taken from system
 * properties. login() executes the task on the thread pool, waits for it, and then drains the main
 * looper so the callback runs. The callback stores either the result or the error code in fields
 * that the tests assert: one test uses the right key, the other a wrong key and then no
 * certificate.
 */
package tr.gov.dalrolix.konyasehirhastanesi.controllers.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import app.map.callback.ResultCallback;
import app.map.model.InitializeResult;

import java.io.File;
import java.nio.file.Files;

import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.medrics.MedricsServer;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.services.SehirHastaneleriApp;

@RunWith(RobolectricTestRunner.class)
public class InitializeTaskTest {
    private InitializeResult result;
    /**
     * Integer rather than int, so that null means onError was never called.
     */
    private Integer errorCode;

    @Before
    public void setUp() throws Exception {
        MedricsServer.start();
        // The key comes from the medrics.key system property, so the test run must define it. The
        // tests rely on the task reading it from Hawk under medricsKey.
        Hawk.put("medricsKey", System.getProperty("medrics.key"));
        // The certificate file is resolved under the firebase.storage.dir property using
        // CERT_PATH. It is reloaded before each test because the refusal test sets this static
        // field to null.
        SehirHastaneleriApp.sslCertificate = Files.readAllBytes(new File(System.getProperty("firebase.storage.dir"), MedricsServer.CERT_PATH).toPath());
    }

    private void login(ELanguage language) throws Exception {
        InitializeTask task = new InitializeTask(RuntimeEnvironment.getApplication(), new ResultCallback<InitializeResult>() {
            @Override
            public void onError(int code, String description) {
                errorCode = code;
            }

            @Override
            public void onSuccess(InitializeResult initializeResult) {
                result = initializeResult;
            }
        }, language);
        // get() blocks only until the background work ends, while onPostExecute is posted to the
        // main looper. The idle() call below is what actually delivers the callback.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDailyKeyOverTheTrustedCertificateGetsTheCredentialsAndTheHospital() throws Exception {
        login(ELanguage.EN);
        assertNull(errorCode);
        assertNotNull(result.getZaltarenCredentials().getUser());
        assertNotNull(result.getZaltarenCredentials().getPassword());
        assertNotNull(result.getZaltarenCredentials().getLbKey());
        assertNotNull(result.getHospital().getTitle());
    }

    @Test
    public void aWrongKeyOrNoCertificateIsRefused() throws Exception {
        Hawk.put("medricsKey", "not-the-key");
        login(ELanguage.TR);
        // A wrong key yields no result and onError with code 1003.
        assertNull(result);
        assertEquals(1003, (int) errorCode);

        // without the downloaded certificate the connection trusts nothing
        Hawk.put("medricsKey", System.getProperty("medrics.key"));
        SehirHastaneleriApp.sslCertificate = null;
        // Resetting errorCode means the next assertion can only pass if the second login reports
        // its own error.
        errorCode = null;
        login(ELanguage.TR);
        assertNull(result);
        assertNotNull(errorCode);
    }
}
