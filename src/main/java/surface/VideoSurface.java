package surface;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * An external OES texture with the SurfaceTexture and Surface a decoder, camera or virtual display
 * draws into. Create it, update it and destroy it on the GL thread whose context owns the texture.
 */
public class VideoSurface {

    private int texture;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    public VideoSurface() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        texture = id[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(texture);
        surface = new Surface(surfaceTexture);
    }

    /** Producers that do not set a size themselves (a virtual display) get width x height buffers. */
    public VideoSurface(int width, int height) {
        this();
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    /** GL name of the OES texture. */
    public int getTexture() {
        return texture;
    }

    /** Latches the newest frame into the texture. */
    public void updateTexImage() {
        surfaceTexture.updateTexImage();
    }

    /** Latches the newest frame and writes its 4x4 texture transform into matrix. */
    public void updateTexImage(float[] matrix) {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(matrix);
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /** Frees the Surface and SurfaceTexture; the texture stays until destroy(). */
    public void release() {
        surface.release();
        surfaceTexture.release();
    }

    /** Deletes the GL texture. */
    public void destroy() {
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[] {texture}, 0);
            texture = 0;
        }
    }
}
