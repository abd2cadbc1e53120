/*
 * A task list page that fills its model with every file found in the upload directory's
 * subfolders, skipping whatever listDirectoriesExcluding filters out for "chunk". Each file
 * becomes a row tied to the UploadItemsPage menu from createMenu. New uploads arriving as
 * BackupFile events are queued through the base class.
 */
package app.filetask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adapter.BaseItem;
import adapter.ItemWithCount;
import app.base.ActivityDelegate;
import app.data.model.BackupFile;
import app.list.RecyclerListView;
import app.mediacache.MediaFileUtils;
import app.menu.FileMenuItem;
import app.util.FileUtil;
import ui.presenter.DialogBase;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadListPage extends BaseTaskListPresenter {

    public UploadListPage(ActivityDelegate delegate, RecyclerListView listView) {
        super(delegate, listView);
    }

    @Override
    protected DialogBase createMenu(ActivityDelegate delegate) {
        return new UploadItemsPage(delegate);
    }

    /**
     * Builds one flat list with no per-folder grouping. For example, folders holding 3 and 0 files
     * give a count header plus 3 rows, and the empty folder is deleted. A null listFiles result
     * counts as empty. File.delete only removes an empty directory, so a folder whose listing
     * failed but still holds files stays.
     */
    public void loadUploadList() {
        List<BaseItem> items = new ArrayList<BaseItem>();
        List<File> dirs = MediaFileUtils.listDirectoriesExcluding(FileUtil.getExternalDir("upload"), "chunk");
        int dirSize = dirs.size();
        for (int i = 0; i < dirSize; i++) {
            File dir = dirs.get(i);
            File[] files = dir.listFiles();
            int numFiles = files != null ? files.length : 0;
            for (int j = 0; j < numFiles; j++) {
                // Every row shares the single menu instance held by the base class.
                items.add(new FileMenuItem(files[j], menu));
            }
            // Empty upload folders are removed
            if (numFiles == 0) {
                dir.delete();
            }
        }

        // The count header goes in at index 0 only when at least one file was found, so an empty
        // upload area shows no header.
        if (items.size() > 0) {
            items.add(0, new ItemWithCount());
        }

        model.setData(items, true);
    }


    /**
     * Each posted BackupFile is handed, on the main thread, to the inherited enqueue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadEvent(BackupFile event) {
        enqueue(event);
    }
}
