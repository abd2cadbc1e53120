/*
 * Menu action that moves the current file out on the io scheduler. Videos and images are saved to
 * the album and other files are copied to downloads. The source is deleted, and a BackupFile
 * removal event posted, only when saved is true. A loading indicator is shown on click and cleared
 * when the stream completes.
 */
package app.filetask;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.data.model.BackupFile;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import app.rx.Schedulers;
import app.rx.SimpleObserver;
import app.util.MimeTypeUtil;
import app.util.FileUtil;

import cn.com.garnolio.tailor.R;

import org.greenrobot.eventbus.EventBus;

public class MoveToDownloadItem extends FileActionItem {
    public MoveToDownloadItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.ta_move_2_download;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        delegate.onLoadingChanged(true);
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                boolean saved = true;
                if (MimeTypeUtil.isVideo(file)){
                    saved = FileUtil.saveVideoToAlbum(file.getPath(), "videoedit/");
                } else if (MimeTypeUtil.isImage(file)){
                    saved = FileUtil.saveImageToAlbum(file.getPath(), "videoframe/");
                } else {
                    // The result of copyToDownloads is not read, so for these files saved stays
                    // true and the deletion below follows.
                    FileUtil.copyToDownloads(file);
                }
                // A file that did not reach the gallery is kept.
                if (!saved) {
                    // Completing without onNext still reaches the observer's onComplete, so the
                    // loading indicator is cleared on this path too.
                    emitter.onComplete();
                    return;
                }
                FileUtil.deleteFile(file);
                // mode 2: removal
                EventBus.getDefault().post(new BackupFile(file, 2));
                emitter.onNext(new Object());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new SimpleObserver<Object>() {
            @Override
            public void onComplete() {
                super.onComplete();
                delegate.onLoadingChanged(false);
            }
        });
    }
}
