package tr.gov.dalrolix.konyasehirhastanesi.layouts.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * Two-button dialog tinted by its type. Setters can be chained and called before show(). Values
 * are cached and applied to the views in onCreate.
 */
public class DuoDialog extends Dialog implements android.view.View.OnClickListener {

    private DialogType dialogType;

    private ImageView iconView;
    private Button positiveButton, negativeButton;
    private TextView titleView;
    private TextView descriptionView;

    private ActionListener positiveListener;
    private ActionListener negativeListener;

    private String description;
    private String negativeText;
    private String positiveText;
    private String title;
    private boolean negativeVisible;

    /**
     * The type is read only in onCreate, so it fixes the icon and colour for the dialog's life.
     */
    public DuoDialog(Context context, DialogType type) {
        super(context, R.style.duo_dialog_style);
        dialogType = type;
    }

    /**
     * This sets the description of the dialog
     * @param description the description
     */
    public DuoDialog setDescription(String description){
        // A null description is stored but leaves any text already shown unchanged.
        this.description = description;
        // just set description if set up completed already
        if (descriptionView != null && description != null){
            descriptionView.setText(description);
        }
        return this;
    }

    /**
     * This sets the negative text of the dialog, it sets also {@link #setNegativeVisible(boolean)} to true
     * @param negativeText the negative text
     */
    public DuoDialog setNegativeText(String negativeText){
        // Before onCreate only the text is stored. onCreate later calls this again, which then
        // makes the button visible.
        this.negativeText = negativeText;
        // just set text if set up completed already
        if (negativeButton != null && negativeText != null){
            setNegativeVisible(true);
            negativeButton.setText(this.negativeText);
        }
        return this;
    }

    /**
     * This sets the action listener which will be executed once the positive button is pressed
     * @param listener ActionListener to be executed
     */
    public DuoDialog setPositiveListener(ActionListener listener) {
        positiveListener = listener;
        return this;
    }

    /**
     * Set's the action listener which will be executed once the negative button is pressed
     * @param listener ActionListener to be executed
     */
    public DuoDialog setNegativeListener(ActionListener listener){
        negativeListener = listener;
        return this;
    }

    /**
     * This sets the positive text of the dialog
     * @param positiveText the positive text which should be set to the positive button
     */
    public DuoDialog setPositiveText(String positiveText){
        this.positiveText = positiveText;
        // just set text if button is set up and text available
        if (positiveButton != null && positiveText != null){
            positiveButton.setText(positiveText);
        }
        return this;
    }

    /**
     * Set's the title of the dialog
     * @param title the title
     */
    public DuoDialog setDialogTitle(String title) {
        this.title = title;
        // just set text if title view is set up and title available
        if (titleView != null && title != null){
            titleView.setText(title);
        }
        return this;
    }

    /**
     * Sets the visibility of the negative button or shows the negative button
     * @param visible is negative button visible
     */
    public DuoDialog setNegativeVisible(boolean visible) {
        // Before onCreate this is only remembered. onCreate applies it once the button exists.
        negativeVisible = visible;
        if (negativeButton != null)
            negativeButton.setVisibility(negativeVisible? View.VISIBLE: View.GONE);
        return this;
    }

    /**
     * Listener for the dialog's buttons
     * Either the positive listener or the negative listener will be called
     * The dialog will get dismissed after the actionListener gets executed
     * @param v the view which has been clicked.
     */
    @Override
    public void onClick(View v) {
        // negative button clicked
        if (v.getId() == R.id.button_negative) {
            // executing actionListener
            if (negativeListener != null)
                negativeListener.onAction();
            // dismissing the dialog
            dismiss();
        }
        // positive button clicked
        else if (v.getId() == R.id.button_positive) {
            // executing actionListener
            if (positiveListener != null)
                positiveListener.onAction();
            // dismissing the dialog
            dismiss();
        }
    }

    /**
     * This gets called once the dialog gets created
     * Here you must set up the content view
     * Other set up tasks like binding variables to views
     * @param savedInstanceState Bundle: the state of the instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.duo_dialog);

        // assigning views
        iconView = findViewById(R.id.image_view_dialog_icon);
        positiveButton = findViewById(R.id.button_positive);
        negativeButton = findViewById(R.id.button_negative);
        titleView = findViewById(R.id.text_view_title);
        descriptionView = findViewById(R.id.text_view_description);

        int icon;
        String colorCode;

        // using switch statement to set a resource id for icon view src and a color string resource id to get the color code
        switch (dialogType){
            case ERROR:
                icon = R.drawable.icon_duo_dialog_error;
                colorCode = getContext().getString(R.string.color_code_error);
                break;
            case SUCCESS:
                icon = R.drawable.icon_duo_dialog_success;
                colorCode = getContext().getString(R.string.color_code_success);
                break;
            case QUESTION:
                icon = R.drawable.icon_duo_dialog_question;
                colorCode = getContext().getString(R.string.color_code_question);
                break;
            case WARNING:
                icon = R.drawable.icon_duo_dialog_warning;
                colorCode = getContext().getString(R.string.color_code_warning);
                break;
            // Any other type falls back to the error icon and colour.
            default:
                icon = R.drawable.icon_duo_dialog_error;
                colorCode = getContext().getString(R.string.color_code_error);
                break;
        }

        // setting drawable resource
        iconView.setImageResource(icon);

        // color of the icon's background
        ColorStateList csl = new ColorStateList(new int[][]{new int[0]},
                new int[]{Color.parseColor(colorCode)});
        // setBackgroundTintList needs API level 21 or higher.
        iconView.setBackgroundTintList(csl);

        // setting this dialog as onClickListener to both buttons
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        // setting attributes
        setDialogTitle(title);
        setDescription(description);
        setNegativeVisible(negativeVisible);
        // Runs after setNegativeVisible, so any non-null negative text overrides an earlier
        // setNegativeVisible(false).
        setNegativeText(negativeText);
        setPositiveText(positiveText);
    }

    /**
     * represent the types of the dialog
     */
    public enum DialogType{
        ERROR, SUCCESS, QUESTION, WARNING
    }

    /**
     * Listener for the dialog
     */
    public interface ActionListener {
        /** method that will be called*/
        public void onAction();
    }
}
