package app.sink;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

/**
 * Creates {@link Transition} instances for a {@link DataSource}.
 *
 * @param <R> The type handled by the produced Transition.
 */
public interface Factory<R> {
    /**
     * Returns a resolver for the given source; implementations may share one instance.
     */
    Transition<R> create(DataSource model, boolean isMemoryCacheable);

}
