/*
 * Holds one fixed integer resource ID for a drawable.
 */
package resources;

public final class DrawableIds {
    public static final int drawableId = 2131231104;
}
