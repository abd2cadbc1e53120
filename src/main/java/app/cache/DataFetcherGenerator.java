package app.cache;

import com.bumptech.glide.load.data.DataFetcher;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;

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
        void onDataFetcherReady(Key sourceKey, Object data, DataFetcher<?> fetcher,
                                DataSource dataSource, Key attemptedKey);

        void onDataFetcherFailed(Key sourceKey, Exception e, DataFetcher<?> fetcher,
                                 DataSource dataSource);

        void reschedule();
    }
}
