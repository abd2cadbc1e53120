/*
 * Sets up a screen capture editing screen: a GL preview of a VideoInfo sized to the full display,
 * with a CapToolPanel of tools over it. initView finds the views. initData posts a task that runs
 * after layout, stores the display's real size in the VideoInfo, calls setupCapture and only then
 * shows the preview. ScreenCaptureLandActivity subclasses this screen as its landscape form.
 * Rotation is turned off, and the title bar button switches orientation by launching the other
 * class and finishing this one.
 */
package cn.com.garnolio.tailor.video.screencap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseActivity;
import app.capture.CapToolPanel;
import app.media.VideoEditParam;
import app.util.AppContext;
import app.util.ResultTask;
import app.video.VideoRenderer;
import app.video.VideoUtils;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.common.widget.TitleBarView;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import overlay.OverlayTips;

public class ScreenCaptureActivity extends BaseActivity {

    private ViewGroup glViewParent;
    private GLSurfaceView glView;
    private TitleBarView titleBar;
    /**
     * renderer and recorder are both made in setupCapture; a null recorder marks the first setup.
     */
    private VideoRenderer renderer;
    private CapToolPanel recorder;

    private VideoInfo videoInfo;

    public static void launch(Activity activity) {
        // Chooses the class that matches the current orientation, since neither screen rotates.
        if (AppContext.isPortrait()) {
            launchPortrait(activity);
        } else {
            launchLandscape(activity);
        }
    }

    public static void launchLandscape(Activity activity) {
        Intent intent = new Intent(activity, ScreenCaptureLandActivity.class);
        activity.startActivity(intent);
    }

    public static void launchPortrait(Activity activity) {
        Intent intent = new Intent(activity, ScreenCaptureActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected boolean allowRotation() {
        return false;
    }

    @Override
    public void initData() {
        titleBar.setTitle("----");
        videoInfo = new VideoInfo();
        videoInfo.setGlType(2);
        // Posted so it runs after layout, when rootView has a size and a screen position to log.
        rootView.post(new ResultTask() {
            @Override
            public void execute() {
                final int[] location = new int[2];
                rootView.getLocationOnScreen(location);
                Point point = new Point();

                delegate.getActivity().getWindowManager().getDefaultDisplay().getRealSize(point);
                Log.i("zl", rootView.getWidth() + "_" + rootView.getHeight() + "====rootView===" + location[0] + "_" + location[1] + "_" + point.x + "_" + point.y);
                // getRealSize includes the system bars, so the video covers the whole display,
                // e.g. 1080 by 2340 on a portrait phone.
                videoInfo.setWidth(point.x);
                videoInfo.setHeight(point.y);
                Log.i("zl", "KEY_VIDEO_PATH: " + videoInfo.toString());
                setupCapture();
                glViewParent.setVisibility(View.VISIBLE);
                glView.setVisibility(View.VISIBLE);
            }
        });

        // The icon shows the orientation the button switches to: portrait on the landscape class
        // and landscape otherwise.
        final boolean landscape = this instanceof ScreenCaptureLandActivity;
        final int res = landscape ? R.drawable.ta_base_ic_screen_lock_portrait : R.drawable.ta_base_ic_screen_lock_landscape;
        titleBar.setMoreIconRes(res);
        titleBar.setMoreClick(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (landscape) {
                    launchPortrait(activity);
                } else {
                    launchLandscape(activity);
                }
                finish();
            }
        });
    }

    private void setupCapture() {
        if (recorder == null) {
            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            renderer = new VideoRenderer(glView, videoInfo, null);
            renderer.setEffectEnabled(true);
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            recorder = new CapToolPanel(getActivityDelegate(), rootView, renderer.getVideoPlayer(), videoInfo);
        } else {
            // On later setups the panel's current export request goes to both the renderer and the
            // panel, so they reattach with the same settings.
            VideoEditParam param = recorder.buildExportRequest();
            renderer.attach(glView, param);

            glView.setEGLContextClientVersion(2);
            glView.setPreserveEGLContextOnPause(true);
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            recorder.rebind(rootView, param);

        }

        // The overlay on the preview gets a scale range of 1 to 3.
        OverlayTips.show(this,glViewParent,glView).setMinScale(1.0F).setMaxScale(3.0F).setEnabled(true);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // renderer is null if the posted setup never ran.
        if (renderer != null) {
            renderer.release();
        }
    }

    @Override
    protected void initView() {
        VideoUtils.queryCodecLimits();

        glView = rootView.findViewById(R.id.glView);
        glViewParent = rootView.findViewById(R.id.glViewParent);
        titleBar = rootView.findViewById(R.id.cardAppbar);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_video_cap;
    }

    @Override
    protected boolean shouldShowExitDialog() {
        return  true;
    }
}
