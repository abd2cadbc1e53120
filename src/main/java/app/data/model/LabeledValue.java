/*
 * Pairs a String name with an int count, set once in the constructor and read through getters.
 */
package app.data.model;

public class LabeledValue {

    protected String name;
    protected int count;

    public LabeledValue(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
