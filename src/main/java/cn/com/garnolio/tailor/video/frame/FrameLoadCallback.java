/*
 * Carries the activity, video file and frame type, so that running it hands preview setup to the
 * UI thread through a FrameUpdateTask.
 */
package cn.com.garnolio.tailor.video.frame;

import app.util.ResultTask;

import java.io.File;

class FrameLoadCallback extends ResultTask {
    final Video2ImgActivity activity;
    final File file;
    final int frameType;

    FrameLoadCallback(Video2ImgActivity activity, File file, int frameType) {
        this.activity = activity;
        this.file = file;
        this.frameType = frameType;
    }

    @Override
    public void execute() {
        activity.runOnUiThread(new FrameUpdateTask(this));
    }
}
