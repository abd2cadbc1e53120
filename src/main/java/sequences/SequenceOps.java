package sequences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import rg.l_2;

class SequenceOps extends SequenceOpsBase {
    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
        sg.l_2.e(sequence, "<this>");
        sg.l_2.e(destination, "destination");
        // Drains the sequence completely. A once-only sequence is consumed by this, and any later
        // use throws.
        Iterator<? extends T> iterator = sequence.iterator();
        while (iterator.hasNext()) {
            destination.add(iterator.next());
        }
        return destination;
    }

    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        sg.l_2.e(sequence, "<this>");
        // Always fills a fresh ArrayList first; the list returned is whatever gg.l_2.j makes of
        // it.
        return gg.l_2.j(toMutableList(sequence));
    }

    public static final <T> List<T> toMutableList(Sequence<? extends T> sequence) {
        sg.l_2.e(sequence, "<this>");
        return toCollection(sequence, new ArrayList());
    }

    public static <T, R> Sequence<R> map(Sequence<? extends T> sequence, l_2<? super T, ? extends R> transform) {
        sg.l_2.e(sequence, "<this>");
        sg.l_2.e(transform, "transform");
        return new TransformingSequence(sequence, transform);
    }
}
