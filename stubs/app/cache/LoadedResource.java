package app.cache;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

/**
 * Stand-in for Glide's package-private EngineResource: holds a loaded resource with its key and
 * whether it may go back to the cache; the listener hears when it is released.
 */
class LoadedResource<Z> {
    private final Resource<Z> resource;
    private final boolean isCacheable;
    private final boolean isRecyclable;
    private final Key key;
    private final ResourceListener listener;

    interface ResourceListener {
        void onResourceReleased(Key key, LoadedResource<?> resource);
    }

    LoadedResource(Resource<Z> resource, boolean isCacheable, boolean isRecyclable, Key key, ResourceListener listener) {
        this.resource = resource;
        this.isCacheable = isCacheable;
        this.isRecyclable = isRecyclable;
        this.key = key;
        this.listener = listener;
    }

    boolean isCacheable() {
        return isCacheable;
    }

    Resource<Z> getResource() {
        return resource;
    }
}
