/*
 * A list item whose RecyclerListView is driven by a FileDownloadPresenter. The presenter is built
 * on the first bind with that bind's holder. Each bind refreshes the file list.
 */
package app.menu;

import app.filetask.FileDownloadPresenter;

import adapter.BaseItem;

import app.list.RecyclerListView;

public class ProgressMenuItem extends BaseItem<RecyclerListView> {

    private FileDownloadPresenter view;

    public ProgressMenuItem() {
        super(RecyclerListView.class);
    }

    @Override
    public void bind(RecyclerListView holder, int pos, int viewType) {
        super.bind(holder, pos, viewType);
        if (view == null)
            view = new FileDownloadPresenter(host, holder);
        view.refreshFiles();
    }
}
