/*
 * Download-task list built on BaseTaskListPresenter. It fills the list from TaskRegistry files,
 * uses TaskMenu as the row menu, and feeds each TempFile event from EventBus into the base queue
 * for animated insertion or removal.
 */
package app.filetask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adapter.BaseItem;
import adapter.ItemWithCount;

import app.base.ActivityDelegate;
import app.data.model.TempFile;
import app.list.RecyclerListView;
import app.menu.FileMenuItem;
import app.task.TaskRegistry;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ui.presenter.DialogBase;

public class FileDownloadPresenter extends BaseTaskListPresenter {

    public FileDownloadPresenter(ActivityDelegate delegate, RecyclerListView model) {
        super(delegate, model);
    }

    @Override
    protected DialogBase createMenu(ActivityDelegate delegate) {
        return new TaskMenu(delegate);
    }

    public void refreshFiles() {
        List<BaseItem> items = new ArrayList<>();
        List<File> datas = TaskRegistry.getInstance().getFiles();
        int len = datas.size();
        File file;
        for (int i = 0; i < len; i++) {
            file = datas.get(i);
            items.add(new FileMenuItem(file,datas, menu));
        }
        // The header is added only when there is at least one file, so an empty registry leaves
        // the list empty; enqueue adds the header later if needed.
        if(items.size()>0){
            items.add(0,new ItemWithCount());
        }
        model.setData(items,true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileDownloadEvent(TempFile event) {
        enqueue(event);
    }
}
