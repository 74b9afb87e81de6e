package tr.gov.dalrolix.konyasehirhastanesi.layouts.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.map.util.AspectRatioResizeTransform;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * ImageDialog for showing an image
 */
public class ImageDialog extends Dialog {

    private ImageView imageView;
    private Button okButton;
    private TextView descriptionView;

    private String description;
    private String imageUrl;

    /**
     * Zero until the first layout pass measures the root view.
     */
    int imageWidth;

    public ImageDialog(Context context) {
        super(context, R.style.duo_dialog_style);
    }

    /**
     * This sets the description of the dialog
     * @param description the description
     */
    public ImageDialog setDescription(String description){
        this.description = description;
        // just set description if set up completed already
        if (descriptionView != null && description != null){
            descriptionView.setText(description);
        }
        return this;
    }

    /**
     * Does nothing until onCreate has found imageView. The layout listener calls this again with
     * the measured width, which resizes the image to fit the dialog.
     */
    public ImageDialog setImageUrl(String imageUrl){
        this.imageUrl  = imageUrl;
        if (imageView != null && imageUrl != null){
            RequestCreator requestCreator = Picasso.with(getContext()).load(this.imageUrl);
            requestCreator.transform(new AspectRatioResizeTransform(imageWidth));
            requestCreator.into(imageView);
        }
        return this;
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
        setContentView(R.layout.duo_image_dialog);
        // adding a global layout listener to the root view
        final View rootLayout = findViewById(R.id.root_layout);
        // Measured width is zero until layout runs, so the width is read here. The listener
        // removes itself so the image loads only once from it.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // getting the imageWidth of the dialog from measuredWidth and removing this listener afterwards
                        imageWidth = rootLayout.getMeasuredWidth();
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Reloads the stored URL now that imageWidth is known. Does nothing if no
                        // URL was set.
                        setImageUrl(imageUrl);

                    }
                });

        // assigning views
        imageView = findViewById(R.id.image_view_picture);
        okButton = findViewById(R.id.button_ok);
        descriptionView = findViewById(R.id.text_view_description);

        // listeners
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // setting attributes
        setDescription(description);
    }
}
