/*
 * Renders a single source, either a video decoded into a VideoSurface or a texture already in
 * TextureCache, through a TileScene into the frustum's offscreen buffers. The six-argument
 * constructor gives the renderer a unique key and, for TEX_VIDEO_ keys, registers the video
 * surface's texture under it. The mode, offset, UV-range, mask and source setters only take effect
 * if called before prepare, which builds the scene, picks shaders from the key prefix and modes,
 * creates the CropMatrix overlay and starts the pipeline. drawFrame then latches the newest video
 * frame and renders it, and readPixels copies the result out. Uniform setters do nothing before
 * prepare; the queue variants defer them to the task queue.
 */
package app.video;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import app.model.BitmapTexture;
import app.model.Frustum;
import app.model.RenderTarget;
import app.model.TextureCache;
import app.model.TextureMap;

import app.media.CropMatrix;
import app.media.VideoEditParam;

import app.util.AppContext;
import app.util.ResultTask;

import tiles.LayerTile;
import tiles.TileScene;

import surface.VideoSurface;
import gl.GlRenderer;

import java.util.concurrent.atomic.AtomicInteger;

/** 渲染器 */
public class VideoFrameRenderer extends GlRenderer {

    /**
     * Full texture range; setFlipUv reads index 1 and 3 as the horizontal and vertical upper
     * bounds.
     */
    private static final float[] DEFAULT_UV_RANGE = { 0f, 1f, 0f, 1f };

    // 纹理变换矩阵
    private float[] transform = new float[16];
    /**
     * Created only by the six-argument constructor for keys starting with TEX_VIDEO_; null
     * otherwise.
     */
    private VideoSurface videoInput;
    /**
     * Source的key用来标示此类renderer
     * 如果= TEX_BMP_*****就不进入视频模块
     */
    private String key;
    /**
     * <p>图片匹配纹理
     * <p>蒙版穿插
     */
    private String maskName;
    /**
     * Set by setMaskParams; entries 0 and 1 are sent as the width and height values of the useBmp
     * uniform.
     */
    private float[] uvTransform;
    /**
     * Chooses the sign of the fourth useBmp component: 1 when true, -1 when false.
     */
    private boolean flipped;

    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private int offsetX;
    private int offsetY;
    /**
     * Held by reference, so a caller changing the array passed to setUvRange changes it here too.
     */
    private float[] uvRange = DEFAULT_UV_RANGE;

    // 编辑模式
    private boolean editMode;
    // 像素帧模式
    private boolean pixelFrame;

    /**
     * When set, prepare takes flip, rotation and, in edit mode, UV coordinates and transform from
     * it instead of setOffsets.
     */
    private VideoEditParam sourceInfo;
    // 主渲染目标
    private TileScene renderTarget;
    // 编辑层
    private CropMatrix overlay;
    // 主渲染者
    private RenderTarget program;
    // 监听器
    private FrameCallback listener;
    // 像素帧
    private int[] pixels;
    // 初始渲染深度
    private float depth = -100;

    /**
     * Shared by all instances so that keys built in the same millisecond still differ.
     */
    private static volatile AtomicInteger ID_COUNTER = new AtomicInteger();


    /** 回调 */
    public interface FrameCallback {
        /**
         * Invoked from the video surface's frame-available callback for every decoded frame.
         */
        void onFrameReady();

        /**
         * Called with 100 by queueFlipUv before the flip is posted.
         */
        void onWait(long ts);
    }

    /** 初始化 */
    public VideoFrameRenderer(int width, int height, String key) {
        // Keeps the key unchanged and creates no video input, so the key must already name a
        // texture in TextureCache for createRenderTarget.
        super(width, height);
        frustum = new Frustum(width, height);
        frustum.setSize(width, height);
        this.key = key;
    }

    public VideoFrameRenderer(int width, int height, String key, FrameCallback listener) {
        this(width, height, 0, 0, key, listener);
    }

