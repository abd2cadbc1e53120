// Stand-in for the engine's texture: a GL texture made from a Bitmap on first bind and refilled from A,R,G,B bytes by updateBuffer; or a GL_TEXTURE_EXTERNAL_OES name that someone else (a video surface) owns.
package app.model;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

public class BitmapTexture {
    boolean dynamic;
    private final Bitmap bitmap;
    private final int width, height;
    private final int target;
    private final boolean external;
    private int glId;
    private byte[] pixels;
    private ByteBuffer rgba;

    public BitmapTexture(Bitmap bitmap, boolean dynamic) {
        this.bitmap = bitmap;
        this.dynamic = dynamic;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        target = GLES20.GL_TEXTURE_2D;
        external = false;
    }

    BitmapTexture(int externalTextureId) {
        bitmap = null;
        dynamic = true;
        width = 0;
        height = 0;
        target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        external = true;
        glId = externalTextureId;
    }

    /** GL thread: binds to texture unit `unit`, creating the texture from the bitmap the first time. */
    public void bind(int unit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        if (glId == 0) {
            create();
        }
        GLES20.glBindTexture(target, glId);
    }

    private void create() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        glId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /** GL thread: refills the whole texture from width * height pixels given as bytes A,R,G,B (from index 0). */
    public void updateBuffer(ByteBuffer argb) {
        int n = width * height * 4;
        if (pixels == null) {
            pixels = new byte[n];
            rgba = ByteBuffer.allocateDirect(n);
        }
        ByteBuffer src = argb.duplicate();
        src.position(0);
        src.get(pixels, 0, n);
        for (int i = 0; i < n; i += 4) {
            byte a = pixels[i];
            pixels[i] = pixels[i + 1];
            pixels[i + 1] = pixels[i + 2];
            pixels[i + 2] = pixels[i + 3];
            pixels[i + 3] = a;
        }
        rgba.position(0);
        rgba.put(pixels);
        rgba.position(0);
        if (glId == 0) {
            create();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
    }

    /** GL thread: deletes the texture (an external one stays with its owner). */
    public void release() {
        if (!external && glId != 0) {
            GLES20.glDeleteTextures(1, new int[] {glId}, 0);
        }
        glId = 0;
    }
}
