/*
 * Looks for the requested data in the disk cache and starts a fetch of the first usable cached
 * file. startNext walks cacheKeys in order, building a DataCacheKey from each key and the helper's
 * signature. On the first disk hit it gets the model loaders for that file and tries them in order
 * until one yields load data whose data class has a load path. Results come back through
 * onDataReady or onLoadFailed, which forward to the SourceCallback with the data disk cache source
 * and the key that found the file. Positions in both lists persist between calls, so a later
 * startNext resumes after the last loader tried.
 */
package app.cache;

import com.bumptech.glide.load.data.DataFetcher;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.File;
import java.util.List;

class DataCacheGenerator implements DataFetcherGenerator, DataFetcher.DataCallback<Object> {

    private final DecodeHelper<?> helper;
    private final SourceCallback callback;

    private final List<Key> cacheKeys;
    /**
     * Starts at -1 so the first increment in startNext selects index 0.
     */
    private int sourceIdIndex = -1;
    private Key currentKey;
    private File cacheFile;
    private List<ModelLoader<File, ?>> modelLoaders;
    private int modelLoaderIndex;
    /**
     * Volatile because cancel may read it from another thread while startNext replaces it.
     */
    private volatile ModelLoader.LoadData<?> loadData;

    DataCacheGenerator(DecodeHelper<?> helper, SourceCallback callback) {
        this(helper.getCacheKeys(), helper, callback);
    }

    DataCacheGenerator(List<Key> cacheKeys, DecodeHelper<?> helper, SourceCallback callback) {
        this.cacheKeys = cacheKeys;
        this.helper = helper;
        this.callback = callback;
    }

    private boolean hasNextModelLoader() {
        return modelLoaderIndex < modelLoaders.size();
    }

    @Override
    public boolean startNext() {
        while (true) {
            if (modelLoaders != null && hasNextModelLoader()) {
                // Cleared first so cancel cannot reach the previous loader's fetcher.
                loadData = null;
                boolean started = false;
                while (!started && hasNextModelLoader()) {
                    ModelLoader<File, ?> modelLoader = modelLoaders.get(modelLoaderIndex++);
                    loadData = modelLoader.buildLoadData(cacheFile, helper.getWidth(), helper.getHeight(), helper.getOptions());
                    if (loadData != null && helper.hasLoadPath(loadData.fetcher.getDataClass())) {
                        started = true;
                        loadData.fetcher.loadData(helper.getPriority(), this);
                    }
                }
                // Returns false when every remaining loader for this file gave null or unusable
                // load data; the key loop is not resumed in the same call.
                return started;
            }

            sourceIdIndex++;
            if (sourceIdIndex >= cacheKeys.size()) {
                return false;
            }
            Key sourceId = cacheKeys.get(sourceIdIndex);
            Key originalKey = new DataCacheKey(sourceId, helper.getSignature());
            cacheFile = helper.getDiskCache().get(originalKey);
            // A miss leaves modelLoaders as it was; because an earlier list is already exhausted,
            // the loop moves on to the next key either way.
            if (cacheFile != null) {
                currentKey = sourceId;
                modelLoaders = helper.getModelLoaders(cacheFile);
                modelLoaderIndex = 0;
            }
        }
    }

    @Override
    public void onLoadFailed(Exception e) {
        callback.onDataFetcherFailed(currentKey, e, loadData.fetcher, DataSource.DATA_DISK_CACHE);
    }

    @Override
    public void cancel() {
        ModelLoader.LoadData<?> local = loadData;
        if (local != null) {
            local.fetcher.cancel();
        }
    }

    @Override
    public void onDataReady(Object data) {
        // The same key is passed as both the source key and the attempted key.
        callback.onDataFetcherReady(currentKey, data, loadData.fetcher, DataSource.DATA_DISK_CACHE, currentKey);
    }
}
