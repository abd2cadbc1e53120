/*
 * Glide transition that does nothing, with a factory handing out one shared instance.
 */
package app.sink;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

/**
 * Resolver that never handles anything; a single shared instance is handed out by its factory.
 */
public class NoOpResolver<R> implements Transition<R> {
    static final NoOpResolver<?> NONE = new NoOpResolver<Object>();
    private static final Factory<?> NONE_FACTORY = new NoOpFactory<Object>();

    /**
     * One factory and one transition serve every R, as neither holds state.
     */
    @SuppressWarnings("unchecked")
    public static <R> Factory<R> factory() {
        return (Factory<R>) NONE_FACTORY;
    }

    @Override
    public boolean transition(Object model, Transition.ViewAdapter request) {
        return false;
    }

    public static class NoOpFactory<R> implements Factory<R> {
        @Override
        public Transition<R> create(DataSource model, boolean isMainRequest) {
            return (Transition<R>) NONE;
        }
    }
}
