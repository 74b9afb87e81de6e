/*
 * Picasso transformation that scales a bitmap to a target width while keeping its height-to-width
 * ratio.
 */
package app.map.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class AspectRatioResizeTransform implements Transformation {
    int width;
    public AspectRatioResizeTransform(int width){
        this.width = width;
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        double ratio = (double) bitmap.getHeight() / (double) bitmap.getWidth();
        // Example: a 200x100 source at width 50 gives a ratio of 0.5 and a height of 25.
        int finalHeight = (int) (this.width * ratio);

        // A width of zero or less makes the height zero or less too, so both become 100; changing
        // the field also changes key().
        if(this.width <= 0){
            this.width = 100;
        }
        if(finalHeight <= 0){
            finalHeight = 100;
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, this.width, finalHeight, false);
        // Picasso requires the input to be recycled when another bitmap is returned;
        // createScaledBitmap may return the input itself, which must stay usable.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }

    @Override
    public String key() {
        // The width is part of the key, so the cache keeps one bitmap per target width.
        return "KeepAspectRatioTransform" + width;
    }
}
