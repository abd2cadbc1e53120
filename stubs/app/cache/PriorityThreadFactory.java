package app.cache;

import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the thread factory of Glide's package-private ActiveResources: one named thread per
 * task, run at background priority through PriorityThreadRunnable.
 */
class PriorityThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(new PriorityThreadRunnable(this, runnable), "active-resource-cache");
    }
}
