package app.export;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;

import app.base.ActivityDelegate;
import app.util.AppContext;

/**
 * Tells every process of the app about finished work. EventBus reaches only its own process, so
 * these go out as package-only broadcasts that VideoEventReceiver turns back into events.
 */
public class ExportUtil {

    /**
     * A new video is saved: media scan, then RecordSavedEvent everywhere.
     */
    public static void saveToGallery(ActivityDelegate host, String path) {
        Context context = AppContext.getContext();
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        Intent intent = new Intent("ACTION_VideoEditFinishEvent");
        intent.putExtra("ACTION_ARG_PATH", path);
        broadcast(intent);
    }

    /**
     * Images were written or deleted: ImagesChangedEvent everywhere.
     */
    public static void onExportFinished(ActivityDelegate host) {
        broadcast(new Intent("ACTION_FileUpdateEvent"));
    }

    /**
     * Asks the main process, which runs the server, to queue the file for the browser; its answer
     * comes back through {@link #sendTips(String)}.
     */
    public static void exportPath(ActivityDelegate host, String path) {
        Intent intent = new Intent("ACTION_SendFile2Web");
        intent.putExtra("ACTION_ARG_PATH", path);
        broadcast(intent);
    }

    /**
     * The main process's answer to exportPath: the tip to show (FileSendEvent).
     */
    public static void sendTips(String tips) {
        Intent intent = new Intent("ACTION_AfterSendFile2WebEvent");
        intent.putExtra("ACTION_ARG_SNAP_TIPS", tips);
        broadcast(intent);
    }

    private static void broadcast(Intent intent) {
        intent.setPackage(AppContext.getPackageName());
        AppContext.getContext().sendBroadcast(intent);
    }
}
