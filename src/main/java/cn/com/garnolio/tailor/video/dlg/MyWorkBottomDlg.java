/*
 * A bottom dialog that lists a video's saved outputs in a grid and tracks which file paths the
 * user has checked. It has three listing modes, chosen by listType: files of one day folder picked
 * through a popup, a subtitle directory split into finished works and editable subfolders, and a
 * flat list of gif works. Each reload rebuilds the grid items from disk and marks the items whose
 * path is in selectedPaths. Directories are found under external storage by the video's file size
 * joined to its last-modified time. EventBus handlers on the main thread keep the grid, title and
 * selection count in step with new files, preview choices and clears.
 */
package cn.com.garnolio.tailor.video.dlg;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import cn.com.garnolio.tailor.R;

import com.google.android.material.card.MaterialCardView;

import app.util.FileUtil;
import app.util.AppContext;

import app.event.BmpPreviewSelEvent;
import app.event.Video2ImgEvent;
import app.event.RecordSavedEvent;
import app.event.SubtitleDirClearEvent;

import app.data.model.WorkItemInfoUpdateEvent;

import app.filelist.FileListItem;
import app.filelist.PreviewCallback;

import app.picker.item.TitleItem;

import app.mediacache.MediaFileUtils;

import app.locale.LocaleManager;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;

import app.list.RecyclerListView;

