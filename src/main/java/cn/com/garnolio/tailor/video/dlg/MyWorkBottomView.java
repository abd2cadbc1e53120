/*
 * Shows a bottom sheet that lists saved work files for one work type, with multi-select and
 * delete. The work type, video info and player come from presenter extras. show2 waits for the
 * RecyclerView's layout, sizes items to a quarter of its width, then calls the loader chosen by
 * the work type. Each loader lists an external directory into fileList and replaces the adapter
 * data. The frame-folder type adds a popup of folders whose labels match fileList by index, with
 * idx marking the folder shown. Checks collect in selectedPaths, the delete button removes those
 * paths and reloads the same view, and EventBus events add or reload items when work is saved
 * elsewhere.
 */
package cn.com.garnolio.tailor.video.dlg;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filelist.FileListItem;
import app.filelist.PreviewCallback;
import app.list.RecyclerListView;
import app.list.ViewComponent;
import app.locale.LocaleManager;
import app.mediacache.MediaFileUtils;
import app.picker.item.TitleItem;
import app.util.AppContext;
import app.util.DateUtils;
import app.util.FileUtil;
import app.util.ResultTask;
import app.video.VideoPlayer;
import app.data.model.WorkItemInfoUpdateEvent;

import cn.com.garnolio.base.widget.BaseBottomSheetView;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import com.google.android.material.card.MaterialCardView;

import app.event.BmpPreviewSelEvent;
import app.event.ImagesChangedEvent;
import app.event.RecordSavedEvent;
import app.event.SubtitleDirClearEvent;
import app.event.Video2ImgEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.export.ExportUtil;

/**
 * Each FileListItem reports checkbox changes back through onCheckedChange. selectedPaths holds
 * the checked paths across reloads and folder switches, so lists rebuilt from it come back with
 * their checks.
 */
public class MyWorkBottomView extends BaseBottomSheetView implements PreviewCallback {
    private ConstraintLayout rootLayout;
    private ViewGroup contentRoot;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;
    private RecyclerListView recyclerListView;
    private ViewGroup dirRoot;
    private ImageView moreIcon;
    private TextView dirText;
    private ViewGroup cardBack;

    private ListPopupWindow folderPopup;
    /**
     * The listing behind the current view: plain files for most types, the folders sorted newest
     * first for the frame-folder type, and the edit subfolders for the subtitle type.
     */
    private List<File> fileList;
    /**
     * Files that sit directly in the subtitle directory rather than in one of its subfolders.
     */
    private List<File> looseFiles;
    /**
     * One label per fileList entry, at the same index, so a popup position can be used directly as
     * an index into fileList.
     */
    private List<String> folderLabels;
    /**
     * Index in fileList of the folder on screen; showFolder sets it, and the delete and
     * preview-selection handlers reload it.
     */
    private int idx = 0;

    private MaterialCardView deleteCard;
    private CheckBox selectAllBox;
    private TextView selectedText;
    private ImageView deleteIcon;
    /**
     * Set in show2 after layout, before any loader runs, so every item built by the loaders gets
     * the same cell width.
     */
    private int itemWidth;
    private int workType;

    /**
     * Created in bindViews as a LinkedHashSet, so paths keep the order they were checked in and a
     * path is never held twice.
     */
    private HashSet<String> selectedPaths;
    private ArrayAdapter<String> folderAdapter;
    protected VideoInfo videoInfo;
    protected VideoPlayer editController;

    public MyWorkBottomView(Context context) {
        super(context);
    }

    public MyWorkBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWorkBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getContentId() {
        return R.layout.ta_video_my_work_list;
    }

    /**
     * Lists the image-edit directory and rebuilds the grid unchecked; GIF files get 102 and all
     * others 100 in the FileListItem call.
     */
    private void loadBmpList() {
        File dir = FileUtil.getExternalDir("bmpedit/");
        fileList = MediaFileUtils.listFiles(dir);
        int len = fileList.size();
        List<BaseItem> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            File file = fileList.get(i);
            FileListItem item = new FileListItem(file, false, FileUtil.isGifFile(file) ? 102 : 100,
                    itemWidth, this);
            list.add(item);
        }
        recyclerListView.setData(list, true);

