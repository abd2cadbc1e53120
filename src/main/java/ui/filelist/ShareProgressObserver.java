/*
 * Relays progress of the URI check after a system delete request to the host's holder, and ends
 * loading when that stream completes.
 */
package ui.filelist;

import app.rx.SimpleObserver;

class ShareProgressObserver extends SimpleObserver<Integer> {
    final ActivityResultHandler handler;
    ShareProgressObserver(ActivityResultHandler handler) {
        this.handler = handler;
    }

    @Override public void onComplete() {
        super.onComplete();
        handler.presenter.getHost().onLoadingChanged(false);
    }

    @Override public void onNext(Integer progress) {
        super.onNext(progress);
        handler.presenter.getHost().getHolder().onProgress(progress);
    }
}
