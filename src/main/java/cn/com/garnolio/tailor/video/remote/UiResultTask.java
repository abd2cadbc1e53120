/*
 * Runs on the UI thread once ResultCallback posts it: forwards the video to the target screen,
 * then closes RemoteActivity.
 */
package cn.com.garnolio.tailor.video.remote;

import app.util.ResultTask;

class UiResultTask extends ResultTask {
    final ResultCallback callback;

    @Override
    public void execute() {
        RemoteActivity.handleVideo(callback.activity, callback.videoInfo);
        callback.activity.finish();
    }

    UiResultTask(ResultCallback callback) {
        this.callback = callback;
    }
}
