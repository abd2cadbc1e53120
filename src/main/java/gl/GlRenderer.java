package gl;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.model.BitmapTexture;
import app.model.Frustum;
import app.model.Matrix4;
import app.model.RenderTarget;
import app.model.Renderer;
import app.model.TextureCache;
import app.model.WorldObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the GL renderers: a perspective camera at the origin looking down -z, a pipeline that
 * draws meshes into a frame buffer, the EGL context the renderer was made in, a depth test state
 * and a queue of tasks run on the GL thread before each frame. Build it on the GL thread.
 */
public class GlRenderer {

    /** Tangent of half the vertical field of view. */
    private static final float FOV_TAN = 0.5f;
    private static final float NEAR = 1f;
    private static final float FAR = 10000f;

    protected int width, height;
    protected Frustum frustum;
    protected Pipeline pipeline;
    protected GlContext glContext;
    protected DepthState depthState;
    private final TaskQueue taskQueue = new TaskQueue();

    public GlRenderer(int width, int height) {
        this.width = width;
        this.height = height;
        pipeline = new Pipeline();
        glContext = new GlContext();
        depthState = new DepthState();
    }

    /**
     * The area, in world units at the given depth (negative z), that fills dest on screen, y up.
     * Layers laid out in it cover the frame exactly.
     */
    public RectF computeProjection(Rect dest, float depth) {
        float halfHeight = Math.abs(depth) * FOV_TAN;
        float halfWidth = halfHeight * dest.width() / dest.height();
        return new RectF(-halfWidth, -halfHeight, halfWidth, halfHeight);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Tasks posted here run on the GL thread before the next frame is drawn. */
    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    /** Drops the tasks still queued; subclasses free their GL objects. */
    public void release() {
        taskQueue.clear();
    }

    public static class TaskQueue {
        private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

        public void post(Runnable task) {
            tasks.add(task);
        }

        void runAll() {
            Runnable task;
            while ((task = tasks.poll()) != null) {
                task.run();
            }
        }

        void clear() {
            tasks.clear();
        }
    }

    /** The EGL context current when the renderer was made; makeCurrent() switches to it and releaseCurrent() back. */
    public static class GlContext {
        private final EGLDisplay display;
        private final EGLContext context;
        private final EGLSurface draw, read;
        private EGLDisplay savedDisplay;
        private EGLContext savedContext;
        private EGLSurface savedDraw, savedRead;

        GlContext() {
            display = EGL14.eglGetCurrentDisplay();
            context = EGL14.eglGetCurrentContext();
            draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        }

        public void makeCurrent() {
            savedContext = EGL14.eglGetCurrentContext();
            if (context == null || context.equals(EGL14.EGL_NO_CONTEXT) || context.equals(savedContext)) {
                savedContext = null;
                return;
            }
            savedDisplay = EGL14.eglGetCurrentDisplay();
            savedDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            savedRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGL14.eglMakeCurrent(display, draw, read, context);
        }

        public void releaseCurrent() {
            if (savedContext == null) {
                return;
            }
            if (savedContext.equals(EGL14.EGL_NO_CONTEXT)) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            } else {
                EGL14.eglMakeCurrent(savedDisplay, savedDraw, savedRead, savedContext);
            }
            savedContext = null;
        }
    }

    /** Depth test with nearer-or-equal passing, so later layers at the same depth draw over. */
    public static class DepthState {
        private boolean enabled;

        public void enable() {
            enabled = true;
        }

        public void apply() {
            if (enabled) {
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            } else {
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            }
        }
    }

    /**
     * Draws each mesh with its own shader: attribute "position" (x,y,z) and "texture0" (u,v),
     * uniform "modelViewProjectionMatrix", samplers "textureUnit0".. on the mesh's textures.
     */
    public class Pipeline {
        private final List<WorldObject> drawables = new ArrayList<>();
        private final List<DepthState> renderState = new ArrayList<>();
        private final float[] projection = new float[16];
        private final float[] world = new float[16];
        private final float[] mvp = new float[16];
        private final Matrix4 worldMatrix = new Matrix4();
        private float[] lastTriangles;
        private FloatBuffer vertices;
        private Frustum target;
        private float red, green, blue;
        private boolean running;

        public void setTarget(Frustum target) {
            this.target = target;
        }

        /** Colour the frame is cleared to, 0..255 each. */
        public void setClearColor(int r, int g, int b) {
            red = r / 255f;
            green = g / 255f;
            blue = b / 255f;
        }

        public void addDrawable(WorldObject mesh) {
            if (mesh != null) {
                drawables.add(mesh);
            }
        }

        public void clearDrawables() {
            drawables.clear();
        }

        public List<DepthState> getRenderState() {
            return renderState;
        }

        /** Sets the camera for the renderer's size. */
        public void build() {
            float aspect = height > 0 ? width / (float) height : 1f;
            float top = NEAR * FOV_TAN;
            Matrix.frustumM(projection, 0, -top * aspect, top * aspect, -top, top, NEAR, FAR);
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public void releaseState() {
            renderState.clear();
        }

        public void release() {
            drawables.clear();
            vertices = null;
            lastTriangles = null;
        }

        /** GL thread: runs the queued tasks, then draws every mesh into frame, which the caller has bound. */
        public void render(Frustum frame) {
            taskQueue.runAll();
            if (!running) {
                return;
            }
            GLES20.glClearColor(red, green, blue, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            for (int i = 0; i < renderState.size(); i++) {
                renderState.get(i).apply();
            }
            for (int i = 0; i < drawables.size(); i++) {
                draw(drawables.get(i));
            }
        }

        private void draw(WorldObject mesh) {
            RenderTarget shader = mesh.getRenderTarget();
            if (shader == null) {
                return;
            }
            float[] triangles = Renderer.getTriangles(mesh);
            if (triangles.length == 0) {
                return;
            }
            if (triangles != lastTriangles || vertices == null) {
                vertices = ByteBuffer.allocateDirect(triangles.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                vertices.put(triangles);
                lastTriangles = triangles;
            }
            mesh.computeWorldMatrix(worldMatrix);
            for (int r = 0; r < 4; r++) {
                System.arraycopy(worldMatrix.mat[r], 0, world, r * 4, 4);
            }
            Matrix.multiplyMM(mvp, 0, projection, 0, world, 0);
            shader.setUniformMatrix("modelViewProjectionMatrix", mvp);
            int[] textures = Renderer.getTextureIds(mesh);
            for (int i = 0; i < textures.length; i++) {
                shader.setUniform("textureUnit" + i, i);
            }
            int program = shader.use();
            for (int i = 0; i < textures.length; i++) {
                BitmapTexture texture = TextureCache.getInstance().getTexture(textures[i]);
                if (texture != null) {
                    texture.bind(i);
                }
            }
            int position = GLES20.glGetAttribLocation(program, "position");
            int uv = GLES20.glGetAttribLocation(program, "texture0");
            if (position >= 0) {
                vertices.position(0);
                GLES20.glEnableVertexAttribArray(position);
                GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, vertices);
            }
            if (uv >= 0) {
                vertices.position(3);
                GLES20.glEnableVertexAttribArray(uv);
                GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 20, vertices);
            }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, triangles.length / 5);
            if (position >= 0) {
                GLES20.glDisableVertexAttribArray(position);
            }
            if (uv >= 0) {
                GLES20.glDisableVertexAttribArray(uv);
            }
        }
    }
}
