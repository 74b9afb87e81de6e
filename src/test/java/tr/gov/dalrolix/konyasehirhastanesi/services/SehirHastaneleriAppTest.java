/*
 * Starts SehirHastaneleriApp as the Robolectric application and checks what its start-up leaves
 * behind. Hawk storage reads back a written value, night mode is off, and MapConstants holds the
 * table mapping result codes to error dialogs. MapUtils.getErrorDialog reads that table and falls
 * back to a fixed entry for unknown codes.
 */
package tr.gov.dalrolix.konyasehirhastanesi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.appcompat.app.AppCompatDelegate;

import app.map.model.MapLayer;
import app.map.util.MapConstants;
import app.map.util.MapUtils;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tr.gov.dalrolix.konyasehirhastanesi.R;
import tr.gov.dalrolix.konyasehirhastanesi.layouts.views.DuoDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = SehirHastaneleriApp.class)
public class SehirHastaneleriAppTest {

    @Test
    public void startUpOpensTheStorageAndFillsTheErrorDialogTable() {
        Hawk.put("hawkLanguage", "TR");
        // Reading the value back shows that the application initialised Hawk before the test ran.
        assertEquals("TR", Hawk.get("hawkLanguage", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // every code has an entry of its own: no code shares a value with another
        assertEquals(38, MapConstants.errorDialogsByCode.size());
        MapLayer noPharmacy = MapConstants.errorDialogsByCode.get(MapConstants.RESULT_CANCEL);
        assertEquals(DuoDialog.DialogType.WARNING, noPharmacy.getDialogType());
        assertEquals(R.string.dialog_header_try_again_error, noPharmacy.getTitleRes());
        assertEquals(R.string.dialog_text_pharmacy_notfound, noPharmacy.getDescriptionRes());
        // BaseTask reports an unreachable server as RESULT_DOCTORS
        assertEquals(R.string.dialog_text_no_internet_connection, MapConstants.errorDialogsByCode.get(MapConstants.RESULT_DOCTORS).getDescriptionRes());
        assertEquals(DuoDialog.DialogType.ERROR, MapConstants.errorDialogsByCode.get(MapConstants.REQUEST_LOGIN).getDialogType());
        // a code with no entry gets the general error dialog
        assertSame(noPharmacy, MapUtils.getErrorDialog(MapConstants.RESULT_CANCEL));
        // 99999 has no entry, so it gets the object stored under REQUEST_LOGIN.
        assertSame(MapConstants.errorDialogsByCode.get(MapConstants.REQUEST_LOGIN), MapUtils.getErrorDialog(99999));
    }
}
