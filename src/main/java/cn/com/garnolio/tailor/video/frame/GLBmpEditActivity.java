/*
 * Hosts a GLSurfaceView-based editor for one VideoInfo, passed through the Intent together with
 * frame type 109. After layout, setupGlView either creates a VideoRenderer and VideoEditPanel, or
 * reattaches the existing pair to the current view and selected frame. On release, the renderer is
 * freed and the process is killed 200 ms later.
 */
package cn.com.garnolio.tailor.video.frame;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.BaseActivity;
import app.media.VideoEditParam;
import app.util.AppContext;
import app.util.ResultTask;
import app.video.VideoRenderer;
import app.video.VideoUtils;
import app.video.tool.VideoEditPanel;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import com.google.android.material.card.MaterialCardView;

import overlay.OverlayTips;

public class GLBmpEditActivity extends BaseActivity {
    private ConstraintLayout glViewParent;
    private GLSurfaceView glView;
    private MaterialCardView backCard;

    private VideoInfo videoInfo;
    private VideoRenderer glRenderer;
    private VideoEditPanel bmpEditor;

    /**
     * Stores the VideoInfo under video_info, which initData reads back as a Serializable.
     */
    public static void launch(Activity activity, VideoInfo videoInfo) {
        Intent intent = new Intent(activity, GLBmpEditActivity.class);
        intent.putExtra("video_info", videoInfo);
        intent.putExtra("KEY_FRAME_TYPE", 109);
        activity.startActivity(intent);
    }

    @Override
    public void initData() {
        // A recreated :remote process may start here, so the encoder limits are read again.
        VideoUtils.queryCodecLimits();
        delegate.putExtra("KEY_FRAME_TYPE", 109);
        videoInfo = (VideoInfo) getIntent().getSerializableExtra("video_info");
        // setupGlView runs in a post, after layout, and only then are the GL container and view
        // made visible.
        rootView.post(new ResultTask() {
            @Override
            public void execute() {
                setupGlView();
                glViewParent.setVisibility(View.VISIBLE);
                glView.setVisibility(View.VISIBLE);
            }
        });

        backCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * The local copy of bmpEditor tells the two paths apart. On first use it sets an ES 2 context,
     * kept across pauses, and renders only when dirty. setEGLContextClientVersion comes before
     * setRenderer, as GLSurfaceView requires. Once a panel exists, the renderer is attached again
     * with the panel's current frame selection, and the panel is rebound to the rootView.
     */
    private void setupGlView() {
        VideoEditPanel bmpEditor = this.bmpEditor;
        if (bmpEditor == null) {
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            this.glRenderer = new VideoRenderer(glView, videoInfo, null);
            glRenderer.setEffectEnabled(true);
            glView.setRenderer(glRenderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            bmpEditor = new VideoEditPanel(getActivityDelegate(), rootView, glRenderer.getVideoPlayer(), videoInfo);
            this.bmpEditor = bmpEditor;
        } else {
            VideoEditParam frame = bmpEditor.getFrameSelect();
            glRenderer.attach(glView, frame);
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            glView.setRenderer(glRenderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            bmpEditor.rebind(rootView, frame);
        }
        // Attaches OverlayTips to the GL view and its parent with a scale range of 1.0 to 3.0,
        // then enables it.
        OverlayTips.show(this, glViewParent, glView).setMinScale(1.0f).setMaxScale(3.0f).setEnabled(true);
    }

    @Override
    protected void initView() {
        glView = rootView.findViewById(R.id.glView);
        glViewParent = findViewById(R.id.glViewParent);
        backCard = rootView.findViewById(R.id.cardBack);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_bmp_edit;
    }

    @Override
    protected boolean keepScreenOn() {
        return true;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    /**
     * glRenderer stays null if setupGlView never ran. The process kill is posted regardless of
     * whether a renderer existed.
     */
    @Override
    protected void releaseResources() {
        super.releaseResources();
        if (glRenderer != null) {
            glRenderer.release();
        }
        // Ends the whole process shortly after the renderer is released
        AppContext.postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 200);
    }

    @Override
    protected void pauseDelegate() {
        super.pauseDelegate();
    }

    @Override
    protected void resumeDelegate() {
        super.resumeDelegate();
    }
}
