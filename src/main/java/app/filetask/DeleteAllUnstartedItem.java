/*
 * Menu action that unregisters and cancels every task file TaskRegistry reports, posting a removal
 * event for each so the task list drops its rows.
 */
package app.filetask;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.data.model.TempFile;
import app.task.DownloadManager;
import app.task.TaskRegistry;

import cn.com.garnolio.tailor.R;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DeleteAllUnstartedItem extends FileActionItem {
    public DeleteAllUnstartedItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.base_delete_all_unstarted_task;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        List<File> files = TaskRegistry.getInstance().getFiles();
        // A null file list counts as empty, so the loop does nothing.
        int size = files!=null?files.size():0;
        File file;
        for (int i = 0; i < size; i++) {
            file = files.get(i);
            // The key is length, underscore, last-modified time, as DeleteTaskItem builds it; e.g.
            // a 2048-byte file with lastModified 5000 gives "2048_5000".
            String key = file.length() + "_" + file.lastModified();
            TaskRegistry.getInstance().removeTask(key);
            DownloadManager.getInstance().cancel(key);
            // mode 2: removal
            EventBus.getDefault().post(new TempFile(file, 2));
        }
    }
}
