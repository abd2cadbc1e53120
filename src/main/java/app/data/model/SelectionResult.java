/*
 * Tags a pair of strings with the kind of selection it came from; the two factories set type and
 * value together, while the implicit constructor leaves type 0 and value null.
 */
package app.data.model;

import android.util.Pair;

public class SelectionResult {

    public static final int TYPE_PAIR = 2;
    public static final int TYPE_ID_NAME = 1;
    protected int type;
    protected Pair<String, String> value;

    public static SelectionResult ofIdAndName(long id, String name) {
        SelectionResult result = new SelectionResult();
        // The id becomes its decimal string, so id 42 with name "Docs" gives the pair ("42",
        // "Docs") with type 1.
        result.value = new Pair<>("" + id, name);
        result.type = TYPE_ID_NAME;

        return result;
    }

    public static SelectionResult ofPair(Pair<String, String> pair) {
        SelectionResult result = new SelectionResult();
        result.value = pair;
        result.type = TYPE_PAIR;

        return result;
    }

    public Pair<String, String> getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
}
