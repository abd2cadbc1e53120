/*
 * Bridges four broadcast actions into EventBus events, reading at most one string extra from each
 * intent and passing it on unchanged, which is null when the extra is absent.
 */
package app.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import app.event.FileSendEvent;
import app.event.ImagesChangedEvent;
import app.event.RecordSavedEvent;
import app.transfer.FileTransferActions;
import app.util.AppContext;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns each registered broadcast action into an event posted on this process's EventBus; in the
 * main process, which runs the server, it also queues files sent from other processes. Other
 * actions are ignored.
 */
public class VideoEventReceiver extends BroadcastReceiver {
    
    /**
     * Each call registers a new receiver instance, so calling it twice delivers every matching
     * broadcast twice.
     */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_VideoEditFinishEvent");
        filter.addAction("ACTION_FileUpdateEvent");
        filter.addAction("ACTION_AfterSendFile2WebEvent");
        filter.addAction("ACTION_SendFile2Web");
        AppContext.registerReceiver(context, new VideoEventReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // TextUtils.equals accepts a null action, which then matches no branch.
        if (TextUtils.equals(action, "ACTION_VideoEditFinishEvent")) {
            String path = intent.getStringExtra("ACTION_ARG_PATH");
            EventBus.getDefault().post(new RecordSavedEvent(path));
        } else if (TextUtils.equals(action, "ACTION_FileUpdateEvent")) {
            EventBus.getDefault().post(new ImagesChangedEvent());
        } else if (TextUtils.equals(action, "ACTION_AfterSendFile2WebEvent")) {
            String tips = intent.getStringExtra("ACTION_ARG_SNAP_TIPS");
            EventBus.getDefault().post(new FileSendEvent(tips));
        } else if (TextUtils.equals(action, "ACTION_SendFile2Web") && AppContext.isDebugMode()) {
            FileTransferActions.sendPath(null, intent.getStringExtra("ACTION_ARG_PATH"));
        }
    }
}
