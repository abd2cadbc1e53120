/*
 * Forwards a VideoInfo passed in its intent to one of three screens and then closes itself. The
 * static start methods put the video and a mode code in the intent, and initData reads the mode
 * into requestType, which openTarget reads later. GL edit mode reloads the media cache and opens
 * the GL editor at once. Edit and frame modes first ask MediaInfoCache for the video's frame times
 * and forward at once on a cache hit. Their request also carries a ResultCallback that, when run,
 * forwards on the UI thread through UiResultTask.
 */
package cn.com.garnolio.tailor.video.remote;

import android.app.Activity;
import android.content.Intent;

import app.base.BaseActivity;
import app.mediacache.MediaInfoCache;
import app.video.VideoUtils;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.VideoEditActivity;
import cn.com.garnolio.tailor.video.frame.GLBmpEditActivity;
import cn.com.garnolio.tailor.video.frame.Video2ImgActivity;

import java.io.File;

public class RemoteActivity extends BaseActivity {
    /**
     * Mode code from the intent; a missing extra counts as edit mode.
     */
    private int requestType;
    private static final int KEY_REMOTE_EDIT = 0x01;
    private static final int KEY_REMOTE_FRAME = 0x02;
    private static final int KEY_REMOTE_GL_EDIT = 0x03;

    /**
     * Finishing right after the launch keeps this screen off the back stack.
     */
    private void openGlEditor() {
        VideoInfo videoInfo = (VideoInfo) getIntent().getSerializableExtra("video_info");
        MediaInfoCache.getInstance().reloadCache();
        GLBmpEditActivity.launch(this, videoInfo);
        finish();
    }

    /**
     * Shows the loading state, then looks up frame times for the file at the video's path;
     * forwarding happens either here or in the callback.
     */
    private void uploadVideo() {
        VideoInfo videoInfo = (VideoInfo) getIntent().getSerializableExtra("video_info");
        File videoFile = new File(videoInfo.getPath());

        RemoteActivity activity = RemoteActivity.this;
        onLoadingChanged(true);

        MediaInfoCache.InfoRequest request = new MediaInfoCache.InfoRequest(videoFile, new ResultCallback(activity, videoInfo));
        // A cache hit runs no callback, so forward at once.
        if (MediaInfoCache.getInstance().getFrameTimes(request) != null) {
            handleVideo(activity, videoInfo);
            finish();
        }
    }

    /**
     * Static and package-visible so UiResultTask can forward through the activity it holds.
     */
    static void handleVideo(RemoteActivity activity, VideoInfo videoInfo) {
        activity.openTarget(videoInfo);
    }

    /**
     * Only edit and frame modes launch a screen here; any other code does nothing.
     */
    private void openTarget(VideoInfo videoInfo) {

        if (requestType == KEY_REMOTE_EDIT) {
            VideoEditActivity.launch(delegate.getActivity(), videoInfo,
                    getIntent().getIntExtra("edit_type", 105));

        } else if (requestType == KEY_REMOTE_FRAME) {
            Video2ImgActivity.start(delegate.getActivity(), videoInfo, getIntent().getIntExtra("KEY_FRAME_TYPE", 100));
        }

    }

    public static void startFrameMode(Activity activity,VideoInfo videoInfo, int type) {
        Intent intent = new Intent(activity,RemoteActivity.class);
        intent.putExtra("video_info", videoInfo);
        intent.putExtra("KEY_FRAME_TYPE", type);
        intent.putExtra("KEY_REMOTE_TYPE", RemoteActivity.KEY_REMOTE_FRAME);
        activity.startActivity(intent);
    }

    public static void startRemoteMode(Activity activity,VideoInfo videoInfo) {
        Intent intent = new Intent(activity, RemoteActivity.class);
        intent.putExtra("video_info", videoInfo);
        intent.putExtra("KEY_REMOTE_TYPE", KEY_REMOTE_GL_EDIT);
        activity.startActivity(intent);
    }

    public static void startEditMode(Activity activity,VideoInfo videoInfo, int videoEditType) {
        Intent intent = new Intent(activity, RemoteActivity.class);
        intent.putExtra("video_info", videoInfo);
        intent.putExtra("edit_type", videoEditType);
        intent.putExtra("KEY_REMOTE_TYPE", RemoteActivity.KEY_REMOTE_EDIT);
        activity.startActivity(intent);
    }

    @Override
    public void initData() {
        // Unknown mode codes, such as 4, close the screen without forwarding.
        requestType = getIntent().getIntExtra("KEY_REMOTE_TYPE", KEY_REMOTE_EDIT);
        switch (requestType) {
            case KEY_REMOTE_EDIT:
            case KEY_REMOTE_FRAME: {
                uploadVideo();
                break;
            }
            case KEY_REMOTE_GL_EDIT: {
                openGlEditor();
                break;
            }
            default: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void initView() {
        VideoUtils.queryCodecLimits();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_remote;
    }

}
