/*
 * Holds one layout resource id as a constant, set in a static initializer.
 */
package app.res.ids;

public final class LayoutResIds {
    public static final int resId;

    static
    {
        resId = 0x7f03013d;
    }
}
