/*
 * Turns an iterator into a sequence and wraps sequences so they can be iterated only once.
 */
package sequences;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

class SequenceBuilder extends SequenceBuilderBase {
    public static <T> Sequence<T> asSequence(final Iterator<? extends T> it) {
        Intrinsics.checkNotNullParameter(it, "<this>");
        // The anonymous sequence returns the same iterator on each call, so constrainOnce makes a
        // second pass fail instead of finding a used-up iterator.
        return constrainOnce(new Sequence<T>() {
            @Override // kotlin.sequences.Sequence
            public Iterator<T> iterator() {
                return (Iterator<T>) it;
            }
        });
    }

    public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // Sequences that are already wrapped are returned as they are, so wrappers never nest.
        return !(sequence instanceof ConsumingSequence) ? new ConsumingSequence(sequence) : (Sequence<T>) sequence;
    }
}
