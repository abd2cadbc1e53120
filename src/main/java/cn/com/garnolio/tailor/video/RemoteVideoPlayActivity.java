/*
 * Adds a main-thread EventBus handler to the video player that passes each non-empty path from a
 * FileSendEvent to the delegate's sendFileToWeb; empty or null paths are dropped.
 */
package cn.com.garnolio.tailor.video;

import android.text.TextUtils;

import app.event.FileSendEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteVideoPlayActivity extends VideoPlayActivity {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendFile2WebEvent(FileSendEvent event) {
        if (!TextUtils.isEmpty(event.getPath())) {
            delegate.sendFileToWeb(event.getPath());
        }
    }
}
