/*
 * Gathers view ids from R as int constants that the base layouts use to find their children.
 * tagKey is an id like the rest, and a key passed to View.setTag(int, Object) must be a resource
 * id, which R.id values are.
 */
package app.res.ids;

import cn.com.garnolio.tailor.R;

/**
 * View ids of the base layouts, the view-tag key and the accessibility move actions.
 */
public final class ViewIds {
    public static final int tagKey = R.id.tagKey;
    public static final int refreshTip = R.id.refreshTip;
    public static final int refreshArrow = R.id.refreshArrow;
    /**
     * recycler_view and recyclerView are two distinct ids. Code that looks up a list must use the
     * one its layout declares.
     */
    public static final int recycler_view = R.id.recycler_view;
    public static final int empty_view = R.id.empty_view;
    public static final int hintText = R.id.hintText;
    public static final int progressBar = R.id.progressBar;
    public static final int content = R.id.content;
    public static final int messageText = R.id.messageText;
    public static final int progressIndicator = R.id.progressIndicator;
    public static final int titleText = R.id.titleText;
    public static final int percentText = R.id.percentText;
    public static final int listView = R.id.listView;
    public static final int hintView = R.id.hintView;
    public static final int recyclerView = R.id.recyclerView;
    public static final int emptyContainer = R.id.emptyContainer;
    public static final int loadingContainer = R.id.loadingContainer;
    public static final int spacer = R.id.spacer;
    /**
     * The four move actions, up, down, left and right, as ids for accessibility actions.
     */
    public static final int action_move_up = R.id.action_move_up;
    public static final int action_move_down = R.id.action_move_down;
    public static final int action_move_left = R.id.action_move_left;
    public static final int action_move_right = R.id.action_move_right;
}
