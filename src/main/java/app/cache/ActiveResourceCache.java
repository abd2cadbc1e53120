/*
 * Keeps a map from Key to weak references of in-use LoadedResource wrappers, so a caller can find
 * a resource that is still held elsewhere and recover its inner Resource once the wrapper is
 * garbage collected. Each reference is registered with one shared ReferenceQueue. A task started
 * on the executor in the constructor blocks on that queue and passes each collected reference to
 * cleanupReference. That method removes the map entry and, when the reference kept its Resource,
 * wraps it in a new LoadedResource and hands it to the listener. Map access is guarded by the
 * instance lock, and a listener must be set before any kept Resource is cleaned, since
 * cleanupReference calls it without a null check.
 */
package app.cache;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Tracks resources in use through weak references and hands collected ones back to the listener.
 */
final class ActiveResourceCache {
    /**
     * Runs the loop that drains referenceQueue; with the one-argument constructor this is a
     * single-thread executor, so the loop occupies that thread for as long as it runs.
     */
    private final Executor executor;
    /**
     * When false, references never keep the Resource, so collected entries are only removed from
     * the map and nothing reaches the listener.
     */
    private final boolean cacheResources;

    /**
     * Guarded by this; a key maps to at most one reference, and any reference replaced or removed
     * here is released first.
     */
    final Map<Key, ResourceWeakReference> activeResources = new HashMap<>();
    private final ReferenceQueue<LoadedResource<?>> referenceQueue;
    /**
     * Read by the drain loop on the executor thread while other threads may write it, hence
     * volatile.
     */
    private volatile boolean shutdown;
    private LoadedResource.ResourceListener listener;

    ActiveResourceCache(boolean cacheResources) {
        this(
                cacheResources,
                Executors.newSingleThreadExecutor(new PriorityThreadFactory())
        );
    }

    ActiveResourceCache(boolean cacheResources, Executor executor) {
        // The queue is created before the drain task is submitted, because that task reads it at
        // once on another thread.
        referenceQueue = new ReferenceQueue<>();

        this.cacheResources = cacheResources;

        this.executor = executor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                cleanReferenceQueue();
            }
        });
    }

    synchronized void activate(Key key, LoadedResource<?> resource) {
        // An earlier reference for the same key is released, so the collector never enqueues it
        // and its Resource cannot reach the listener later.
        ResourceWeakReference removed = activeResources.put(key, new ResourceWeakReference(key, resource, referenceQueue, cacheResources));

        if (removed != null) {
            removed.release();
        }
    }

    /**
     * Blocks on the queue and cleans each collected reference; on interrupt the thread's interrupt
     * status is restored and the loop checks shutdown again.
     */
    void cleanReferenceQueue() {
        while (!shutdown) {
            try {
                ResourceWeakReference ref = (ResourceWeakReference) referenceQueue.remove();
                cleanupReference(ref);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Called from the drain thread and also from get while the lock is already held, which works
     * because the monitor is re-entrant. Only the map update and field reads happen under the
     * lock; the new wrapper is built and passed to the listener after the block.
     */
    void cleanupReference(ResourceWeakReference ref) {
        Resource<?> newResource = null;
        synchronized (this) {
            activeResources.remove(ref.key);
            // Nothing to hand back when the reference was not cacheable or holds no resource.
            if (!ref.isCacheable || ref.resource == null) {
                return;
            }
            newResource = ref.resource;
        }
        // The new wrapper gets the same key and the current listener, with the flags true and
        // false.
        LoadedResource<?> newLoadedResource =
                new LoadedResource<>(
                        newResource,
                        true,
                        false,
                        ref.key,
                        listener
                );
        listener.onResourceReleased(ref.key, newLoadedResource);
    }

    synchronized void deactivate(Key key) {
        // Removing and releasing drops both the map entry and the strong Resource; an absent key
        // does nothing.
        ResourceWeakReference removed = activeResources.remove(key);
        if (removed != null) {
            removed.release();
        }
    }

    /**
     * Returns null both when the key is absent and when the wrapper was already collected; in the
     * second case the entry is cleaned here instead of waiting for the drain thread.
     */
    synchronized LoadedResource<?> get(Key key) {
        ResourceWeakReference activeRef = activeResources.get(key);
        if (activeRef == null) {
            return null;
        }
        LoadedResource<?> active = activeRef.get();
        if (active == null) {
            cleanupReference(activeRef);
        }
        return active;
    }

    void setListener(LoadedResource.ResourceListener listener) {
        synchronized (listener) {
            synchronized (this) {
                this.listener = listener;
            }
        }
    }

    /**
     * Weakly holds the LoadedResource wrapper but strongly holds its inner Resource when retention
     * is allowed, so that Resource outlives the wrapper and can be handed back.
     */
    static final class ResourceWeakReference extends WeakReference<LoadedResource<?>>{

        final Key key;
        final boolean isCacheable;
        Resource<?> resource;

        ResourceWeakReference(Key key, LoadedResource<?> referent, ReferenceQueue<? super LoadedResource<?>> q, boolean isActiveResourceRetentionAllowed) {
            super(referent, q);
            this.key = Preconditions.checkNotNull(key);

            // The Resource is kept only when the wrapper is cacheable and retention is allowed; a
            // cacheable wrapper with a null Resource fails checkNotNull here.
            resource = referent.isCacheable() && isActiveResourceRetentionAllowed ?
                    Preconditions.checkNotNull(referent.getResource()) : null;

            isCacheable = referent.isCacheable();
        }

        /**
         * Drops the strong Resource and clears the referent; a cleared reference is not enqueued
         * by the collector, so it never reaches cleanupReference.
         */
        void release(){
            resource = null;
            clear();
        }
    }
}
