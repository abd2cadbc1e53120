/*
 * Shows one video in a GL preview with a time bar, a preview strip and a tool panel, built once
 * the video's frame and key-frame times are available. initData reads the VideoInfo and frame type
 * from the intent. It then either builds the preview at once from cached times or leaves it to
 * FrameLoadCallback, which posts FrameUpdateTask to the UI thread. setupPreview creates the
 * presenters and renderer on its first call and reattaches them to the views on later calls.
 * Releasing resources ends the whole process shortly after the renderer is freed.
 */
package cn.com.garnolio.tailor.video.frame;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseActivity;
import app.media.VideoEditParam;
import app.mediacache.MediaInfoCache;
import app.preview2.TimeBarPresenter;
import app.preview2.VideoPreviewPresenter;
import app.util.AppContext;
import app.video.VideoRenderer;
import app.video.VideoUtils;
import app.video.tool.ToolPanelHost;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.common.widget.TipsGestureScaleView;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import com.google.android.material.card.MaterialCardView;

import overlay.OverlayTips;

import java.io.File;

public class Video2ImgActivity extends BaseActivity {
    private TimeBarPresenter timeBar;
    private VideoPreviewPresenter previewBar;
    private ToolPanelHost frameExtractor;
    private GLSurfaceView glView;
    private VideoRenderer renderer;
    private VideoInfo videoInfo;
    private TipsGestureScaleView tipsGestureView;
    private MaterialCardView cardBack;

    /**
     * The extra keys here must match those read back in initData; a frameFrameType of 101 turns on
     * the rotated transform in setupPreview.
     */
    public static void start(Activity activity, VideoInfo videoInfo, int frameFrameType) {
        Intent intent = new Intent(activity, Video2ImgActivity.class);
        intent.putExtra("video_info", videoInfo);
        intent.putExtra("KEY_FRAME_TYPE", frameFrameType);
        activity.startActivity(intent);
    }

    VideoInfo getVideoInfo() {
        return videoInfo;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_video_frame_edit;
    }

