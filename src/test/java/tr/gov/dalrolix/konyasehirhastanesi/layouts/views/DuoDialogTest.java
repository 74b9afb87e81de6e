/*
 * Checks DuoDialog and ImageDialog as shown on a plain Robolectric activity, through the views in
 * their layouts. One test walks every DialogType. It builds each dialog with the chained setters
 * and checks the icon tint, the texts, both buttons, and that the positive button runs its
 * listener and closes the dialog. The other tests check that a hidden negative button shows again
 * once it gets text, and that ImageDialog's OK button closes it.
 */
package tr.gov.dalrolix.konyasehirhastanesi.layouts.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.gov.dalrolix.konyasehirhastanesi.R;

@RunWith(RobolectricTestRunner.class)
public class DuoDialogTest {

    @Test
    public void eachTypeOpensWithItsColourTextsAndButtons() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Indexed by DialogType ordinal, so the array needs one entry per type, in the enum's
        // declaration order.
        int[] colours = {R.string.color_code_error, R.string.color_code_success, R.string.color_code_question, R.string.color_code_warning};
        for (DuoDialog.DialogType type : DuoDialog.DialogType.values()) {
            List<String> actions = new ArrayList<>();
            // Each setter returns the dialog, so the chain yields the instance shown below.
            DuoDialog dialog = new DuoDialog(activity, type)
                    .setDialogTitle("title " + type)
                    .setDescription("text " + type)
                    .setPositiveText("yes")
                    .setNegativeText("no")
                    .setPositiveListener(() -> actions.add("yes"))
                    .setNegativeListener(() -> actions.add("no"));
            dialog.show();

            ImageView icon = dialog.findViewById(R.id.image_view_dialog_icon);
            // The colour resource is a string holding a colour code. It is parsed with
            // Color.parseColor and compared with the icon's background tint.
            assertEquals(Color.parseColor(activity.getString(colours[type.ordinal()])), icon.getBackgroundTintList().getDefaultColor());
            assertEquals("title " + type, ((TextView) dialog.findViewById(R.id.text_view_title)).getText().toString());
            assertEquals("text " + type, ((TextView) dialog.findViewById(R.id.text_view_description)).getText().toString());
            Button negative = dialog.findViewById(R.id.button_negative);
            assertEquals(View.VISIBLE, negative.getVisibility());
            assertEquals("no", negative.getText().toString());
            Button positive = dialog.findViewById(R.id.button_positive);
            assertEquals("yes", positive.getText().toString());

            // A new actions list for each type proves that only the positive listener ran, and ran
            // once.
            positive.performClick();
            assertEquals(List.of("yes"), actions);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aOneButtonDialogHidesTheNegativeButton() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DuoDialog dialog = new DuoDialog(activity, DuoDialog.DialogType.WARNING)
                .setPositiveText("ok")
                .setNegativeVisible(false);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.button_negative).getVisibility());
        // Setting negative text after hiding the button makes it visible again, so it has to be
        // hidden after the last setNegativeText.
        dialog.setNegativeText("later");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.button_negative).getVisibility());
    }

    @Test
    public void imageDialogShowsItsTextAndOkClosesIt() {
        // setDescription returns the ImageDialog, so the text can be set during construction.
        ImageDialog dialog = new ImageDialog(Robolectric.setupActivity(Activity.class)).setDescription("kat planı");
        dialog.show();
        assertEquals("kat planı", ((TextView) dialog.findViewById(R.id.text_view_description)).getText().toString());
        // OK alone closes the dialog; no listener is set here.
        dialog.findViewById(R.id.button_ok).performClick();
        assertFalse(dialog.isShowing());
    }
}
