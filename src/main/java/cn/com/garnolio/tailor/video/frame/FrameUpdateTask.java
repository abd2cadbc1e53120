/*
 * On the UI thread, reads the frame and key-frame times for the callback's file from
 * MediaInfoCache into the activity's VideoInfo, then calls setupPreview, so both lists are in
 * place before the presenters and renderer receive that VideoInfo.
 */
package cn.com.garnolio.tailor.video.frame;

import app.mediacache.MediaInfoCache;
import app.util.ResultTask;

class FrameUpdateTask extends ResultTask {
    final FrameLoadCallback frameLoadCallback;

    FrameUpdateTask(FrameLoadCallback frameLoadCallback) {
        this.frameLoadCallback = frameLoadCallback;
    }

    @Override
    public void execute() {
        frameLoadCallback.activity.getVideoInfo().setFrameTimeList(MediaInfoCache.getInstance().getFrameTimes(new MediaInfoCache.InfoRequest(frameLoadCallback.file)));
        frameLoadCallback.activity.getVideoInfo().setKeyFrameTimeList(MediaInfoCache.getInstance().getKeyFrameTimes(new MediaInfoCache.InfoRequest(frameLoadCallback.file)));
        frameLoadCallback.activity.setupPreview(frameLoadCallback.frameType);
    }
}
