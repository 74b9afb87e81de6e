/*
 * Checks two MapUtils helpers under Robolectric. The first turns an indication into a sentence in
 * each app language. The second derives the service key from a stored key and the current UTC
 * date.
 */
package app.map.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import es.zaltaren.sdk.model.directions.Indication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.gov.dalrolix.konyasehirhastanesi.models.enums.ELanguage;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {

    @Test
    public void indicationsReadInTheOrderOfEachLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        Indication turn = new Indication.Builder().setInstructionType(Indication.Action.TURN)
                .setOrientationType(Indication.Orientation.SHARP_LEFT).setDistance(2.1).build();
        Indication down = new Indication.Builder().setInstructionType(Indication.Action.CHANGE_FLOOR)
                .setDistanceToNextLevel(-2).build();

        // The qualifier switch picks the resource locale. The test expects 2.1 metres to read as 3
        // and SHARP_LEFT as a plain left turn.
        RuntimeEnvironment.setQualifiers("tr");
        assertEquals("Sola dönün ve 3 metre ilerleyin", MapUtils.describeIndication(context, ELanguage.TR, turn));
        // A level distance of -2 means going down two floors: the sign sets the direction and the
        // magnitude the count.
        assertEquals("2 kat aşağı inin", MapUtils.describeIndication(context, ELanguage.TR, down));
        RuntimeEnvironment.setQualifiers("en");
        assertEquals("Turn left then go ahead 3 metres", MapUtils.describeIndication(context, ELanguage.EN, turn));
        assertEquals("Go down 2 floors", MapUtils.describeIndication(context, ELanguage.EN, down));
    }

    @Test
    public void theServiceKeyHashesDayStoredKeyAndMonthInUtc() throws Exception {
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        Hawk.put("medricsKey", "native-key");

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Builds the expected input: day of month, stored key, then Calendar.MONTH, which is
        // zero-based, so March contributes 2.
        String text = utc.get(Calendar.DAY_OF_MONTH) + "native-key" + utc.get(Calendar.MONTH);
        String hash = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        String key = MapUtils.buildKey();
        assertEquals(hash.replaceAll("[+/=]", ""), key);
        // A 16-byte MD5 digest encodes to 22 Base64 characters plus two padding signs, so the
        // stripped key has at most 22 word characters.
        assertEquals(true, key.matches("\\w{20,22}"));
    }
}
