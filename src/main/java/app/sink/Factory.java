package app.sink;

import app.data.Source;

/**
 * Creates {@link Resolver} instances for a {@link Source}.
 *
 * @param <R> The type handled by the produced Resolver.
 */
public interface Factory<R> {
    /**
     * Returns a resolver for the given source; implementations may share one instance.
     */
    Resolver<R> create(Source model, boolean isMemoryCacheable);

}
