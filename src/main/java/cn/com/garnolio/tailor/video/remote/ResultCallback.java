/*
 * Holds the activity and video from RemoteActivity's cache request; when executed it posts a
 * UiResultTask to that activity's UI thread, where the forward happens.
 */
package cn.com.garnolio.tailor.video.remote;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.util.ResultTask;

class ResultCallback extends ResultTask {
    final RemoteActivity activity;
    final VideoInfo videoInfo;

    @Override
    public void execute() {
        activity.runOnUiThread(new UiResultTask(this));
    }

    ResultCallback(RemoteActivity remoteActivity, VideoInfo videoInfo) {
        this.activity = remoteActivity;
        this.videoInfo = videoInfo;
    }
}
