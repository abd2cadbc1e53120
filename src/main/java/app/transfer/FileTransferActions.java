/*
 * Sends a file either to the download service queue or to the export path, depending on whether
 * the app runs in debug mode. In debug mode the service must be running; the result is shown
 * through the host when there is one, otherwise through ExportUtil tips.
 */
package app.transfer;

import app.base.ActivityDelegate;
import app.data.model.TempFile;
import app.task.DownloadManager;
import app.export.ExportUtil;
import app.util.AppContext;
import cn.com.garnolio.tailor.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class FileTransferActions {

    /**
     * Returns false when the download service is not running and shows the start tip; with a null
     * host (a request from another process) the tip goes back to that process. Callers stop on
     * false.
     */
    public static boolean ensureServiceRunning(ActivityDelegate host) {
        if (!isServiceRunning()) {
            if (host != null) {
                host.showMessageRes(R.string.ta_local_service_start_tips);
            } else {
                ExportUtil.sendTips(AppContext.getString(R.string.ta_local_service_start_tips));
            }
            return false;
        }
        return true;
    }

    public static boolean isServiceRunning() {
        return DownloadManager.getInstance().isRunning();
    }

    /**
     * A queued file also posts a TempFile event; a failed enqueue shows the other message and
     * posts nothing.
     */
    public static void sendFile(ActivityDelegate host, File file) {
        if (AppContext.isDebugMode()) {
            if (!ensureServiceRunning(host)) {
                return;
            }
            boolean res = DownloadManager.getInstance().enqueue(file);
            if (res) {
                EventBus.getDefault().post(new TempFile(file, 1));
            }
            if (host != null) {
                host.showMessageRes(res ? R.string.ta_send_2_web_download : R.string.ta_web_download_exist);
            } else {
                ExportUtil.sendTips(AppContext.getString(res ? R.string.ta_send_2_web_download : R.string.ta_web_download_exist));
            }
        } else {
            ExportUtil.exportPath(host, file.getAbsolutePath());
        }
    }

    public static void sendPath(ActivityDelegate host, String srcPath) {
        sendFile(host, new File(srcPath));
    }

    /**
     * Cancels the queued transfer for this file in DownloadManager.
     */
    public static void cancelWebTransfer(File file) {
        DownloadManager.getInstance().cancel(file);
    }
}
