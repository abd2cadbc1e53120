/*
 * Handles the positive button of the delete dialog: it gathers the presenter's entries as File
 * objects, puts the host into loading with progress 0 and runs the deletion on the io scheduler.
 * DeleteProgressObserver forwards the progress and DeleteResultCallback gets the final list.
 */
package ui.filelist;

import android.content.DialogInterface;

import app.util.FileUtil;

import app.rx.Schedulers;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final FileItemPresenter presenter;
    /**
     * Both flags come from requestDelete: legacyStorage is true below Android 11, and inAppDir is
     * true when the first entry lies in the app's external files directory.
     */
    final boolean legacyStorage, inAppDir;
    DeleteConfirmListener(FileItemPresenter presenter, boolean legacyStorage, boolean inAppDir){
        this.presenter = presenter;
        this.legacyStorage = legacyStorage;
        this.inAppDir = inAppDir;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        List<File> files = new LinkedList<>();
        // The range is half-open, so start 2 and end 5 yields entries 2, 3 and 4.
        for (int idx = presenter.startIndex; idx < presenter.endIndex; idx++) {
            File file = new File(presenter.items.get(idx).getPath());
            files.add(file);
        }
        presenter.getHost().onStatusChanged(true, "");
        presenter.getHost().getHolder().onProgress(0);
        FileUtil.deleteFilesObservable(files, new DeleteResultCallback(this, files))
                .subscribeOn(Schedulers.io())
                .subscribe(new DeleteProgressObserver(this));
    }
}
