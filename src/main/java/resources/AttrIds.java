/*
 * Holds one fixed integer resource ID for an attribute.
 */
package resources;

public final class AttrIds {
    public static final int attrId = 2130904067;
}
