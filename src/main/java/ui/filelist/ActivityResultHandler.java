package ui.filelist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.util.FileUtil;

import rx.SchedulerProvider;

import lifecycle.ActivityStateListener;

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
        if(presenter.pendingActivityResult) {
            // The flag is cleared before starting, so a later resume won't run the check again.
            presenter.pendingActivityResult = false;
            presenter.host.showLoading(true,"");
            presenter.host.getProgressView().setProgress(0);
            FileUtil.countMissingUrisObservable(files,new ShareResultCallback(this))
                    .subscribeOn(SchedulerProvider.background())
                    .subscribe(new ShareProgressObserver(this));
        }
        return false;
    }
}
