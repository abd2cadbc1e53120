/*
 * Builds a lazy sequence that applies a function to each element of another sequence while it is
 * being iterated. Each iterator call opens a new iterator on the source and wraps it, so the
 * function runs again on every pass and only for elements actually requested; nothing is cached. A
 * once-only source stays once-only, because each pass asks it for a new iterator.
 */
package sequences;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

/**
 * Sequence that transforms each element of an underlying sequence using [transformer].
 *
 * [sequence] The sequence to transform.
 */
public final class TransformingSequence<T, R> implements Sequence<R> {
    private final Sequence<T> sequence;
    private final Function1<T, R> transformer;

    public TransformingSequence(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transformer) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(transformer, "transformer");
        this.sequence = (Sequence<T>) sequence;
        this.transformer = (Function1<T, R>) transformer;
    }

    /**
     * Static accessors through which the anonymous iterator below reads the private fields.
     */
    public static final Sequence getSequence(TransformingSequence transformingSequence) {
        return transformingSequence.sequence;
    }

    public static final Function1 getTransformer(TransformingSequence transformingSequence) {
        return transformingSequence.transformer;
    }

    @Override // kotlin.sequences.Sequence
    public Iterator<R> iterator() {
        return new Iterator<R>() {
            private final Iterator<T> iterator;

            {
                // Opens the source iterator once, when this iterator is created.
                this.iterator = TransformingSequence.getSequence(TransformingSequence.this).iterator();
            }

            @Override // java.util.Iterator
            public boolean hasNext() {
                // Asks the source only; the transformer runs only in next.
                return this.iterator.hasNext();
            }

            @Override // java.util.Iterator
            public R next() {
                // Runs the transformer once per next call; whatever the source's next throws at
                // the end passes through unchanged.
                return (R) TransformingSequence.getTransformer(TransformingSequence.this).invoke(this.iterator.next());
            }

            @Override // java.util.Iterator
            public void remove() {
                // Refuses removal even when the source iterator would allow it, so the result
                // stays read-only.
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }
}
