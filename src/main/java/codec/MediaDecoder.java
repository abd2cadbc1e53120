package codec;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import app.gl.DecoderHelper;

/**
 * GLES 2 window surface on an encoder's input Surface (EGL_RECORDABLE_ANDROID). Frames drawn
 * while it is current reach the encoder on swapBuffers() with the time set by
 * setPresentationTime().
 */
public class MediaDecoder {

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface windowSurface;

    public MediaDecoder(Surface surface) {
        this(surface, EGL14.EGL_NO_CONTEXT);
    }

    /** shared: a context whose textures (e.g. a camera preview) this one draws from; may be null. */
    public MediaDecoder(Surface surface, EGLContext shared) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLConfig config = DecoderHelper.chooseConfig(display, EGL_RECORDABLE_ANDROID, 1);
        context = EGL14.eglCreateContext(display, config, shared != null ? shared : EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        windowSurface = EGL14.eglCreateWindowSurface(display, config, surface, new int[] {EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, windowSurface, windowSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    /** Time of the next swapped frame, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, windowSurface, nsecs);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(display, windowSurface);
    }

    /** Frees the window surface and context; the shared EGL display stays initialised. */
    public void release() {
        if (display == null) {
            return;
        }
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, windowSurface);
        EGL14.eglDestroyContext(display, context);
        display = null;
    }
}
