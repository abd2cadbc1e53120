// Stand-in for the engine's frame buffer: an off-screen GL framebuffer (RGBA texture + 16-bit depth) that frames are drawn into; unbind() shows it on the current surface, readPixels() reads it back as ARGB.
package app.model;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class Frustum {
    /** Major version of the GL ES the frames are drawn with. */
    public static int level = 2;
    public int width, height;
    public float halfWidth, halfHeight;
    private int viewportWidth, viewportHeight;
    private int texture, framebuffer, renderbuffer;
    private int allocatedWidth, allocatedHeight;
    private RenderTarget present;
    private FloatBuffer quad;
    private IntBuffer readBuffer;

    public Frustum(int width, int height) {
        setSize(width, height);
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        halfWidth = width / 2f;
        halfHeight = height / 2f;
    }

    /** The area of the current surface unbind() shows the frame in. */
    public void setViewport(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    /** GL thread: draws go into the framebuffer from here, (re)made at width x height when needed. */
    public void bind() {
        if (framebuffer == 0 || allocatedWidth != width || allocatedHeight != height) {
            allocate();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
    }

    private void allocate() {
        deleteTexture();
        deleteFramebuffer();
        deleteRenderbuffer();
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        texture = id[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenRenderbuffers(1, id, 0);
        renderbuffer = id[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glGenFramebuffers(1, id, 0);
        framebuffer = id[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Logger.log("Framebuffer " + width + "x" + height + " incomplete", 0);
        }
        allocatedWidth = width;
        allocatedHeight = height;
    }

    /** GL thread: back to the surface, and the frame drawn over the viewport. */
    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
        if (texture == 0) {
            return;
        }
        if (present == null) {
            present = new RenderTarget(
                    "attribute vec2 aPos; varying vec2 vUv;\n"
                            + "void main() { vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }",
                    "precision mediump float; uniform sampler2D uTex; varying vec2 vUv;\n"
                            + "void main() { gl_FragColor = texture2D(uTex, vUv); }");
            present.setUniform("uTex", 0);
            quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            quad.put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1}).position(0);
        }
        boolean depthTest = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        int program = present.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        if (depthTest) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
    }

    /** GL thread: the frame as ARGB ints, top row first (width * height of them). */
    public void readPixels(int[] pixels) {
        int n = width * height;
        if (readBuffer == null || readBuffer.capacity() != n) {
            readBuffer = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        readBuffer.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, readBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        for (int y = 0; y < height; y++) {
            int row = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                // bytes R,G,B,A read little-endian give 0xAABBGGRR
                int c = readBuffer.get(y * width + x);
                pixels[row + x] = (c & 0xff00ff00) | ((c & 0xff) << 16) | ((c >> 16) & 0xff);
            }
        }
    }

    public void deleteTexture() {
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[] {texture}, 0);
            texture = 0;
        }
    }

    public void deleteFramebuffer() {
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
            framebuffer = 0;
        }
    }

    public void deleteRenderbuffer() {
        if (renderbuffer != 0) {
            GLES20.glDeleteRenderbuffers(1, new int[] {renderbuffer}, 0);
            renderbuffer = 0;
        }
    }
}
