/*
 * Row menu that FileDownloadPresenter creates for the download-task list, offering to delete the
 * row's task or every task file.
 */
package app.filetask;

import app.base.ActivityDelegate;

import ui.presenter.DialogBase;

public class TaskMenu extends DialogBase {

    public TaskMenu(ActivityDelegate activity) {
        super(activity);
    }

    /**
     * 初始化视图内容
     */
    @Override
    protected void initContent() {
        listeners.add(new DeleteTaskItem(delegate,dialogPresenter.getGroupLayout()));
        listeners.add(new DeleteAllUnstartedItem(delegate,dialogPresenter.getGroupLayout()));
    }
}
