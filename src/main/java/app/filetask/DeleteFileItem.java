/*
 * Menu action that deletes the current file from storage and then posts a BackupFile event with
 * mode 2, so subscribers can remove its row; the deletion comes before the event.
 */
package app.filetask;

import android.view.View;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.data.model.BackupFile;
import app.util.FileUtil;

import cn.com.garnolio.tailor.R;

import org.greenrobot.eventbus.EventBus;

public class DeleteFileItem extends FileActionItem {
    public DeleteFileItem(ActivityDelegate delegate, ViewGroup parent) {
        super(delegate, parent);
    }

    @Override
    protected int getLabelResId() {
        return R.string.base_delete_file;
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        FileUtil.deleteFile(file);
        // mode 2: removal
        EventBus.getDefault().post(new BackupFile(file, 2));
    }
}
