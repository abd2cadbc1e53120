/*
 * Each constant is a string resource id read from R, so its value follows this app's generated
 * resources.
 */
package app.res.ids;

import cn.com.garnolio.tailor.R;

/**
 * Strings of the base screens, lists and actions.
 */
public final class ActionLabelIds {
    public static final int EXIT_HINT = R.string.base_exit_hint;
    public static final int EXIT_TITLE = R.string.base_exit_title;
    public static final int CONFIRM = R.string.base_ok;
    public static final int CANCEL = R.string.base_cancel;
    /**
     * Uses the same string as CONFIRM.
     */
    public static final int snackbarAction = R.string.base_ok;
    public static final int shareTitle = R.string.base_share;
    public static final int pullDownTip = R.string.base_pull_down_tip;
    public static final int releaseTip = R.string.base_release_tip;
    /**
     * Shares its string with pullDownTip, so the reset state shows the pull-down text.
     */
    public static final int resetTip = R.string.base_pull_down_tip;
    public static final int refreshingTip = R.string.base_refreshing_tip;
    public static final int emptyHint = R.string.base_empty_hint;
    public static final int loadingHint = R.string.base_loading_hint;
    /**
     * Labels for moving an item backward or forward.
     */
    public static final int move_backward = R.string.base_move_backward;
    public static final int move_forward = R.string.base_move_forward;
}
