package app.res.ids;

/**
 * Attributes read from a menu item tag (MenuUtil): its title, at index menuItemTitle.
 */
public final class StyleableIds {
    public static final int[] menuItemAttrs = {android.R.attr.title};
    public static final int menuItemTitle = 0;
}
