/*
 * Wraps an already decoded value as a Glide resource with a constant size and a recycle that
 * releases nothing.
 */
package app.image.decode;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class DirectResource<T> implements Resource<T> {
    protected final T value;

    public DirectResource(T value) {
        // A null value is rejected here by throwing.
        this.value = Preconditions.checkNotNull(value);
    }

    @Override
    public Class<T> getResourceClass() {
        return (Class<T>) value.getClass();
    }

    @Override
    public final T get() {
        return value;
    }

    @Override public final int getSize() {
        // A constant 1, not the value's real memory footprint.
        return 1;
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}
