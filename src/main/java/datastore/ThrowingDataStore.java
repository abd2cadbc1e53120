/*
 * Serves as a DataStore corruption handler that never recovers: it throws the CorruptionException
 * again unchanged, so the read fails.
 */
package datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;

import kotlin.coroutines.Continuation;

public final class ThrowingDataStore<T> implements CorruptionHandler<T> {
    @Override
    public Object handleCorruption(CorruptionException exception, Continuation<? super T> continuation) {
        try {
            throw exception;
        } catch (Throwable thrown) {
            // sneakyThrow always throws itself, so this outer throw is never reached and exists
            // only to satisfy the compiler.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
