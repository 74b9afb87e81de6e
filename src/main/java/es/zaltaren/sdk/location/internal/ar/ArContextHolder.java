package es.zaltaren.sdk.location.internal.ar;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Holds the context of the AR session and, on the main thread, an OpenGL ES 2 context with a small
 * off-screen surface, which the camera texture needs.
 */
final class ArContextHolder {
    final Context context;
    EGLContext eglContext;

    ArContextHolder(Context context) {
        this.context = context;
    }

    /**
     * Makes the GL context current on the thread that runs it.
     */
    static final class Setup implements Runnable {
        private final ArContextHolder holder;

        Setup(ArContextHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            if (holder.eglContext != null) {
                return;
            }
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE,
                    EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            holder.eglContext = context;
        }
    }
}
