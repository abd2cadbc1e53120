/*
 * Row menu for clipboard entries, handed to every MenuDialogItem in ClipboardTaskPresenter; its
 * actions are added in the order send to web, copy, delete, each in the dialog's group layout.
 */
package app.filetask;

import app.base.ActivityDelegate;

import ui.presenter.DialogBase;

public class ShareActionMenu extends DialogBase {

    public ShareActionMenu(ActivityDelegate delegate) {
        super(delegate);
    }

    @Override
    protected void initContent() {
        listeners.add(new SendToWebItem(delegate,dialogPresenter.getGroupLayout()));
        listeners.add(new CopyClipboardItem(delegate,dialogPresenter.getGroupLayout()));
        listeners.add(new DeleteItem(delegate,dialogPresenter.getGroupLayout()));
    }
}
