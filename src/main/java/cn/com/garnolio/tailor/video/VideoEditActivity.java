/*
 * Opens a video for editing. initData reads the VideoInfo passed by launch and asks MediaInfoCache
 * for its frame times; setupEditor then builds the GL renderer, time bar, preview bar and tool
 * panel around one shared video player. A later setupEditor call keeps those objects and rebinds
 * them to the current root view. releaseResources frees the renderer and then ends the process.
 */
package cn.com.garnolio.tailor.video;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseActivity;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.common.widget.TipsGestureScaleView;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import com.google.android.material.card.MaterialCardView;

import app.media.VideoEditParam;

import java.io.File;

import app.mediacache.MediaInfoCache;

import overlay.OverlayTips;

import app.preview2.TimeBarPresenter;
import app.preview2.ToolPanel;
import app.preview2.VideoPreviewPresenter;

import app.video.VideoRenderer;
import app.video.VideoUtils;

import app.util.AppContext;
import app.util.ResultTask;

public class VideoEditActivity extends BaseActivity {

    private GLSurfaceView glView;
    /**
     * Stays null until the first setupEditor build; setupEditor uses it to choose between building
     * and rebinding.
     */
    private TimeBarPresenter timeBar;
    private VideoPreviewPresenter previewBar;
    /**
     * Tool panel over the shared player; on rebind its buildParams supplies the edit parameters
     * that the renderer and the panel are restored with.
     */
    private ToolPanel previewHelper;
    private MaterialCardView cardBack;
    private VideoInfo videoInfo;
    private VideoRenderer renderer;
    private TipsGestureScaleView tipsView;

    private void setupEditor() {
        // A null or empty frame time list closes the screen before glView is made visible or any
        // presenter is built.
        if (videoInfo.getFrameTimeList() == null || videoInfo.getFrameTimeList().size() <= 0) {
            finish();
            return;
        }
        glView.setVisibility(View.VISIBLE);
        if (timeBar == null) {
            timeBar = new TimeBarPresenter(delegate, rootView, videoInfo);

            previewBar = new VideoPreviewPresenter(delegate, (ViewGroup) findViewById(R.id.previewBar));
            delegate.putExtra("ARG_PREVIEW_BAR", previewBar);
            delegate.putExtra("ARG_TIME_BAR", timeBar);
            previewBar.bindVideo(videoInfo);

            // setEGLContextClientVersion must come before setRenderer, or GLSurfaceView throws,
            // and setRenderMode only works after it; both branches keep this order.
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            // The renderer owns the video player; the time bar uses it as edit controller and the
            // preview bar as frame source, so all three act on one playback.
            renderer = new VideoRenderer(glView, videoInfo, timeBar.getMessageCallback());
            timeBar.setEditController(renderer.getVideoPlayer());
            previewBar.setFrameDataProvider(renderer.getVideoPlayer());

            renderer.setPreviewPresenter(previewBar);
            renderer.setEffectEnabled(true);
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            previewHelper = new ToolPanel(getActivityDelegate(), rootView, renderer.getVideoPlayer(), videoInfo);
        } else {
            // Rebind path: the panel's current parameters are read first so the reattached
            // renderer and the rebound panel start from the same parameters.
            VideoEditParam videoEditParam = previewHelper.buildParams();

            renderer.attach(glView, videoEditParam);
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            timeBar.rebindTimeBar(rootView);
            previewBar.rebindView(rootView);

            previewHelper.rebind(rootView, videoEditParam);
        }
        OverlayTips.show(this, (ViewGroup) rootView.findViewById(R.id.glViewParent), glView)
                .setMinScale(1.0F).setEnabled(true);
    }

    public static void launch(Activity myActivity, VideoInfo videoInfo, int editType) {
        Intent intent = new Intent(myActivity, VideoEditActivity.class);
        intent.putExtra("video_info", videoInfo);
        intent.putExtra("edit_type", editType);
        myActivity.startActivity(intent);
    }

    @Override
    public void initData() {
        System.currentTimeMillis();
        delegate.getIntent().getIntExtra("edit_type", 1);
        cardBack.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onBackPressed();
            }
        });

        videoInfo = (VideoInfo) getIntent().getSerializableExtra("video_info");
        File file = new File(videoInfo.getPath());
        // The request carries a callback: a non-null result means the times are ready and setup
        // runs right below; the callback switches to the UI thread, refetches both lists with
        // callback-free requests and then calls setupEditor.
        if (MediaInfoCache.getInstance().getFrameTimes(new MediaInfoCache.InfoRequest(file, new ResultTask() {
            @Override
            public void execute() {
                runOnUiThread(new ResultTask() {
                    @Override
                    public void execute() {
                        videoInfo.setFrameTimeList(MediaInfoCache.getInstance().getFrameTimes(new MediaInfoCache.InfoRequest(file)));
                        videoInfo.setKeyFrameTimeList(MediaInfoCache.getInstance().getKeyFrameTimes(new MediaInfoCache.InfoRequest(file)));
                        setupEditor();
                    }
                });
            }
        })) != null) {
            videoInfo.setFrameTimeList(MediaInfoCache.getInstance().getFrameTimes(new MediaInfoCache.InfoRequest(file)));
            videoInfo.setKeyFrameTimeList(MediaInfoCache.getInstance().getKeyFrameTimes(new MediaInfoCache.InfoRequest(file)));
            setupEditor();
        }

        // Shows the gesture tips only while the flag is unset, and sets it at once, so the tips
        // appear on a single launch.
        if (!AppContext.getCommonPrefs().getBoolean("video_scale_tips_show", false)) {
            tipsView.setVisibility(View.VISIBLE);
            AppContext.getCommonPrefs().edit().putBoolean("video_scale_tips_show", true).apply();
        }
    }

    @Override
    protected void initView() {
        // A recreated :remote process starts here, so the encoder limits are read again.
        VideoUtils.queryCodecLimits();
        glView = rootView.findViewById(R.id.glView);
        cardBack = rootView.findViewById(R.id.cardBack);
        tipsView = rootView.findViewById(R.id.tipsGestureView);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_video_edit;
    }

    @Override
    protected boolean hideStatusBar() {
        return true;
    }

    @Override
    protected boolean shouldShowExitDialog() {
        return true;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // renderer is null when setupEditor never reached its build branch, for example with an
        // empty frame time list.
        if (renderer != null) {
            renderer.release();
        }
        // End this process shortly after the renderer is released
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                // killProcess on myPid stops everything in this process, not only this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 200L);
    }

    @Override
    protected void pauseDelegate() {
        super.pauseDelegate();
        if (renderer != null) {
            // Playback is paused with the screen; resumeDelegate below does not start it again.
            renderer.getVideoPlayer().pause();
        }
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
    }
}
