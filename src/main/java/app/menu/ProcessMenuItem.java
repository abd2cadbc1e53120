/*
 * A list item whose RecyclerListView is filled by an UploadListPage. The page is built on the
 * first bind with that bind's view and reused afterwards. Every bind reloads the upload list.
 */
package app.menu;

import app.filetask.UploadListPage;

import adapter.BaseItem;

import app.list.RecyclerListView;

public class ProcessMenuItem extends BaseItem<RecyclerListView> {

    private UploadListPage view;

    public ProcessMenuItem() {
        super(RecyclerListView.class);
    }

    @Override
    public void bind(RecyclerListView view, int pos, int viewType) {
        super.bind(view, pos, viewType);
        if (this.view == null)
            this.view = new UploadListPage(host, view);
        this.view.loadUploadList();
    }
}
