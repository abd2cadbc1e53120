package app.cache;

import com.bumptech.glide.load.data.DataFetcher;

import imageload.CacheKey;
import imageload.DataOrigin;

/**
 * A class that can create a series of {@link DataFetcher}
 * objects for the same piece of data from different sources.
 */
interface DataFetcherGenerator {
    /**
     * Starts the next fetch; returns true if one was started.
     */
    boolean startNext();

    void cancel();

    interface SourceCallback {
        void onDataFetcherReady(CacheKey sourceKey, Object data, DataFetcher<?> fetcher,
                                DataOrigin dataSource, CacheKey attemptedKey);

        void onDataFetcherFailed(CacheKey sourceKey, Exception e, DataFetcher<?> fetcher,
                                 DataOrigin dataSource);

        void reschedule();
    }
}
