/*
 * Serves as a DataStore corruption handler that replaces corrupt data with whatever the given
 * function builds from the CorruptionException.
 */
package datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ProducedDataStore<T> implements CorruptionHandler<T> {
    private final Function1<CorruptionException, T> produceNewData;

    public ProducedDataStore(Function1<? super CorruptionException, ? extends T> produceNewData) {
        Intrinsics.checkNotNullParameter(produceNewData, "produceNewData");
        this.produceNewData = (Function1<CorruptionException, T>) produceNewData;
    }

    @Override
    public Object handleCorruption(CorruptionException exception, Continuation<? super T> continuation) {
        // Calls the function synchronously and returns its value directly, so the continuation is
        // never used.
        return this.produceNewData.invoke(exception);
    }
}
