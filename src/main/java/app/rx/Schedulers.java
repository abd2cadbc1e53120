package app.rx;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Scheduler;

/**
 * The schedulers the app uses: work on Rx's io pool, results on the main thread.
 */
public class Schedulers {

    /**
     * For compose(): subscribe on io, observe on the main thread.
     */
    public static <T> ObservableTransformer<T, T> ioToMain() {
        return upstream -> upstream.subscribeOn(io()).observeOn(mainThread());
    }

    public static Scheduler io() {
        return io.reactivex.rxjava3.schedulers.Schedulers.io();
    }

    public static Scheduler mainThread() {
        return AndroidSchedulers.mainThread();
    }
}
