/*
 * Lets the user review frame images stored in a subtitle directory, and pick, reorder and export
 * subtitle images from them. Files are grouped by timestamp into three-slot groups. Each group
 * becomes a page in the ViewPager2, and one file per group seeds the draggable subtitle list. Both
 * lists are filled inside post(), so they use measured view sizes; on a configuration change the
 * existing items are only resized. EventBus handlers insert new items in sorted position, scroll
 * to a long-clicked one and refresh the count. The menu either deletes the directory or merges the
 * listed files in their current order.
 */
package cn.com.garnolio.tailor.video.frame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.BaseRecyclerAdapter;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.base.BaseActivity;
import app.filelist.ImageDragItem;
import app.filelist.ImageGroupItem;
import app.filelist.PreviewCallback;
import app.locale.LocaleManager;
import app.mediacache.MediaFileUtils;
import app.util.AppContext;
import app.util.FileUtil;
import app.util.MenuUtil;
import app.video.tool.SubtitleMergeTask;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.materialswitch.MaterialSwitch;

import app.event.ImagesChangedEvent;
import app.event.SubtitleAddEvent;
import app.event.SubtitleDirClearEvent;
import app.event.SubtitleRemoveEvent;
import app.event.SubtitleSelectEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ui.reorder.CardReorderCallback;

public class VideoSubtitleEditActivity extends BaseActivity implements PreviewCallback {
    private AppBarLayout appBar;
    private Toolbar toolbar;
    private ViewPager2 viewPager;
    private TextView selectionCountView;
    private TextView titleView;
    private ViewGroup cardMore;
    private ImageView iconMore;
    private RecyclerView recyclerView;
    private ViewGroup recyclerViewScroll;
    private MaterialSwitch editSwitch;
    private TextView selectedView;
    private CardReorderCallback scrollHelper;
    private int frameWidth;
    private int frameHeight;
    private String bmpDir;
    private String subtitleDir;
    private List<File[]> frameGroups;
    private boolean framesLoaded;
    private BaseRecyclerAdapter subtitleAdapter;
    private BaseRecyclerAdapter previewAdapter;
    private SubtitleMergeTask exporter;
    private boolean alignRight;
    private boolean editMode;
    private PopupMenu.OnMenuItemClickListener menuListener;
    private int currentIndex;

    /**
     * Debug builds open this class directly; other builds open RemoteVideoSubtitleEditActivity
     * with the same directory extra.
     */
    public static void start(Activity activity, String subtitleDir) {
        Intent intent;
        if (AppContext.isDebugMode()) {
            intent = new Intent(activity, VideoSubtitleEditActivity.class);
        } else {
            intent = new Intent(activity, RemoteVideoSubtitleEditActivity.class);
        }
        intent.putExtra("KEY_BMP_SUBTITLE_DIR", subtitleDir);
        activity.startActivity(intent);
    }

