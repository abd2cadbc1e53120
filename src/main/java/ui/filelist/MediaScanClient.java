/*
 * Waits for the media scanner to report on every path of a deletion, then shows the deletion
 * result through the presenter.
 */
package ui.filelist;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.List;

class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    final DeleteResultCallback callback;
    final List removed;
    final String[] paths;
    int scanned;
    MediaScanClient(DeleteResultCallback callback,String[] paths,List removed) {
        this.callback = callback;
        this.paths = paths;
        this.removed = removed;
        scanned = 0;
    }

    @Override public void onMediaScannerConnected() {

    }

    @Override public void onScanCompleted(String s, Uri uri) {
        scanned++;
        // scanned counts the callbacks, so with three paths the result is shown on the third.
        if(scanned==paths.length){
            callback.listener.presenter.showDeleteResult(callback.files,removed,true);
        }
    }
}
