/*
 * A dialog whose content is five items, added to the inherited listeners list in a fixed order,
 * each built against the dialog presenter's group layout; UploadListPage creates it as the menu
 * for its rows.
 */
package app.filetask;

import app.base.ActivityDelegate;
import ui.presenter.DialogBase;

public class UploadItemsPage extends DialogBase {

    public UploadItemsPage(ActivityDelegate delegate) {
        super(delegate);
    }

    @Override
    protected void initContent() {
        listeners.add(new CopyToDownloadItem(delegate, dialogPresenter.getGroupLayout()));
        listeners.add(new MoveToDownloadItem(delegate, dialogPresenter.getGroupLayout()));
        listeners.add(new OpenFileItem(delegate, dialogPresenter.getGroupLayout()));
        listeners.add(new ShareItem(delegate, dialogPresenter.getGroupLayout()));
        listeners.add(new DeleteFileItem(delegate, dialogPresenter.getGroupLayout()));
    }
}
