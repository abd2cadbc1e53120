package sequences;

import java.util.Iterator;

import sg.l_2;

class SequenceBuilder extends SequenceBuilderBase {
    public static <T> Sequence<T> asSequence(final Iterator<? extends T> it) {
        l_2.e(it, "<this>");
        // A raw iterator can be walked only once. The wrapper makes a second iterator() call throw
        // rather than hand back the exhausted iterator.
        return constrainOnce(new Sequence<T>() {
            @Override // sequences.Sequence
            public Iterator<T> iterator() {
                return (Iterator<T>) it;
            }
        });
    }

    public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> sequence) {
        l_2.e(sequence, "<this>");
        // An already constrained sequence is returned as is, so it is never wrapped twice.
        return !(sequence instanceof ConsumingSequence) ? new ConsumingSequence(sequence) : (Sequence<T>) sequence;
    }
}
