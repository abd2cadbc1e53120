/*
 * Collects layout resource ids from R as int constants, one per base widget or list part. Each
 * field holds an id, not an inflated view.
 */
package app.res.ids;

import cn.com.garnolio.tailor.R;

/**
 * Layouts of the base widgets and list parts.
 */
public final class LayoutIds {
    public static final int activity_ad_tran = R.layout.activity_ad_tran;
    public static final int refreshHeader = R.layout.com_refresh_header;
    public static final int view_recycler_expand = R.layout.view_recycler_expand;
    /**
     * defaultHint and hintItem point to two different layouts.
     */
    public static final int defaultHint = R.layout.com_item_default_hint;
    public static final int hintItem = R.layout.com_item_hint;
    public static final int loadingItem = R.layout.com_item_loading;
    public static final int percentLoading = R.layout.com_percent_loading;
    public static final int recyclerList = R.layout.com_recycler_list;
    public static final int refreshList = R.layout.com_refresh_list;
    public static final int spaceHeight = R.layout.com_space_height;
    public static final int spaceWidth = R.layout.com_space_width;
}
