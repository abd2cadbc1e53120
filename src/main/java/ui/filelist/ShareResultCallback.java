/*
 * Passes the URI list from the check to showDeleteResult with isFile false, so its size is
 * subtracted from the requested URI count.
 */
package ui.filelist;

import android.net.Uri;

import app.util.FileUtil;

import java.util.List;

class ShareResultCallback implements FileUtil.ProgressCallback<Uri> {
    final ActivityResultHandler handler;

    ShareResultCallback(ActivityResultHandler handler) {
        this.handler = handler;
    }

    @Override public void onProgress(int progress) {
    }

    @Override public void onCompleted(List<Uri> removed) {
        handler.presenter.showDeleteResult(handler.files, removed, false);
    }
}
