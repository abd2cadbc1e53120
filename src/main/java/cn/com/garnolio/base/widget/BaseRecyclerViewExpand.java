/*
 * Wraps a RecyclerView and an empty-state TextView from the view_recycler_expand layout. initViews
 * finds both views and attaches a BaseRecyclerAdapter built with the inherited presenter. setItems
 * replaces the adapter contents and shows the empty view when the list has no items. The setters
 * return this so calls can be chained.
 */
package cn.com.garnolio.base.widget;

import adapter.BaseItem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import adapter.BaseRecyclerAdapter;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

public class BaseRecyclerViewExpand extends ConstraintLayoutExt {

    private RecyclerView recyclerView;
    private TextView emptyView;
    private BaseRecyclerAdapter adapter;

    public BaseRecyclerViewExpand(Context context) {
        super(context);
    }

    public BaseRecyclerViewExpand(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseRecyclerViewExpand(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        // These fields are used by setItems, setEmptyVisible and the getters, so initViews must
        // run before any of them or they throw NullPointerException.
        recyclerView = findViewById(ViewIds.recycler_view);
        emptyView = findViewById(ViewIds.empty_view);
        adapter = new BaseRecyclerAdapter(presenter);
        recyclerView.setAdapter(adapter);
    }

    /**
     * isAda is passed through to replaceAll unchanged.
     */
    public BaseRecyclerViewExpand setItems(List<BaseItem> items,boolean isAda){
        adapter.replaceAll(items,isAda);
        // For example, an empty list shows the empty view, while three items set it to GONE.
        setEmptyVisible(items.size() <= 0);
        return this;
    }

    public BaseRecyclerViewExpand setEmptyVisible(boolean isVisible){
        emptyView.setVisibility(isVisible?View.VISIBLE:View.GONE);
        return this;
    }

    public BaseRecyclerAdapter getRecyclerAdapter(){
        return adapter;
    }

    public RecyclerView getRecyclerview() {
        return recyclerView;
    }

    @Override
    protected int getContentId() {
        return LayoutIds.view_recycler_expand;
    }
}
