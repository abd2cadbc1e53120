/*
 * Menu action that removes one download task. It derives the task key from the file's size and
 * modification time, drops the task from TaskRegistry and cancels it in DownloadManager. It then
 * posts a TempFile with mode 2, which FileDownloadPresenter enqueues to animate the row out.
 */
package app.filetask;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.data.model.TempFile;
import app.task.DownloadManager;
import app.task.TaskRegistry;

import cn.com.garnolio.tailor.R;

import org.greenrobot.eventbus.EventBus;

public class DeleteTaskItem extends FileActionItem {
    public DeleteTaskItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.base_delete_task;
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        String key = file.length() + "_" + file.lastModified();
        TaskRegistry.getInstance().removeTask(key);
        DownloadManager.getInstance().cancel(key);

        // mode 2: removal
        EventBus.getDefault().post(new TempFile(file, 2));
    }
}
