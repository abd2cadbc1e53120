/*
 * Row drawn by a DefaultHintView, sized on every bind to full parent width and the given height,
 * with the given span size for grid layouts.
 */
package adapter;

import android.view.ViewGroup;

import app.list.DefaultHintView;

/**
 * recyclerView 滚动区域内容视图
 */
public class ItemWithSpan extends BaseItem<DefaultHintView> {

    private int span;

    public ItemWithSpan(int height, int spanSize) {
        super(DefaultHintView.class, spanSize);
        // span holds the height, not the span size.
        this.span = height;
    }

    @Override
    public void bind(DefaultHintView data, int iOffset, int iCount) {
        super.bind(data, iOffset, iCount);
        data.setSize(ViewGroup.LayoutParams.MATCH_PARENT, span);
    }
}
