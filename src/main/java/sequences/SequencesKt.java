/*
 * Public entry points that pass asSequence, map and toList on unchanged to SequenceBuilder and
 * SequenceOps.
 */
package sequences;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

public final class SequencesKt extends SequenceOps {
    public static <T> Sequence<T> asSequence(Iterator<? extends T> it) {
        // The result can be iterated only once, because it hands out the one iterator it was
        // given.
        return SequenceBuilder.asSequence(it);
    }

    public static <T, R> Sequence<R> map(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transform) {
        return SequenceOps.map(sequence, transform);
    }

    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        return SequenceOps.toList(sequence);
    }
}