    @Override
    public void initData() {
        // A recreated :remote process may start here, so the encoder limits are read again.
        VideoUtils.queryCodecLimits();
        // A missing extra gives 100, which setupPreview treats like any type other than 101, with
        // no edit parameters.
        int frameFrameType = delegate.getIntent().getIntExtra("KEY_FRAME_TYPE", 100);
        initFrameType(frameFrameType);
        cardBack.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onBackPressed();
            }
        });

        // Assigned before the cache lookup, because the later FrameUpdateTask and setupPreview
        // both work on this field.
        videoInfo = (VideoInfo) getIntent().getSerializableExtra("video_info");
        File videoFile = new File(videoInfo.getPath());
        // When the frame times are not cached yet, the callback sets up the preview once they are loaded
        if (MediaInfoCache.getInstance().getFrameTimes(new MediaInfoCache.InfoRequest(videoFile, new FrameLoadCallback(this, videoFile, frameFrameType))) != null) {
            // A non-null result means the times are already cached, so both lists are set and the
            // preview is built right away.
            videoInfo.setFrameTimeList(MediaInfoCache.getInstance().getFrameTimes(new MediaInfoCache.InfoRequest(videoFile)));
            videoInfo.setKeyFrameTimeList(MediaInfoCache.getInstance().getKeyFrameTimes(new MediaInfoCache.InfoRequest(videoFile)));
            setupPreview(frameFrameType);
        }
        // The gesture tip is shown only while the flag is false, and the flag is saved at once, so
        // the tip appears on the first visit only.
        boolean show = AppContext.getCommonPrefs().getBoolean("frame_scale_tips_show", false);
        if (!show) {
            tipsGestureView.setVisibility(View.VISIBLE);
            AppContext.getCommonPrefs().edit().putBoolean("frame_scale_tips_show", true).apply();
        }
    }

    /**
     * The first call (timeBar still null) creates the presenters, renderer and tool panel. Any
     * later call reuses them, takes edit parameters from the tool panel and rebinds the views to
     * rootView. Both paths then add overlay tips on the GL view's parent.
     */
    void setupPreview(int frameFrameType) {
        glView.setVisibility(View.VISIBLE);
        if (timeBar == null) {
            timeBar = new TimeBarPresenter(delegate, rootView, videoInfo);
            previewBar = new VideoPreviewPresenter(delegate, findViewById(R.id.previewBar));
            // Publishes both presenters through the delegate's extras under the ARG_ keys.
            delegate.putExtra("ARG_PREVIEW_BAR", previewBar);
            delegate.putExtra("ARG_TIME_BAR", timeBar);
            previewBar.bindVideo(videoInfo);
            // GLSurfaceView needs the client version set before setRenderer; version 2 requests an
            // OpenGL ES 2.0 context, and the next call asks to keep it across pauses.
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            VideoEditParam editParam = null;
            // Only type 101 gets a VideoEditParam, carrying the video's rotation and a four-value
            // matrix whose last entry is the rotation divided by 90, e.g. 270 gives 3; other types
            // pass null.
            if (frameFrameType == 101) {
                VideoEditParam.VideoEditParamBuilder editParamBuilder = new VideoEditParam.VideoEditParamBuilder();
                float[] matrix = new float[4];
                matrix[0] = 0.8f;
                matrix[1] = 0.9f;
                matrix[2] = 1;
                matrix[3] = videoInfo.getRotation() / 90;
                editParam = editParamBuilder.setRotation(videoInfo.getRotation()).setTransformMatrix(matrix).build();
            }
            // The renderer's player is shared by the time bar, preview strip and tool panel, so
            // they can only be wired after this line.
            renderer = new VideoRenderer(glView, videoInfo, editParam, timeBar.getMessageCallback());
            timeBar.setEditController(renderer.getVideoPlayer());
            previewBar.setFrameDataProvider(renderer.getVideoPlayer());
            renderer.setPreviewPresenter(previewBar);
            renderer.setEffectEnabled(true);
            glView.setRenderer(renderer);
            // With RENDERMODE_WHEN_DIRTY, GLSurfaceView draws only when a render is requested, not
            // continuously.
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            frameExtractor = new ToolPanelHost(getActivityDelegate(), rootView, renderer.getVideoPlayer(), videoInfo);
        } else {
            // Reuses the existing renderer with edit parameters built from the tool panel's
            // current state.
            VideoEditParam videoEditParam = frameExtractor.buildExportTask();
            renderer.attach(glView, videoEditParam);
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            // The presenters and panel are rebound to rootView so they drive the current views.
            timeBar.rebindTimeBar(rootView);
            previewBar.rebindView(rootView);
            frameExtractor.refreshToolViews(rootView, videoEditParam);
        }
        ViewGroup parentView = rootView.findViewById(R.id.glViewParent);
        // Pinch tips are attached to the GL view's parent with a minimum scale of 1.
        OverlayTips.show(this, parentView, glView).setMinScale(1f).setEnabled(true);
    }

    private void initFrameType(int frameFrameType) {

    }

    @Override
    protected void initView() {
        // initData uses cardBack and tipsGestureView, so these lookups must run before it.
        glView = rootView.findViewById(R.id.glView);
        cardBack = rootView.findViewById(R.id.cardBack);
        tipsGestureView = rootView.findViewById(R.id.tipsGestureView);
    }

    @Override
    protected boolean hideStatusBar() {
        return true;
    }

    @Override
    protected boolean shouldShowExitDialog() {
        return true;
    }

    /**
     * Frees the renderer first, so it is released before the delayed process kill runs 200 ms
     * later.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();
        if (renderer != null) {
            renderer.release();
        }
        // Terminate the process shortly after release
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 200);
    }

    /**
     * Pauses playback when the screen pauses; the GL context itself was only asked to be kept by
     * setPreserveEGLContextOnPause.
     */
    @Override
    protected void pauseDelegate() {
        super.pauseDelegate();
        if (renderer != null) {
            renderer.getVideoPlayer().pause();
        }
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
    }
}
