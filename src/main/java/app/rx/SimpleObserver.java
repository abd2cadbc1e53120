package app.rx;

import android.util.Log;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Observer with empty hooks: onStart when subscribed, onSuccess per item, onFinish once after
 * completion or an error (errors are logged).
 */
public class SimpleObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(@NonNull Disposable d) {
        onStart();
    }

    protected void onStart() {
    }

    @Override
    public void onNext(@NonNull T t) {
        onSuccess(t);
    }

    public void onSuccess(T t) {
    }

    @Override
    public void onError(@NonNull Throwable e) {
        Log.e("SimpleObserver", "stream failed", e);
        onFinish();
    }

    @Override
    public void onComplete() {
        onFinish();
    }

    protected void onFinish() {
    }
}