    public VideoFrameRenderer(int width, int height, int videoWidth, int videoHeight, String key, FrameCallback listener) {
        super(width, height);
        this.listener = listener;
        frustum = new Frustum(width, height);
        frustum.setSize(width, height);
        // E.g. "TEX_VIDEO_PLAY" becomes "TEX_VIDEO_PLAY" + current millis + "_3"; the prefix
        // survives, so the startsWith checks elsewhere still work.
        this.key = key + System.currentTimeMillis() + "_" + ID_COUNTER.addAndGet(1);
        // 如果是视频则生成input
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        if (key.startsWith("TEX_VIDEO_")) {
            // The sized surface is used only when both dimensions are positive, so the
            // four-argument constructor always gets the default one.
            videoInput = videoWidth > 0 && videoHeight > 0 ? new VideoSurface(videoWidth, videoHeight) : new VideoSurface();
            TextureCache cache = TextureCache.getInstance();
            videoInput.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    VideoFrameRenderer.this.listener.onFrameReady();
                }
            });
            // Replace keeps an existing entry for this key pointing at the new surface texture
            // instead of adding a second one.
            if (cache.contains(this.key)) {
                cache.replace(this.key, videoInput.getTexture());
            } else {
                cache.put(this.key, videoInput.getTexture());
            }
        }
    }

    /** 创建主渲染目标 */
    private TileScene createRenderTarget() {
        // 渲染目标
        Rect destRect = new Rect(0, 0, width, height);
        // The scene covers the whole output at the starting depth of -100, with a projection
        // computed for that rectangle.
        TileScene tileScene = TileScene.create(destRect, computeProjection(destRect, depth), depth);
        // video图层
        Rect drawRect = VideoUtils.computeFitRectWithCrop(width, height, offsetX, offsetY, 0, !editMode && key.startsWith("TEX_VIDEO_PLAY"));
        // The video tile uses rotation 0 here; cropping is applied only for TEX_VIDEO_PLAY keys
        // outside edit mode.
        RectF pixRect0 = tileScene.mapToScreen(drawRect);
        LayerTile tile0 = new LayerTile("VIDEO_PLAY", pixRect0, depth, uvRange);
        TextureCache cache = TextureCache.getInstance();
        // 底图视频
        tileScene.addTile(tile0);
        // Edit mode adds a crop tile and a larger background tile, both 0.01 in front of the base
        // video tile.
        if (editMode) {
            LayerTile tile1 = new LayerTile("VIDEO_PLAY_CROP", pixRect0, depth + 0.01f, uvRange);
            // E.g. width 1080 and height 1920 give 1080²/1920² + 1 ≈ 1.316, so the background
            // rectangle is 1421 × 2527 before centring.
            float maxRate = width * width * 1.0f / (height * height) + 1.0f;
            Rect extraRect = new Rect(0, 0, (int) (width * maxRate), (int) (height * maxRate));
            // Moves the enlarged rectangle so its centre matches the output's centre, letting it
            // overhang every edge.
            extraRect.offset(destRect.centerX() - extraRect.centerX(), destRect.centerY() - extraRect.centerY());
            tileScene.addTile(new LayerTile("VIDEO_PLAY_CROP_BG", tileScene.mapToScreen(extraRect), depth + 0.01f, uvRange));
            tileScene.addTile(tile1);
        }
        // 渲染者
        String fragBytes = AppContext.loadShaderSource(getFragShaderPath());
        String vertBytes = AppContext.loadShaderSource(getVertShaderPath());
        program = new RenderTarget(vertBytes, fragBytes);
        tileScene.setShader(program);
        // 默认监听
        tileScene.addDefaultListener();
        // 默认纹理
        TextureMap textureMap = new TextureMap(cache.getTextureId(key));
        if (key.startsWith("TEX_VIDEO_") && !TextUtils.isEmpty(maskName)) {
            textureMap.addTexture(cache.getTextureId(maskName), 2);
            // The program is already assigned at this point, so this call sets the uniform;
            // setMaskParams must have provided uvTransform along with the name.
            setUseBmp(true, uvTransform[0], uvTransform[1]);
        }
        tileScene.setTexture(textureMap);
        tileScene.build();
        return tileScene;
    }

    private String getFragShaderPath() {
        // Bitmap keys are tested first; among them TEX_BMP_GIF_EDIT_EXPORT must be tested before
        // TEX_BMP_GIF_EDIT, which is its prefix.
        if (key.startsWith("TEX_BMP_")) {
            if (key.startsWith("TEX_BMP_EDIT_EXPORT")) {
                // 静态图
                return "shader/bmp_edit_export_frag.glsl";
            } else if (key.startsWith("TEX_BMP_GIF_EDIT_EXPORT")) {
                // gif
                return "shader/gif_edit_export_frag.glsl";
            } else if (key.startsWith("TEX_BMP_GIF_EDIT")) {
                // gif
                return "shader/gif_play_edit_frag.glsl";
            } else {
                // 静态图
                return "shader/bmp_edit_frag.glsl";
            }
        } else {
            // 视频
            if (pixelFrame) {
                // For video, pixel-frame mode takes precedence over edit mode.
                return "shader/video_play_pix_frame_frag.glsl";
            } else if (editMode) {
                return "shader/video_play_edit_frag.glsl";
            } else {
                return "shader/video_play_frag.glsl";
            }
        }
    }

    private String getVertShaderPath() {
        if (key.startsWith("TEX_BMP_")) {
            // Every bitmap key uses the edit vertex shader, whatever the mode.
            return "shader/video_play_edit_vert.glsl";
        }
        if (pixelFrame) {
            return "shader/video_play_pix_frame_vert.glsl";
        } else if (editMode) {
            return "shader/video_play_edit_vert.glsl";
        } else {
            return "shader/video_play_vert.glsl";
        }
    }

    private void releaseTexture(String key) {
        try {
            // Null or empty keys are skipped, so a renderer without a mask releases only its own
            // texture.
            if (!TextUtils.isEmpty(key)) {
                BitmapTexture bitmapTexture = TextureCache.getInstance().getTexture(key);
                if (bitmapTexture != null) {
                    bitmapTexture.release();
                }
                TextureCache.getInstance().remove(key);
            }
        } catch (Exception e) {
            // Failures are printed and swallowed so that release goes on to free the remaining
            // resources.
            e.printStackTrace();
        }
    }

    /** 设置裁剪框颜色 */
    public void setCropColor(int color) {
        if (program != null) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            // Channels are scaled to 0..1, e.g. pure red gives {1, 0, 0, 0.5}; alpha is always
            // 0.5.
            float rr = r / 255f;
            float gg = g / 255f;
            float bb = b / 255f;
            Log.i("dev", "===setCropColor==" + rr + " : " + gg + ";" + bb);
            program.setUniform("vCropColor", new float[] { rr, gg, bb, 0.5f });
        }
    }

    /** 设置翻转UV */
    public void setFlipUv(boolean flipHorizontal, boolean flipVertical) {
        if (program != null) {
            // Each flipped axis passes its range's upper bound and an unflipped one passes 0; with
            // the default range a horizontal-only flip sends {1, 0}.
            program.setUniform("uFlipUV", new float[] { flipHorizontal ? uvRange[1] : 0, flipVertical ? uvRange[3] : 0 });
        }
    }

    /** 设置编辑模式 */
    public void setEditMode(boolean edit) {
        this.editMode = edit;
    }

    /** 设置像素帧模式 */
    public void setPixelFrame(boolean pixelFrame) {
        this.pixelFrame = pixelFrame;
    }

    /** 设置纹理矩阵 */
    public void setTextureMatrix(float[] transform) {
        // Unlike the other uniform setters this has no null check, so it needs prepare to have run
        // first.
        program.setUniformMatrix("textureMatrix", transform);
    }

    /** 设置蒙版 */
    public void setUseBmp(boolean use, float uvW, float uvH) {
        if (program != null) {
            int sy = flipped ? 1 : -1;
            // The flag is sent as 1 or -1 rather than a boolean, followed by the mask UV size and
            // the flip sign.
            program.setUniform("useBmp", new float[] { use ? 1 : -1, uvW, uvH, sy });
        }
    }

    public void setSourceInfo(VideoEditParam sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    /** 偏移 */
    public void setOffsets(int x, int y, int rotation) {
        this.offsetX = x;
        this.offsetY = y;
        this.rotation = rotation;
    }

    /** 设置UV范围 */
    public void setUvRange(float[] uvRange) {
        this.uvRange = uvRange;
    }

    /** 释放 */
    @Override
    public void release() {
        // Frees the cached textures, the video surface, the frustum buffers and the pipeline;
        // pipeline and frustum are set to null afterwards, so the renderer cannot draw or be
        // released again.
        super.release();
        pixels = null;
        releaseTexture(key);
        releaseTexture(maskName);
        if (videoInput != null) {
            videoInput.release();
            videoInput.destroy();
        }
        frustum.deleteTexture();
        frustum.deleteFramebuffer();
        frustum.deleteRenderbuffer();
        pipeline.stop();
        pipeline.clearDrawables();
        pipeline.releaseState();
        pipeline.release();
        pipeline = null;
        frustum = null;
        transform = null;
    }

    /** 扣除裁剪框之后的绘制区域 */
    public android.graphics.Rect getCropRect(int rotation) {
        // Same rectangle as the video tile in createRenderTarget, but with the caller's rotation
        // instead of 0.
        return VideoUtils.computeFitRectWithCrop(width, height, offsetX, offsetY, rotation, !editMode && key.startsWith("TEX_VIDEO_PLAY"));
    }

    /** 绘制一帧 */
    public void drawFrame(boolean play) {
        // Locks on the class, so draws from every renderer instance are serialized.
        synchronized (VideoFrameRenderer.class) {
            try {
                if (videoInput != null) {
                    // Latches the newest frame and its transform even when play is false, so a
                    // skipped draw still consumes the frame.
                    videoInput.updateTexImage(transform);
                }
                if (play) {
                    setTextureMatrix(transform);
                    // The GL context is made current only around this render and released right
                    // after it.
                    glContext.makeCurrent();
                    frustum.setViewport(width, height);
                    frustum.setSize(width, height);
                    frustum.bind();
                    pipeline.setTarget(frustum);
                    pipeline.render(frustum);
                    frustum.unbind();
                    glContext.releaseCurrent();
                }
            } catch (Exception e) {
                // Errors are printed and swallowed so one failed frame does not propagate to the
                // caller.
                e.printStackTrace();
            }
        }
    }

    /** 获取rgba数据 */
    public int[] readPixels() {
        if (pixels == null) {
            // Allocated once at width × height and reused, so the returned array is overwritten by
            // the next call.
            pixels = new int[width * height];
        }
        frustum.readPixels(pixels);
        return pixels;
    }

    public FrameCallback getListener() {
        return listener;
    }

    public int getRotation() {
        return rotation;
    }

    public Surface getSurface() {
        return videoInput.getSurface();
    }

    public String getKey() {
        return key;
    }

    public TileScene getRenderTarget() {
        return renderTarget;
    }

    public CropMatrix getOverlay() {
        return overlay;
    }

    /** 初始化渲染环境 */
    public void prepare() {
        // The scene must exist before the overlay, which is built from this renderer, and before
        // the pipeline gets its mesh.
        renderTarget = createRenderTarget();
        overlay = new CropMatrix(this);
        // Rotation from sourceInfo overrides the one given to setOffsets.
        if (sourceInfo != null) {
            setFlipUv(sourceInfo.isFlipHorizontal(), sourceInfo.isFlipVertical());
            // UV coordinates and transform matrix are applied only in edit mode.
            if (editMode) {
                overlay.setUvCoords(sourceInfo.getUvCoords());
                overlay.setTransformMatrix(sourceInfo.getTransformMatrix());
            }
            overlay.setRotation(sourceInfo.getRotation());
        } else {
            overlay.setRotation(rotation);
        }
        frustum.setViewport(width, height);
        frustum.setSize(width, height);
        // Clears to white, then enables the depth state so that the 0.01 depth offsets of the edit
        // tiles take effect.
        pipeline.setClearColor(255, 255, 255);
        pipeline.addDrawable(renderTarget.getMesh());
        pipeline.build();
        pipeline.start();
        depthState.enable();
        depthState.apply();
        pipeline.getRenderState().add(depthState);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void queueCropColor(int color) {
        // Runs the colour change later from the task queue instead of on the calling thread.
        getTaskQueue().post(new ResultTask() {
            @Override
            public void execute() {
                setCropColor(color);
            }
        });
    }

    public void queueFlipUv(boolean flipHorizontal, boolean flipVertical) {
        // The listener is told to wait 100 before the flip is posted.
        getListener().onWait(100);
        getTaskQueue().post(new ResultTask() {
            @Override
            public void execute() {
                setFlipUv(flipHorizontal, flipVertical);
            }
        });
    }

    public void queueUseBmp(boolean use) {
        getTaskQueue().post(new ResultTask() {
            @Override
            public void execute() {
                // Reads uvTransform when the task runs, so setMaskParams must have been called by
                // then.
                setUseBmp(use, uvTransform[0], uvTransform[1]);
            }
        });
    }

    /** 设置匹配 */
    public void setMaskParams(String identity, float[] transform, boolean flipped) {
        // The array is kept by reference; the mask takes effect at prepare, and later useBmp calls
        // read the same array.
        this.uvTransform = transform;
        this.maskName = identity;
        this.flipped = flipped;
    }
}
