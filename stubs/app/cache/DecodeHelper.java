package app.cache;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Glide's package-private DecodeHelper: the state of one load (model, size, options,
 * disk cache) and the registry look-ups a disk-cache generator needs.
 */
final class DecodeHelper<Transcode> {
    private final Registry registry;
    private final Object model;
    private final Key signature;
    private final int width;
    private final int height;
    private final Options options;
    private final Priority priority;
    private final DiskCache diskCache;
    private final Class<?> resourceClass;
    private final Class<Transcode> transcodeClass;

    DecodeHelper(Registry registry, Object model, Key signature, int width, int height, Options options,
                 Priority priority, DiskCache diskCache, Class<?> resourceClass, Class<Transcode> transcodeClass) {
        this.registry = registry;
        this.model = model;
        this.signature = signature;
        this.width = width;
        this.height = height;
        this.options = options;
        this.priority = priority;
        this.diskCache = diskCache;
        this.resourceClass = resourceClass;
        this.transcodeClass = transcodeClass;
    }

    /** The source and alternate keys of every load the registry can build for the model, each once. */
    List<Key> getCacheKeys() {
        List<Key> keys = new ArrayList<>();
        for (ModelLoader<Object, ?> loader : registry.getModelLoaders(model)) {
            ModelLoader.LoadData<?> data = loader.buildLoadData(model, width, height, options);
            if (data == null) {
                continue;
            }
            if (!keys.contains(data.sourceKey)) {
                keys.add(data.sourceKey);
            }
            for (Key key : data.alternateKeys) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    Options getOptions() {
        return options;
    }

    Priority getPriority() {
        return priority;
    }

    Key getSignature() {
        return signature;
    }

    DiskCache getDiskCache() {
        return diskCache;
    }

    /** True when the registry can decode the data class to the resource and transcode classes. */
    boolean hasLoadPath(Class<?> dataClass) {
        return registry.getLoadPath(dataClass, resourceClass, transcodeClass) != null;
    }

    List<ModelLoader<File, ?>> getModelLoaders(File file) {
        return registry.getModelLoaders(file);
    }
}
