/*
 * A list item whose RecyclerListView's inner RecyclerView is driven by a ClipboardTaskPresenter.
 * The presenter is created once, on the first bind. Every bind refreshes its items.
 */
package app.menu;

import app.filetask.ClipboardTaskPresenter;

import adapter.BaseItem;

import app.list.RecyclerListView;

public class StatusMenuItem extends BaseItem<RecyclerListView> {

    private ClipboardTaskPresenter view;

    public StatusMenuItem() {
        super(RecyclerListView.class);
    }

    @Override
    public void bind(RecyclerListView view, int pos, int viewType) {
        super.bind(view, pos, viewType);
        if (this.view == null) {
            this.view = new ClipboardTaskPresenter(host, view.getRecyclerView());
        }
        this.view.refreshItems();
    }
}
