package ui.filelist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.util.FileUtil;

import app.rx.Schedulers;

import app.lifecycle.ActivityStateListener;

import java.util.List;

class ActivityResultHandler extends ActivityStateListener {
    final FileItemPresenter presenter;
    final List<Uri> files;

    ActivityResultHandler(FileItemPresenter presenter,List<Uri> files){
        this.presenter = presenter;
        this.files = files;
    }

    @Override public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode==1000){
            // This only records whether the user approved. The follow-up work waits until the
            // activity resumes.
            presenter.pendingActivityResult = resultCode==Activity.RESULT_OK;
        }
        return false;
    }

    @Override public boolean onActivityResumed(Activity activity) {
        // The first resume follows this request's own result, approved or not, so the handler is
        // done and must not see the results of later requests on the same code.
        presenter.getHost().removePlugin(this);
        if(presenter.pendingActivityResult) {
            // The flag is cleared before starting, so a later resume won't run the check again.
            presenter.pendingActivityResult = false;
            presenter.getHost().onStatusChanged(true,"");
            presenter.getHost().getHolder().onProgress(0);
            FileUtil.countMissingUrisObservable(files,new ShareResultCallback(this))
                    .subscribeOn(Schedulers.io())
                    .subscribe(new ShareProgressObserver(this));
        }
        return false;
    }
}
