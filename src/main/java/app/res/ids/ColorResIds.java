package app.res.ids;

import cn.com.garnolio.tailor.R;

/**
 * Colour state lists used by the base widgets.
 */
public final class ColorResIds {
    public static final int popupMenuIconTint = R.color.ta_popup_icon_tint;
}
