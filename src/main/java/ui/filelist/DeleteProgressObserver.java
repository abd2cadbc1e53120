/*
 * Relays each deletion progress value to the host's holder and ends the loading state once the
 * deletion stream completes.
 */
package ui.filelist;

import app.rx.SimpleObserver;

class DeleteProgressObserver extends SimpleObserver<Integer> {
    final DeleteConfirmListener listener;
    DeleteProgressObserver(DeleteConfirmListener listener) {
        this.listener = listener;
    }

    @Override public void onComplete() {
        super.onComplete();
        listener.presenter.getHost().onLoadingChanged(false);
    }

    @Override public void onNext(Integer progress) {
        super.onNext(progress);
        listener.presenter.getHost().getHolder().onProgress(progress);
    }
}
