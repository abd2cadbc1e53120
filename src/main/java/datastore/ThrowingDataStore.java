package datastore;

import jg.d_2;

public final class ThrowingDataStore<T> implements y.b_2<T> {
    @Override
    public Object a(y.a_2 exception, d_2<? super T> continuation) {
        try {
            throw exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