    @Override
    public void onCheckedChange(String path, boolean change) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_subtitle_edit;
    }

    /**
     * Both lists are filled in posted runnables after loadFrameGroups has built frameGroups, and
     * existing adapters are reused rather than replaced.
     */
    @Override
    public void initData() {
        loadFrameGroups();
        setupSubtitleList();
        if (previewAdapter == null) {
            previewAdapter = new BaseRecyclerAdapter<>(delegate);
        }
        viewPager.setAdapter(previewAdapter);
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // Sizes are read inside post() so the ViewPager2 has been laid out; before layout
                // they would be 0.
                int imageWidth = viewPager.getWidth();
                int imageHeight = viewPager.getHeight();
                // On a configuration change the existing pages are only resized; otherwise one
                // page is built per frame group.
                if (configChanging) {
                    for (int i = 0, cnt = previewAdapter.getItemCount(); i < cnt; i++) {
                        ((ImageGroupItem) previewAdapter.getItem(i)).setSize(imageWidth, imageHeight);
                    }
                    previewAdapter.notifyDataSetChanged();
                } else {
                    int framesCount = frameGroups.size();
                    List<ImageGroupItem> items = new ArrayList<>();
                    for (int i = 0; i < framesCount; i++) {
                        File[] files = frameGroups.get(i);
                        // The markers mirror the slot chosen for the subtitle list: the first
                        // group marks slot 0, every other group marks slot 1.
                        boolean[] markers = new boolean[]{false, true, false};
                        if (i == 0) {
                            markers[0] = true;
                            markers[1] = false;
                        }
                        items.add(new ImageGroupItem(files, imageWidth, imageHeight, markers, alignRight, editMode));
                    }
                    previewAdapter.replaceAll(items, true);
                }
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        // Restoring currentIndex waits for another post so the adapter already
                        // holds its pages. The page callback is registered only afterwards, so
                        // this jump does not reach it.
                        viewPager.setCurrentItem(currentIndex, false);
                        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                            @Override
                            public void onPageSelected(int position) {
                                super.onPageSelected(position);
                                // An empty adapter leaves currentIndex unchanged.
                                if (previewAdapter.getItemCount() > 0) {
                                    currentIndex = position;
                                    updateSelectionText();
                                }
                            }
                        });
                        updateSelectionText();
                    }
                });
            }
        });
        editSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Edit mode both enables drag reordering and shows subtitles on every preview page
                // and list item.
                editMode = isChecked;
                scrollHelper.setDragEnabled(editMode);
                for (int i = 0, cnt = previewAdapter.getItemCount(); i < cnt; i++) {
                    ((ImageGroupItem) previewAdapter.getItem(i)).setShowSubtitles(isChecked);
                }
                previewAdapter.notifyDataSetChanged();
                for (int i = 0, cnt = subtitleAdapter.getItemCount(); i < cnt; i++) {
                    ((ImageDragItem) subtitleAdapter.getItem(i)).setShowSubtitles(isChecked);
                }
                subtitleAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * framesLoaded makes this run once per instance, so a later initData keeps the existing
     * groups.
     */
    private void loadFrameGroups() {
        if (framesLoaded) {
            return;
        }
        List<File> frames = MediaFileUtils.listFilesByFileTimestamp(new File(subtitleDir));
        // A null file list is treated as empty, leaving frameGroups empty.
        int frameCount = frames != null ? frames.size() : 0;
        frameGroups = new ArrayList<>();
        File[] group = null;
        // The -10 start lets the first file open a new group unless its own timestamp is -10.
        long lastTimestamp = -10;
        for (int i = 0; i < frameCount; i++) {
            File file = frames.get(i);
            long timestamp = MediaFileUtils.fileTimestampOf(file);
            // A new group opens whenever the timestamp differs from the previous file's, so only
            // adjacent files with equal timestamps share a group; slots with no file stay null.
            if (lastTimestamp != timestamp) {
                group = new File[3];
                frameGroups.add(group);
                lastTimestamp = timestamp;
            }
            group[parseFrameIndex(file)] = file;
        }
        framesLoaded = true;
    }

    /**
     * Linear search by file name; returns the first match or -1.
     */
    private int indexOfSubtitle(String name) {
        for (int i = 0, cnt = subtitleAdapter.getItemCount(); i < cnt; i++) {
            ImageDragItem item = (ImageDragItem) subtitleAdapter.getItem(i);
            if (TextUtils.equals(item.getFileName(), name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the single character just before the first dot, e.g. "1700_2.png" gives 2. A non-digit
     * throws NumberFormatException, a name without a dot throws StringIndexOutOfBoundsException,
     * and a value above 2 overflows the three-slot group in loadFrameGroups.
     */
    private int parseFrameIndex(File file) {
        String name = file.getName();
        int dotIndex = name.indexOf(".");
        return Integer.parseInt(name.substring(dotIndex - 1, dotIndex));
    }

    /**
     * Built once and reused by every popup shown from cardMore.
     */
    private void initMenuListener() {
        if (menuListener != null) {
            return;
        }
        menuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.subtitles_clear: {
                        // Clearing deletes the whole directory, notifies listeners through two
                        // events and closes this screen.
                        FileUtil.deleteRecursively(new File(subtitleDir));
                        EventBus.getDefault().post(new ImagesChangedEvent());
                        EventBus.getDefault().post(new SubtitleDirClearEvent(subtitleDir));
                        finish();
                        break;
                    }
                    case R.id.subtitles_export: {
                        // The exporter is created once, even when the list then turns out to be
                        // empty and nothing is merged.
                        if (exporter == null) {
                            exporter = new SubtitleMergeTask(getActivityDelegate(), bmpDir);
                        }
                        List<File> subFiles = new ArrayList<>();
                        int itemCount = subtitleAdapter.getItemCount();
                        if (itemCount <= 0) {
                            break;
                        }
                        // Files are taken in the list's current order, which drag reordering may
                        // have changed.
                        for (int i = 0; i < itemCount; i++) {
                            subFiles.add(((ImageDragItem) subtitleAdapter.getItem(i)).getFile());
                        }
                        exporter.mergeSubtitles(subFiles, alignRight);
                        break;
                    }
                }
                return true;
            }
        };
    }

    private void setupSubtitleList() {
        // alignRight lays the list out horizontally instead of vertically, and the same flag is
        // passed to the drag callback.
        LinearLayoutManager layoutManager = new LinearLayoutManager(AppContext.getContext(), alignRight ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        if (subtitleAdapter == null) {
            subtitleAdapter = new BaseRecyclerAdapter<>(delegate);
        }
        recyclerView.setAdapter(subtitleAdapter);

        scrollHelper = new CardReorderCallback(recyclerView, subtitleAdapter, alignRight);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int imageWidth = recyclerView.getWidth();
                int imageHeight = recyclerView.getHeight();
                // The measured size is kept in frameWidth and frameHeight, so items added later by
                // events match the initial ones.
                frameWidth = imageWidth;
                frameHeight = imageHeight;
                if (configChanging) {
                    for (int i = 0, cnt = subtitleAdapter.getItemCount(); i < cnt; i++) {
                        ((ImageDragItem) subtitleAdapter.getItem(i)).setSize(frameWidth, frameHeight);
                    }
                    subtitleAdapter.notifyDataSetChanged();
                } else {
                    int framesCount = frameGroups.size();
                    List<ImageDragItem> items = new ArrayList<>();
                    for (int i = 0; i < framesCount; i++) {
                        File[] files = frameGroups.get(i);
                        // The first group contributes its slot-0 file and every later group its
                        // slot-1 file; an empty slot passes null.
                        items.add(new ImageDragItem(files[i == 0 ? 0 : 1], imageWidth, imageHeight, scrollHelper.getItemTouchHelper(), alignRight, editMode));
                    }
                    subtitleAdapter.replaceAll(items, true);
                }
                // The count label starts at the number of list items.
                showSelectedCount(subtitleAdapter.getItemCount());
            }
        });
    }

    private void showSelectedCount(int selected) {
        LocaleManager.INSTANCE.setTextAlways(selectedView, R.string.base_selected_format, "" + selected);
    }

    /**
     * Shows a 1-based position, e.g. currentIndex 0 of 5 pages gives "1/5", or "0/0" when there
     * are no pages.
     */
    private void updateSelectionText() {
        int total = previewAdapter.getItemCount();
        if (total > 0) {
            selectionCountView.setText((currentIndex + 1) + "/" + total);
        } else {
            selectionCountView.setText("0/0");
        }
    }

    /**
     * Scans for the insertion point and stops at the first item that decides it. Example: items
     * (100,0) and (200,1) with an event (200,2): at i=0 the later timestamp sets 1 and the scan
     * continues; at i=1 equal timestamps and a larger index give 2, which is the end, so the item
     * is appended. An empty list inserts at 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubTitlePreviewAddEvent(SubtitleAddEvent event) {
        int itemCount = subtitleAdapter.getItemCount();
        // The label shows the count after the insertion below, set before addAt runs.
        showSelectedCount(itemCount + 1);
        // Keep the list ordered by timestamp, then by index
        int insertIndex = itemCount;
        for (int i = 0, cnt = insertIndex; i < cnt; i++) {
            ImageDragItem item = (ImageDragItem) subtitleAdapter.getItem(i);
            if (event.getTimestamp() < item.getTimestamp()) {
                insertIndex = i;
                break;
            }
            if (item.getTimestamp() != event.getTimestamp()) {
                if (event.getTimestamp() > item.getTimestamp()) {
                    insertIndex = i + 1;
                }
                continue;
            }
            // For equal timestamps, a smaller or equal index goes before the item. A larger one
            // goes after it, and also after the next item when that item shares the timestamp and
            // has an index not above the event's.
            if (event.getIndex() < item.getIndex()) {
                insertIndex = i;
                break;
            }
            if (event.getIndex() > item.getIndex()) {
                insertIndex = i + 1;
                if (insertIndex < itemCount) {
                    ImageDragItem nextItem = (ImageDragItem) subtitleAdapter.getItem(insertIndex);
                    if (nextItem.getTimestamp() == event.getTimestamp() && event.getIndex() >= nextItem.getIndex()) {
                        insertIndex = i + 2;
                        break;
                    }
                } else {
                    insertIndex = i + 1;
                    break;
                }
            } else {
                insertIndex = i;
            }
            break;
        }
        if (insertIndex >= itemCount) {
            insertIndex = itemCount;
        }
        subtitleAdapter.addAt(new ImageDragItem(event.getFile(), frameWidth, frameHeight, scrollHelper.getItemTouchHelper(), alignRight, editMode), insertIndex);
    }

    /**
     * Scrolls the subtitle list to the item with the event's file name, doing nothing when none
     * matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubTitlePreviewLongClickEvent(SubtitleSelectEvent event) {
        int index = indexOfSubtitle(event.getFileName());
        if (index >= 0) {
            recyclerView.smoothScrollToPosition(index);
        }
    }

    /**
     * Only the count label is refreshed here, from the adapter's current size.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubTitlePreviewRemoveEvent(SubtitleRemoveEvent event) {
        showSelectedCount(subtitleAdapter.getItemCount());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        subtitleDir = getIntent().getStringExtra("KEY_BMP_SUBTITLE_DIR");
        // The split pattern matches '/', so the last element is the directory's own name.
        String[] splits = subtitleDir.split("\\/");
        bmpDir = "bmpedit/";
        // alignRight is true when that name contains "_r" after its first character, e.g.
        // "frames_r"; a name starting with "_r" gives false.
        alignRight = splits[splits.length - 1].indexOf("_r") > 0;
        delegate.putExtra("alignRight", alignRight);
        appBar = rootView.findViewById(R.id.appbarlayout);
        toolbar = rootView.findViewById(R.id.toolbar);
        viewPager = rootView.findViewById(R.id.viewpaper);
        selectionCountView = rootView.findViewById(R.id.tvSelTitle);
        titleView = rootView.findViewById(R.id.tvTitle);
        cardMore = rootView.findViewById(R.id.cardMore);
        iconMore = rootView.findViewById(R.id.iconMore);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerViewScroll = rootView.findViewById(R.id.recyclerviewScroll);
        editSwitch = rootView.findViewById(R.id.swEdit);
        selectedView = rootView.findViewById(R.id.tvSel);
        // Edit mode starts on, so items built later are created in edit mode until the switch
        // changes it.
        editMode = true;
        toolbar.setTitle("");

        LocaleManager.INSTANCE.setTextAlways(titleView, R.string.base_preview);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onBackPressed();
            }
        });
        initMenuListener();

        cardMore.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                MenuUtil.showColoredPopupMenu(v, R.menu.ta_subttiles_menu, menuListener);
            }
        });
    }

    @Override
    protected boolean shouldShowExitDialog() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
    }
}
