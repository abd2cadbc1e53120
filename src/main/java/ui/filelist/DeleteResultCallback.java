/*
 * Receives the end of a file deletion and decides how to report it. Below Android 11, outside the
 * app's own directory, it first has the media scanner rescan each path; otherwise it calls
 * showDeleteResult at once.
 */
package ui.filelist;

import android.media.MediaScannerConnection;

import app.util.AppContext;
import app.util.FileUtil;

import java.io.File;
import java.util.List;

class DeleteResultCallback implements FileUtil.ProgressCallback<File> {
    final DeleteConfirmListener listener;
    final List<File> files;
    DeleteResultCallback(DeleteConfirmListener listener, List<File> files) {
        this.listener = listener;
        this.files = files;
    }

    /**
     * Progress is ignored here because DeleteProgressObserver already forwards it.
     */
    @Override public void onProgress(int progress) {
    }

    @Override public void onCompleted(List<File> removeList) {
        if(listener.legacyStorage && !listener.inAppDir){//安卓11（R）以下的公共目录通知相册同步数据库
            int size = files.size();
            // Every requested path is scanned, not only those in removeList, and MediaScanClient
            // waits for all of them.
            String[] paths = new String[files.size()];
            for(int i=0;i<size;i++){
                paths[i] = files.get(i).getAbsolutePath();
            }
            MediaScannerConnection.scanFile(
                    AppContext.getContext(),
                    paths,
                    null,
                    new MediaScanClient(this,paths,removeList)
            );
        } else {
            listener.presenter.showDeleteResult(files, removeList,true);
        }
    }
}