        LocaleManager.INSTANCE.setTextAlways(dirText, R.string.ta_my_work_num_format, len);
    }

    private void loadVideoCapList() {
        File dir = FileUtil.getExternalDir("videocap/");
        fileList = MediaFileUtils.listFiles(dir);
        int len = fileList.size();
        List<BaseItem> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            FileListItem item = new FileListItem(fileList.get(i), false, 105, itemWidth, this);
            list.add(item);
        }
        recyclerListView.setData(list, true);
        LocaleManager.INSTANCE.setTextAlways(dirText, R.string.ta_my_work_num_format, len);

    }

    private String folderLabel(File f) {
        // list() returns null when f is not a readable directory, so the count falls back to 0.
        // The label reads like formatTime(name) + "(12)".
        String names[] = f.list();
        int count = (names != null ? names.length : 0);
        return DateUtils.formatTime(f.getName()) + "(" + count + ")";
    }

    /**
     * The directory name joins the video's file size and last-modified time, so each source video
     * gets its own folder, e.g. size 2048 and time 1700 give "gif/20481700/".
     */
    private void loadGifList() {
        File dir = FileUtil.getExternalDir("gif/" + videoInfo.getFileSize() + videoInfo.getLastModified() + "/");
        fileList = MediaFileUtils.listFilesByFileTimestamp(dir);

        int len = fileList.size();
        List<BaseItem> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            String path = fileList.get(i).getPath();
            // Checks are restored from selectedPaths, so a reload after a preview or event keeps
            // earlier selections.
            FileListItem item = new FileListItem(fileList.get(i), selectedPaths.contains(path), 102, itemWidth, this);
            list.add(item);
        }
        recyclerListView.setData(list, true);
        LocaleManager.INSTANCE.setTextAlways(dirText, R.string.ta_my_work_num_format, len);
    }

    /**
     * The flag only enables or disables the delete controls; the count text always shows the full
     * selectedPaths size, including paths outside the current list.
     */
    private void updateSelection(boolean selCount) {
        deleteCard.setEnabled(selCount);
        deleteIcon.setEnabled(selCount);

        LocaleManager.INSTANCE.setTextAlways(selectedText, R.string.base_selected_format, selectedPaths.size() + "");
    }

    /**
     * Builds up to two sections, loose files and then edit subfolders, each with its own header;
     * an empty directory yields an empty list.
     */
    private void loadSubtitleList() {
        File dir = FileUtil.getExternalDir("subtitle/" + videoInfo.getFileSize() + videoInfo.getLastModified() + "/");

        fileList = MediaFileUtils.listDirectories(dir);

        //noFolder
        looseFiles = MediaFileUtils.listFilesByFileTimestamp(dir);

        List<BaseItem> list = new ArrayList<>();
        int len = looseFiles.size();
        if (len > 0) {
            String title = AppContext.getString(R.string.base_works) + "（" + len + "）";
            // The header gets 4, the same as the grid's column count.
            list.add(new TitleItem(title, 4));
            for (int i = 0; i < len; i++) {
                String path = looseFiles.get(i).getPath();
                FileListItem item = new FileListItem(looseFiles.get(i), selectedPaths.contains(path), 100, itemWidth, this);
                list.add(item);
            }
        }


        //editFolder
        len = fileList.size();
        if (len > 0) {
            String title = AppContext.getString(R.string.base_edit) + "（" + len + "）";
            list.add(new TitleItem(title, 4));
            for (int i = 0; i < len; i++) {
                FileListItem item = new FileListItem(fileList.get(i), false, 101, itemWidth, this);
                list.add(item);
            }
        }

        recyclerListView.setData(list, true);
        dirText.setText(R.string.ta_my_work);
    }

    /**
     * With no folders, only the empty hint is shown and idx keeps its old value.
     */
    private void showFolder(int i) {
        int len = fileList.size();
        if (len <= 0) {
            recyclerListView.setHintVisible(true);
            return;
        }

        idx = i;
        File dir = fileList.get(i);

        List<BaseItem> list = new ArrayList<>();

        List<File> files = MediaFileUtils.listFilesByFileTimestamp(dir);
        len = files.size();
        for (int j = 0; j < len; j++) {
            String path = files.get(j).getPath();
            FileListItem item = new FileListItem(files.get(j), selectedPaths.contains(path), 100, itemWidth, this);
            list.add(item);
            item.setAllowEdit(true);
        }

        // The folder's label is recomputed from its current file count and written back at idx, so
        // the popup count stays right after deletes or additions.
        recyclerListView.setData(list, true);
        String lab = folderLabel(dir);
        dirText.setText(lab);
        folderLabels.set(idx, lab);

        // A new adapter is made over the updated folderLabels so the popup shows the refreshed
        // label.
        folderAdapter = new ArrayAdapter<>(presenter.getActivity(), R.layout.ta_media_folder_popup_item, folderLabels);
        folderPopup.setAdapter(folderAdapter);
    }


    private void loadVideoEditList() {
        File dir = FileUtil.getExternalDir("videoedit/" + videoInfo.getFileSize() + videoInfo.getLastModified() + "/");
        fileList = MediaFileUtils.listFiles(dir);

        int len = fileList.size();
        List<BaseItem> list = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            FileListItem item = new FileListItem(fileList.get(i), false, 105, itemWidth, this);
            list.add(item);
        }

        recyclerListView.setData(list, true);
        LocaleManager.INSTANCE.setTextAlways(dirText, R.string.ta_my_work_num_format, len);
    }

    /**
     * Scans the frame directory for timestamp-named subfolders, drops empty ones, and builds the
     * popup over the rest; it then shows the newest folder.
     */
    private void loadVideoFrameFolders() {
        File dir = FileUtil.getExternalDir("videoframe/" + videoInfo.getFileSize() + videoInfo.getLastModified() + "/");
        File[] fs = dir.listFiles();
        fileList = new ArrayList<>();
        int k = (fs != null ? fs.length : 0);
        for (int i = 0; i < k; i++) {
            File[] tmps = fs[i].listFiles();
            if (tmps != null && tmps.length > 0) {
                fileList.add(fs[i]);
            } else {
                // Empty subfolders are deleted during the scan, so fileList and the labels only
                // ever hold folders that have files.
                fs[i].delete();
            }
        }

        int len = fileList.size();
        // folders are named by timestamp; newest first
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // The names are parsed as numbers, and a larger one sorts first: with "200" and
                // "100", diff is 100, the result is -1, and 200 comes before 100.
                long diff = Long.parseLong(f1.getName()) - Long.parseLong(f2.getName());
                if (diff > 0)
                    return -1;
                else if (diff == 0)
                    return 0;
                else
                    return 1;
            }
        });

        // folderLabels is built in the sorted order, so its positions match fileList and idx.
        folderLabels = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            File f = fileList.get(i);
            String folderName = folderLabel(f);
            folderLabels.add(folderName);
        }

        // A new popup is made on each call, replacing any earlier one together with its listeners.
        folderPopup = new ListPopupWindow(presenter.getActivity(), null, R.attr.listPopupWindowStyle);
        folderAdapter = new ArrayAdapter<>(presenter.getActivity(), R.layout.ta_media_folder_popup_item, folderLabels);
        folderPopup.setAdapter(folderAdapter);

        folderPopup.setAnchorView(dirRoot);
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Rotates the arrow back from 180 to 0 degrees, undoing the turn made when the
                // popup opened.
                ObjectAnimator arrowAnim = ObjectAnimator.ofFloat(moreIcon, "rotation", 180, 0);
                arrowAnim.setDuration(500);
                arrowAnim.start();
            }
        });

        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking the folder already shown only closes the popup without a reload.
                if (i != idx)
                    showFolder(i);
                folderPopup.dismiss();
            }
        });

        showFolder(0);
    }

    @Override
    protected void initData() {
        dirRoot.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // folderPopup exists only after the folder list has loaded, so until then the
                // header does nothing.
                if (folderPopup == null || folderPopup.isShowing())
                    return;
                folderPopup.show();
                // The popup opens with the current folder highlighted.
                folderPopup.setSelection(idx);
                ObjectAnimator arrowAnim = ObjectAnimator.ofFloat(moreIcon, "rotation", 0, 180);
                arrowAnim.setDuration(500);
                arrowAnim.start();
            }
        });

        cardBack.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (isShowing()) {
                    hide();
                }
            }
        });

        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Works only on the items of the current adapter; paths checked in other folders
                // stay in selectedPaths.
                int len = adapter.getItemCount();
                for (int i = 0; i < len; i++) {
                    // Subtitle lists also hold TitleItem headers, which have no check box.
                    if (!(adapter.getItem(i) instanceof FileListItem)) continue;
                    FileListItem item = (FileListItem) adapter.getItem(i);
                    item.setChecked(checked);
                    HashSet<String> pathSet = selectedPaths;
                    String path = item.getPath();
                    if (checked)
                        pathSet.add(path);
                    else
                        pathSet.remove(path);
                }

                // A single full refresh after the loop redraws every checkbox at once.
                adapter.notifyDataSetChanged();
                updateSelection(selectedPaths.size() > 0);
            }
        });

        deleteIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Deletes every selected path, including any checked in folders not on screen.
                for (String path : selectedPaths) {
                    FileUtil.deletePath(path);
                }

                // Cleared before the reload so the rebuilt list comes back with no checks.
                selectedPaths.clear();

                if (workType == 105) {
                    loadVideoEditList();
                } else if (workType == 100)
                    showFolder(idx);
                else if (workType == 106)
                    loadVideoCapList();
                else if (workType == 101) {
                    loadSubtitleList();
                } else if (workType == 102)
                    loadGifList();
                else if (workType == 109 || workType == 108)
                    loadBmpList();

                EventBus.getDefault().post(new ImagesChangedEvent());
                ExportUtil.onExportFinished(presenter);

                updateSelection(false);
                // If the box was checked, this unchecking fires the select-all listener with
                // false, which clears the checks on the reloaded items.
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        selectAllBox.setChecked(false);
                    }
                });
            }
        });
    }

    @Override
    protected void bindViews() {
        // Registered here, so the event handlers below can run from the time the views are bound.
        EventBus.getDefault().register(this);

        selectedPaths = new LinkedHashSet<>();

        rootLayout = findViewById(R.id.workRoot);
        contentRoot = findViewById(R.id.workContentRoot);

        dirText = findViewById(R.id.tvDir);
        dirRoot = findViewById(R.id.dirRoot);
        moreIcon = findViewById(R.id.imgMore);
        cardBack = findViewById(R.id.cardBack);

        deleteCard = findViewById(R.id.cardDelete);
        selectAllBox = findViewById(R.id.cbAll);
        deleteIcon = findViewById(R.id.iconDelete);
        selectedText = findViewById(R.id.tvSel);

        // swallow clicks so they don't fall through to the views below
        rootLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {

            }
        });

        recyclerListView = ViewComponent.createForView(RecyclerListView.class, findViewById(R.id.recyclerviewHolder), presenter);
        recyclerView = recyclerListView.getRecyclerView();
        adapter = recyclerListView.getAdapter();
        // Four columns; each item supplies its own span, so a header can span a whole row while
        // file cells take one column.
        GridLayoutManager gm = new GridLayoutManager(AppContext.getContext(), 4, GridLayoutManager.VERTICAL, false);
        gm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                BaseItem item = adapter.getItem(position);
                return item.getSpanSize();
            }
        });
        recyclerView.setLayoutManager(gm);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) contentRoot.getLayoutParams();
        // Content takes 65% of the height in portrait and 95% in landscape.
        lp.matchConstraintPercentHeight = (AppContext.isPortrait() ? 0.65f : 0.95f);
        contentRoot.setLayoutParams(lp);
    }

    @Override
    public void show2() {
        super.show2();

        // Extras are read only while videoInfo is still null, so a later show keeps the first
        // video and work type.
        if (videoInfo == null) {
            videoInfo = (VideoInfo) presenter.getExtra("ARG_VIDEO_INFO");
            editController = (VideoPlayer) presenter.getExtra("ARG_VIDEO_EDITCTR");
            workType = presenter.getInt("ARG_WORK_TYPE");
        }

        // Posting waits until the RecyclerView has been laid out, so getWidth returns its real
        // width.
        recyclerView.post(new ResultTask() {
            @Override
            public void execute() {
                int padding = AppContext.dpToPx(2);
                // For example, a width of 1080 px and a 2 dp padding of 6 px give (1080 - 6) / 4 =
                // 268 px per cell.
                itemWidth = (recyclerView.getWidth() - padding) / 4;

                if (workType == 105) {
                    loadVideoEditList();
                } else if (workType == 100) {
                    loadVideoFrameFolders();
                    // The frame-folder and subtitle types return here and keep the arrow visible,
                    // because their header opens the folder popup or labels the view.
                    return;
                } else if (workType == 101) {
                    loadSubtitleList();
                    return;
                } else if (workType == 102) {
                    loadGifList();
                } else if (workType == 106) {
                    loadVideoCapList();
                } else if (workType == 109 || workType == 108) {
                    loadBmpList();
                } else
                    return;

                moreIcon.setVisibility(GONE);
            }
        });

        // Runs before the posted loader, so the delete controls start disabled with the current
        // selection count.
        updateSelection(false);
    }

    @Override
    public void onCheckedChange(String path, boolean sel) {
        if (sel)
            selectedPaths.add(path);
        else
            selectedPaths.remove(path);

        updateSelection(selectedPaths.size() > 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBmpPreviewSelEvent(BmpPreviewSelEvent e) {
        // The preview's selection replaces the current one, and the list is reloaded for the
        // frame-folder, subtitle and GIF types so their checks match it.
        selectedPaths.clear();
        selectedPaths.addAll(e.getPaths());

        if (workType == 100) {
            showFolder(idx);
        } else if (workType == 101)
            loadSubtitleList();
        else if (workType == 102)
            loadGifList();

        updateSelection(selectedPaths.size() > 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubtitleDirClearEvent(SubtitleDirClearEvent e) {
        try {
            // Only a subtitle view reloads; any exception thrown while reloading is printed, not
            // passed on.
            if (workType == 101) {
                loadSubtitleList();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideo2ImgEvent(Video2ImgEvent e) {
        // A new GIF is put at the top of the grid unchecked, and the count is taken from the
        // adapter's item count.
        if (e.getType() == 102) {
            FileListItem item = new FileListItem(new File(e.getPath()), false, 102,
                    itemWidth, this);
            adapter.addAt(item, 0);

            LocaleManager.INSTANCE.setTextAlways(dirText, R.string.ta_my_work_num_format, adapter.getItemCount());
        } else if (e.getType() == 101) {
            loadSubtitleList();
        } else {
            // folderPopup is null unless the folder list was loaded, so the event is dropped in
            // that case.
            if (folderPopup == null)
                return;

            // The new folder goes to the front of fileList, matching the newest-first order, and
            // every label is rebuilt from it.
            fileList.add(0, new File(e.getPath()));

            int len = fileList.size();
            List<String> names = new ArrayList<>();

            for (int i = 0; i < len; i++) {
                File f = fileList.get(i);
                String folderName = folderLabel(f);
                names.add(folderName);
            }
            folderLabels = names;

            ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(presenter.getActivity(), R.layout.ta_media_folder_popup_item, names);
            folderPopup.setAdapter(namesAdapter);
            // Shows the new folder and sets idx to 0.
            showFolder(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEditEvent(RecordSavedEvent e) {
        // The new recording is put at the top of the current list, and the count is taken from the
        // adapter's item count.
        FileListItem item = new FileListItem(new File(e.getPath()), false, 105, itemWidth, this);
        adapter.addAt(item, 0);

        LocaleManager.INSTANCE.setTextAlways(dirText, R.string.ta_my_work_num_format, adapter.getItemCount());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkItemInfoUpdateEvent(WorkItemInfoUpdateEvent e) {
        try {
            // Redraws every item so they show the updated work info.
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
