package lib.app.common.base.data.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.map.model.PlaceInfo;
import app.map.model.ResourceEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;
import tr.gov.dalrolix.konyasehirhastanesi.models.enums.EResourceType;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    private static void start(Context context, List<String> log) {
        // as SehirHastaneleriApp.onCreate sets the storage up at each process start
        LocalStorageBuilder builder = LocalStorage.create(context);
        builder.setLogListener(log::add);
        builder.init();
    }

    @Test
    public void storedValuesComeBackAfterARestart() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> log = new ArrayList<>();
        start(context, log);

        PlaceInfo hospital = new PlaceInfo();
        hospital.setTitle("Şehir Hastanesi");
        hospital.setPhone("0332 000 00 00");
        hospital.setLatitude(37.9);
        List<ResourceEntry> latest = new ArrayList<>();
        latest.add(new ResourceEntry("poi-1", EResourceType.POI));
        latest.add(new ResourceEntry("cat-2", EResourceType.POICATEGORY));
        LocalStorage.put("hawkLanguage", ELanguage.EN.toString());
        LocalStorage.put("shouldShowRequestPermissionRationale", false);
        LocalStorage.put("hospital", hospital);
        LocalStorage.put("latestSearch", latest);
        LocalStorage.put("lbKey", "K");
        LocalStorage.delete("lbKey");

        start(context, log);

        assertEquals(ELanguage.EN, ELanguage.valueOf(LocalStorage.get("hawkLanguage", null)));
        assertEquals(Boolean.FALSE, LocalStorage.get("shouldShowRequestPermissionRationale"));
        PlaceInfo place = LocalStorage.get("hospital", null);
        assertEquals("Şehir Hastanesi", place.getTitle());
        assertEquals("0332 000 00 00", place.getPhone());
        assertEquals(37.9, place.getLatitude(), 0);
        List<ResourceEntry> entries = LocalStorage.get("latestSearch");
        assertEquals(2, entries.size());
        assertEquals("cat-2", entries.get(1).getName());
        assertEquals(EResourceType.POICATEGORY, entries.get(1).getType());
        assertEquals("", LocalStorage.getString("lbKey", ""));
        assertNull(LocalStorage.get("medricsKey"));
        assertTrue(log.size() > 0);
    }
}
