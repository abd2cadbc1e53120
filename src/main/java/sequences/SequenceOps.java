/*
 * Collects sequences into lists and builds lazy mapped sequences; toList and toMutableList both
 * drain the sequence through toCollection.
 */
package sequences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

class SequenceOps extends SequenceOpsBase {
    /**
     * Drains the whole sequence into destination in iteration order and returns that same
     * destination object. It does not return on an endless sequence, and it uses up a once-only
     * sequence.
     */
    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        Iterator<? extends T> iterator = sequence.iterator();
        while (iterator.hasNext()) {
            destination.add(iterator.next());
        }
        return destination;
    }

    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // Always fills a fresh ArrayList first; the list returned is whatever
        // CollectionsKt.optimizeReadOnlyList makes of it.
        return CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
    }

    public static final <T> List<T> toMutableList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // Returns a new ArrayList holding every element, for callers that need to modify the
        // result.
        return toCollection(sequence, new ArrayList());
    }

    /**
     * Iterates nothing here; transform runs later, once for each element, on each pass over the
     * result.
     */
    public static <T, R> Sequence<R> map(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transform) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(transform, "transform");
        return new TransformingSequence(sequence, transform);
    }
}
