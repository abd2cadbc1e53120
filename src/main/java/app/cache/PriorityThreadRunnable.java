/*
 * Wraps a runnable so that, when run, it first sets the calling thread to Android's background
 * priority and then runs the wrapped task.
 */
package app.cache;

import android.os.Process;

class PriorityThreadRunnable implements Runnable {

    final Runnable runnable;
    final PriorityThreadFactory factory;

    PriorityThreadRunnable(PriorityThreadFactory factory, Runnable runnable) {
        this.factory = factory;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        runnable.run();
    }
}
