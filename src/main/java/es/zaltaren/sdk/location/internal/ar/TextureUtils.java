package es.zaltaren.sdk.location.internal.ar;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Creates the external texture that the AR camera draws into.
 */
final class TextureUtils {
    private TextureUtils() {
    }

    static int[] createTextureNames() {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, names[0]);
        return names;
    }
}
