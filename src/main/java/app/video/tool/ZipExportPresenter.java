/*
 * Shares a set of file paths: a single path is sent directly, and otherwise all paths are zipped
 * into one archive first. Zipping runs off the main thread under a loading status, and the archive
 * path comes back on the main thread to be sent through FileTransferActions. Loading is cleared on
 * completion or on error, and because zipFiles rethrows, a zip failure arrives as onError.
 */
package app.video.tool;

import android.view.View;

import cn.com.garnolio.tailor.R;

import app.base.ActivityDelegate;
import app.transfer.FileTransferActions;
import app.util.AppContext;
import app.util.FileUtil;
import app.util.ZipUtil;

import app.panel.BasePanel;
import app.rx.Schedulers;
import app.rx.SimpleObserver;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ZipExportPresenter extends BasePanel {

    private View view;

    public ZipExportPresenter(ActivityDelegate delegate, View view) {
        super(delegate);
        this.view = view;
    }

    private void shareFile(String path) {
        FileTransferActions.sendPath(delegate,path);
    }

    /**
     * Archive name is the current millis plus ".zip" under the "zip" external path. Zip errors are
     * printed and rethrown, so no path is returned on failure.
     */
    private String zipFiles(HashSet<String> images) {
        // The set becomes a list for ZipUtil.zipFiles, and entry order follows the set's iteration
        // order, which HashSet does not fix.
        List<String> paths = new ArrayList<>();
        for (String image : images) {
            paths.add(image);
        }
        String outputDirectory = FileUtil.getExternalFilePath("zip", System.currentTimeMillis() + ".zip");

        try {
            ZipUtil.zipFiles(paths, outputDirectory);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return outputDirectory;
    }

    public void zipSelectedFiles(HashSet<String> images) {
        // A single file is shared as it is, with no archive and no loading status; an empty set is
        // not caught here and goes on to be zipped.
        if (images.size()==1){
            shareFile(images.iterator().next());
            return;
        }
        delegate.onStatusChanged(true, AppContext.getString(R.string.base_in_ziping));

        Observable.just(images)
                .flatMap(new Function<HashSet<String>, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(HashSet<String> images) {
                        String path = zipFiles(images);
                        return Observable.just(path);
                    }
                })
                .compose(Schedulers.ioToMain())
                .subscribe(new SimpleObserver<String>() {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        delegate.onLoadingChanged(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        delegate.onLoadingChanged(false);
                    }

                    @Override
                    public void onNext(String s) {
                        super.onNext(s);
                        shareFile(s);
                    }
                });
    }
}
