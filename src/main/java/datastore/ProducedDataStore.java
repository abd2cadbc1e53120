package datastore;

import jg.d_2;

import rg.l_2;

public final class ProducedDataStore<T> implements y.b_2<T> {
    private final l_2<y.a_2, T> produceNewData;

    public ProducedDataStore(l_2<? super y.a_2, ? extends T> produceNewData) {
        sg.l_2.e(produceNewData, "produceNewData");
        this.produceNewData = (l_2<y.a_2, T>) produceNewData;
    }

    @Override
    public Object a(y.a_2 exception, d_2<? super T> continuation) {
        // Replaces the failure with the value produceNewData returns for it. The continuation is
        // unused.
        return this.produceNewData.b(exception);
    }
}
