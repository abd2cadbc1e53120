package app.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import app.util.AppContext;

/**
 * Turns each of the three registered broadcast actions into an event object passed to
 * oh.c_2.c().l. Other actions are ignored.
 */
public class VideoEventReceiver extends BroadcastReceiver {
    
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_VideoEditFinishEvent");
        filter.addAction("ACTION_FileUpdateEvent");
        filter.addAction("ACTION_AfterSendFile2WebEvent");
        AppContext.registerReceiver(context, new VideoEventReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(action, "ACTION_VideoEditFinishEvent")) {
            // Null when the sender put no such extra.
            String path = intent.getStringExtra("ACTION_ARG_PATH");
            oh.c_2.c().l(new app.ui.fragments.RecordSavedEvent(path));
        } else if (TextUtils.equals(action, "ACTION_FileUpdateEvent")) {
            oh.c_2.c().l(new app.ui.fragments.ImagesChangedEvent());
        } else if (TextUtils.equals(action, "ACTION_AfterSendFile2WebEvent")) {
            String tips = intent.getStringExtra("ACTION_ARG_SNAP_TIPS");
            oh.c_2.c().l(new app.ui.fragments.FileSendEvent(tips));
        }
    }
}