import app.util.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyWorkBottomDlg extends BaseToolBottomDlg implements PreviewCallback {
    private TextView titleView;
    private ImageView actionIcon;
    private MaterialCardView confirmCard;
    private TextView selectedCountView;
    private RecyclerListView mediaGrid;
    private BaseRecyclerAdapter adapter;
    /**
     * Holds the paths the user has checked. It outlives reloads, so rebuilt items keep their
     * checked state, and its size drives the count label and whether the actions are enabled.
     */
    private HashSet<String> selectedPaths;
    // 100: folder contents, 101: subtitles, 102: gif works
    private int listType;
    private int selectLimit;
    /**
     * Holds day folders in folder mode, gif files in work mode and subfolders in subtitle mode.
     * Each loader overwrites it.
     */
    private List<File> dirFiles;
    private int currentFolderIndex = 0;
    private ArrayAdapter<String> folderAdapter;
    private ListPopupWindow folderPopup;
    /**
     * Holds popup labels that match dirFiles by index.
     */
    private List<String> folderNames;
    private List<File> workFiles;

    public MyWorkBottomDlg(Context context) {
        super(context);
    }

    public MyWorkBottomDlg(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Shows the files of the folder at folderIndex, refreshes that folder's label and rebinds the
     * popup adapter. folderIndex must be valid for both dirFiles and folderNames. With no folders,
     * it only shows the empty hint and keeps the old index.
     */
    private void loadFolder(int folderIndex) {
        if (dirFiles.size() <= 0) {
            mediaGrid.setHintVisible(true);
            return;
        }
        currentFolderIndex = folderIndex;
        File dayFolder = dirFiles.get(folderIndex);
        List<BaseItem> itemList = new ArrayList<>();
        List<File> files = MediaFileUtils.listFilesByFileTimestamp(dayFolder);
        for (int i = 0, len = files.size(); i < len; i++) {
            String path = files.get(i).getPath();
            FileListItem item = new FileListItem(files.get(i), selectedPaths.contains(path), 100, selectLimit, this);
            itemList.add(item);
            item.setAllowEdit(true);
        }
        mediaGrid.setData(itemList, true);
        String folderName = buildFolderLabel(dayFolder);
        titleView.setText(folderName);
        // The label is rewritten because the folder's file count may have changed since the popup
        // labels were built.
        folderNames.set(currentFolderIndex, folderName);
        folderAdapter = new ArrayAdapter<>(presenter.getActivity(), R.layout.ta_media_folder_popup_item, folderNames);
        folderPopup.setAdapter(folderAdapter);
    }

    /**
     * Gives the name formatted by DateUtils plus the entry count, so a folder with 3 entries gives
     * "<formatted name>(3)". A folder whose list() returns null counts as 0.
     */
    private String buildFolderLabel(File folder) {
        String[] subFiles = folder.list();
        int count = subFiles != null ? subFiles.length : 0;
        return DateUtils.formatTime(folder.getName()) + "(" + count + ")";
    }

    /**
     * Lists gif outputs as type-102 items and puts their count in the title. For example, size
     * 2048 and lastModified 1700 give the directory gif/20481700/.
     */
    private void loadWorks() {
        File gifDir = FileUtil.getExternalDir("gif/" + videoInfo.getFileSize() + videoInfo.getLastModified() + "/");
        dirFiles = MediaFileUtils.listFilesByFileTimestamp(gifDir);
        int count = dirFiles.size();
        List<BaseItem> itemList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String path = dirFiles.get(i).getPath();
            itemList.add(new FileListItem(dirFiles.get(i), selectedPaths.contains(path), 102, selectLimit, this));
        }
        mediaGrid.setData(itemList, true);
        LocaleManager.INSTANCE.setTextAlways(titleView, R.string.ta_my_work_num_format, count);
    }

    /**
     * Enables the confirm card and the icon together, and passes the selection size to the format
     * as a string.
     */
    private void updateActionState(boolean enabled) {
        confirmCard.setEnabled(enabled);
        actionIcon.setEnabled(enabled);
        LocaleManager.INSTANCE.setTextAlways(selectedCountView, R.string.base_selected_format, selectedPaths.size() + "");
    }

    /**
     * Called by the items through PreviewCallback. Because the HashSet ignores repeated adds or
     * removes of a path, the count reflects distinct paths.
     */
    @Override
    public void onCheckedChange(String path, boolean isSelected) {
        if (isSelected) {
            selectedPaths.add(path);
        } else {
            selectedPaths.remove(path);
        }
        updateActionState(selectedPaths.size() > 0);
    }

    /**
     * Replaces the selection with the paths from the preview, then reloads the current mode so
     * each item's checked flag is recomputed. An unknown listType leaves the grid as it is, but
     * the count still updates.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBmpPreviewSelEvent(BmpPreviewSelEvent event) {
        selectedPaths.clear();
        selectedPaths.addAll(event.getPaths());
        if (listType == 100) {
            loadFolder(currentFolderIndex);
        } else if (listType == 101) {
            loadSubtitles();
        } else if (listType == 102) {
            loadWorks();
        }
        updateActionState(selectedPaths.size() > 0);
    }

    /**
     * Reloads only in subtitle mode. Errors in the reload are printed instead of being passed back
     * to the event delivery.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubtitleDirClearEvent(SubtitleDirClearEvent event) {
        try {
            if (listType == 101) {
                loadSubtitles();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 102 inserts the new gif at the top without a rescan and takes the title count from the
     * adapter. Type 101 rescans subtitles. Any other type treats the path as a new folder that
     * goes first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideo2ImgEvent(Video2ImgEvent event) {
        if (event.getType() == 102) {
            adapter.addAt(new FileListItem(new File(event.getPath()), false, 102, selectLimit, this), 0);
            LocaleManager.INSTANCE.setTextAlways(titleView, R.string.ta_my_work_num_format, adapter.getItemCount());
        } else if (event.getType() == 101) {
            loadSubtitles();
        } else {
            // Folder mode needs the popup, so without it the event is ignored.
            if (folderPopup == null) {
                return;
            }
            dirFiles.add(0, new File(event.getPath()));
            int count = dirFiles.size();
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                labels.add(buildFolderLabel(dirFiles.get(i)));
            }
            // All labels are rebuilt so that folderNames stays aligned by index with dirFiles
            // after the insert at position 0.
            folderNames = labels;
            ArrayAdapter<String> adapter = new ArrayAdapter<>(presenter.getActivity(), R.layout.ta_media_folder_popup_item, labels);
            folderPopup.setAdapter(adapter);
            loadFolder(0);
        }
    }

    /**
     * Builds two sections. First come the files as selectable works of type 100, then the
     * subdirectories as edit entries of type 101 that are never pre-checked. An empty section gets
     * no header.
     */
    private void loadSubtitles() {
        File subtitleDir = FileUtil.getExternalDir("subtitle/" + videoInfo.getFileSize() + videoInfo.getLastModified() + "/");
        dirFiles = MediaFileUtils.listDirectories(subtitleDir);
        workFiles = MediaFileUtils.listFilesByFileTimestamp(subtitleDir);
        List<BaseItem> itemList = new ArrayList<>();
        int workCount = workFiles.size();
        if (workCount > 0) {
            // Header text uses full-width parentheses, so 3 works give the works string followed
            // by （3）.
            itemList.add(new TitleItem(AppContext.getString(R.string.base_works)
                    + "（" + workCount + "）", 4));
            for (int i = 0; i < workCount; i++) {
                String path = workFiles.get(i).getPath();
                itemList.add(new FileListItem(workFiles.get(i), selectedPaths.contains(path), 100,
                        selectLimit, this));
            }
        }
        int dirCount = dirFiles.size();
        if (dirCount > 0) {
            itemList.add(new TitleItem(AppContext.getString(R.string.base_edit)
                    + "（" + dirCount + "）", 4));
            for (int i = 0; i < dirCount; i++) {
                itemList.add(new FileListItem(dirFiles.get(i), false, 101, selectLimit, this));
            }
        }
        mediaGrid.setData(itemList, true);
        titleView.setText(R.string.ta_my_work);
    }

    /**
     * Puts the saved recording first as a type-105 item and updates the title count from the
     * adapter, whatever the current mode is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEditEvent(RecordSavedEvent event) {
        adapter.addAt(new FileListItem(new File(event.getPath()), false, 105, selectLimit, this), 0);
        LocaleManager.INSTANCE.setTextAlways(titleView, R.string.ta_my_work_num_format, adapter.getItemCount());
    }

    /**
     * Redraws every item so that changed info shows. Errors are printed instead of being thrown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkItemInfoUpdateEvent(WorkItemInfoUpdateEvent event) {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
