/*
 * Plain list component: it inflates recyclerList and builds and exposes its adapter in findViews,
 * and setData swaps in new items while showing the hint view only when the list is empty.
 */
package app.list;

import android.view.View;
import android.widget.TextView;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

import java.util.List;

/**
 * 列表
 */
public class RecyclerListView extends ViewComponent {

    private RecyclerView listView;
    private TextView hintView;
    private BaseRecyclerAdapter adapter;

    @Override
    protected void setupViews() {
    }


    @Override
    protected void findViews() {
        listView = view.findViewById(ViewIds.listView);
        hintView = view.findViewById(ViewIds.hintView);
        // The adapter is built here rather than in setupViews, which relies on context being
        // assigned before attachView runs findViews.
        adapter = new BaseRecyclerAdapter(this.context);
        listView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.recyclerList;
    }

    public BaseRecyclerAdapter getAdapter() {
        return adapter;
    }

    public RecyclerView getRecyclerView() {
        return listView;
    }

    public RecyclerListView setData(List<BaseItem> items, boolean self) {
        adapter.replaceAll(items, self);
        // items must be non-null because its size is read; a size of 0 makes the hint visible, and
        // any other size hides it.
        setHintVisible(items.size() <= 0);
        return this;
    }

    public RecyclerListView setHintVisible(boolean b) {
        hintView.setVisibility(b ? View.VISIBLE : View.GONE);
        return this;
    }
}
