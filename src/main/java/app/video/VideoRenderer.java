/*
 * Acts as the GLSurfaceView renderer for a VideoPlayer it creates. On the first surface of a GL
 * context, and on each size change, it passes the size and callback to the player, configures it
 * with the stored video, edit parameters and effect flag, and gives the resulting preloader to the
 * presenter. Each draw call only asks the player to flush a frame. attach() moves the renderer to
 * a new view without creating a new player.
 */
package app.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.gl.EglConfigChooser;
import app.media.VideoEditParam;
import app.preview2.VideoPreviewPresenter;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 视频渲染器 播放器的OpenGLES Renderer
 */
public class VideoRenderer implements GLSurfaceView.Renderer {
    /**
     * 播放器
     */
    private VideoPlayer player;

    private GLSurfaceView surfaceView;

    private VideoPreviewPresenter previewPresenter;

    private VideoInfo videoInfo;

    private VideoEditParam editParam;

    private boolean effectEnabled;

    private Handler.Callback messageCallback;

    /**
     * Last configured surface size; zero means the next onSurfaceChanged must configure.
     */
    private int viewWidth, viewHeight;

    public VideoRenderer(GLSurfaceView surfaceView, VideoInfo videoInfo, Handler.Callback callback) {
        // Starts with null edit parameters; attach() can supply them later.
        this(surfaceView, videoInfo, null, callback);
    }

    public VideoPlayer getVideoPlayer() {
        return player;
    }

    public VideoRenderer(GLSurfaceView surfaceView, VideoInfo videoInfo, VideoEditParam editParam, Handler.Callback callback) {
        this.surfaceView = surfaceView;
        // The EGL config chooser is set before the renderer is attached to the view.
        this.surfaceView.setEGLConfigChooser(new EglConfigChooser(this.surfaceView));
        this.videoInfo = videoInfo;
        this.messageCallback = callback;
        player = new VideoPlayer(surfaceView);
        this.editParam = editParam;
    }

    public void release() {
        if (player != null)
            player.release();
    }

    public void attach(GLSurfaceView surfaceView, VideoEditParam param) {
        this.surfaceView = surfaceView;
        this.surfaceView.setEGLConfigChooser(new EglConfigChooser(this.surfaceView));
        player.setSurfaceView(surfaceView);
        this.editParam = param;
        // The new view has a new EGL context, so its first onSurfaceChanged must configure again.
        viewWidth = viewHeight = 0;
    }

    public void setEffectEnabled(boolean effectEnabled) {
        this.effectEnabled = effectEnabled;
    }

    public void setPreviewPresenter(VideoPreviewPresenter previewPresenter) {
        this.previewPresenter = previewPresenter;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // A new surface means a new GL context, so the size is cleared to force configure() on the
        // next change.
        viewWidth = viewHeight = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // Skips unchanged sizes, so configure(), which builds a new frame renderer and effect,
        // runs only on the first surface of a GL context or a size change.
        if (viewWidth == width && viewHeight == height)
            return;
        viewWidth = width; viewHeight = height;
        // The listener asks this view to render whenever a new texture frame arrives.
        player.initSurface(width, height, new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                surfaceView.requestRender();
            }
        }, messageCallback);
        // setEffectEnabled() must be called before this first surface change to take effect for
        // it.
        player.configure(videoInfo, editParam, effectEnabled);
        // The presenter gets the preloader created by this configure() call, or null for GL types
        // 2 and 4, which do not create one.
        if (previewPresenter != null)
            previewPresenter.setPreloader(player.getPreloader());
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Runs on the GL thread for every frame requested by the player's callbacks or the refresh
        // loop.
        player.flushFrame();
    }
}
