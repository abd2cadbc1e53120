/*
 * Shows every frame image in a full-screen pager and the selected frames in a reorderable
 * thumbnail strip, then hands the strip's files, in strip order, to SubtitleMergeTask for export.
 * launch packs the full path list, the selected subset and the alignRight flag into the Intent.
 * initView reads them and binds the views that initData and its posted runnables rely on. EventBus
 * handlers add frames to the strip, scroll to a frame or refresh the count label. The fields
 * alignRight and allChecked are passed to every item built later, so the strip and pager stay
 * consistent.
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

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import adapter.BaseRecyclerAdapter;

import app.base.BaseActivity;
import app.filelist.ImageDragItem;
import app.filelist.ImageGroupItem;
import app.filelist.PreviewCallback;
import app.filelist.SingleImageItem;
import app.locale.LocaleManager;
import app.util.AppContext;
import app.util.MenuUtil;
import app.video.tool.SubtitleMergeTask;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.materialswitch.MaterialSwitch;

import app.event.SubtitleAddEvent;
import app.event.SubtitleRemoveEvent;
import app.event.SubtitleSelectEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import ui.reorder.CardReorderCallback;

public class BitmapSplicingActivity extends BaseActivity implements PreviewCallback {
    private static final String KEY_BMP_LIST = "KEY_BMP_LIST";
    private static final String KEY_BMP_SEL_LIST = "KEY_BMP_SEL_LIST";
    private static final String KEY_ALIGN_RIGHT = "KEY_ALIGN_RIGHT";

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private ViewPager2 viewPager;
    private TextView selectionTitleView;
    private TextView titleView;
    private ViewGroup moreCard;
    private ImageView moreIcon;
    private RecyclerView recyclerView;
    private MaterialSwitch editSwitch;
    private TextView selectedCountView;
    private ViewGroup recyclerViewScroll;
    private String frameDir;
    private int selectedIndex;
    private int previewWidth;
    private int previewHeight;
    private boolean alignRight;
    private boolean allChecked;
    private SubtitleMergeTask exporter;
    private BaseRecyclerAdapter thumbAdapter;
    private BaseRecyclerAdapter pagerAdapter;
    private List<String> bitmapPaths;
    private List<String> selectedPaths;
    private CardReorderCallback frameHelper;
    private PopupMenu.OnMenuItemClickListener menuClickListener;

    /**
     * Opens this class when AppContext.isDebugMode() is true and RemoteBitmapSplicingActivity
     * otherwise. A null selectedPaths becomes an empty list, so the receiving side always finds a
     * list under KEY_BMP_SEL_LIST.
     */
    public static void launch(Activity activity, ArrayList<String> paths, ArrayList<String> selectedPaths, boolean alignRight) {
        Class<? extends Activity> cls = AppContext.isDebugMode() ? BitmapSplicingActivity.class : RemoteBitmapSplicingActivity.class;
        Intent intent = new Intent(activity, cls);
        intent.putStringArrayListExtra(KEY_BMP_LIST, paths);
        intent.putExtra(KEY_ALIGN_RIGHT, alignRight);
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<>();
        }
        intent.putStringArrayListExtra(KEY_BMP_SEL_LIST, selectedPaths);
        activity.startActivity(intent);
    }

    /**
     * Scans the thumbnail adapter in order and returns the index of the first item whose file name
     * equals the given name, or -1 when none match. TextUtils.equals treats two nulls as equal.
     */
    private int findPosition(String originalFrameName) {
        int idx = -1;
        int count = thumbAdapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ImageDragItem item = (ImageDragItem) thumbAdapter.getItem(i);
            String originalName = item.getFileName();
            if (TextUtils.equals(originalName, originalFrameName)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Builds the popup listener once, so repeated calls keep the same instance. For the export
     * item, it collects the strip's files in adapter order, which reflects any drag reordering. It
     * passes them to a lazily created SubtitleMergeTask only when the strip is non-empty. Every
     * item click reports true, meaning handled.
     */
    private void initMenuClickListener() {
        if (menuClickListener != null) return;
        menuClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.subtitles_export) {
                    if (exporter == null) {
                        exporter = new SubtitleMergeTask(getActivityDelegate(), frameDir);
                    }
                    List<File> subtitles = new ArrayList<>();
                    int count = thumbAdapter.getItemCount();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            ImageDragItem subtitleItem = (ImageDragItem) thumbAdapter.getItem(i);
                            subtitles.add(subtitleItem.getFile());
                        }
                // Runs only inside the count > 0 branch, so an empty strip exports nothing.
                exporter.mergeSubtitles(subtitles, alignRight);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The strip is horizontal when alignRight is true and vertical otherwise, and the same flag
     * goes to CardReorderCallback. The adapter is reused if it already exists. The thumbnail sizes
     * are read inside post because the RecyclerView has no measured width or height until layout
     * has run.
     */
    private void initThumbList() {
        LinearLayoutManager llm = new LinearLayoutManager(AppContext.getContext(),
                alignRight ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        if (thumbAdapter == null) {
            thumbAdapter = new BaseRecyclerAdapter<>(delegate);
        }
        recyclerView.setAdapter(thumbAdapter);
        frameHelper = new CardReorderCallback(recyclerView, thumbAdapter, alignRight);

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The measured size is kept in previewWidth and previewHeight so that thumbnails
                // added later by onSubTitlePreviewAddEvent get the same dimensions.
                int recyclerWidth = recyclerView.getWidth();
                int recyclerHeight = recyclerView.getHeight();
                previewWidth = recyclerWidth;
                previewHeight = recyclerHeight;
                // On a configuration change, the existing items are only resized. Otherwise the
                // strip is rebuilt from selectedPaths, one ImageDragItem per path, in list order.
                if (configChanging) {
                    int count = thumbAdapter.getItemCount();
                    for (int i = 0; i < count; i++) {
                        ImageDragItem item = (ImageDragItem) thumbAdapter.getItem(i);
                        item.setSize(previewWidth, previewHeight);
                    }
                    thumbAdapter.notifyDataSetChanged();
                } else {
                    int count = selectedPaths.size();
                    List<ImageDragItem> items = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        String filePath = selectedPaths.get(i);
                        ImageDragItem item = new ImageDragItem(new File(filePath), recyclerWidth, recyclerHeight, frameHelper.getItemTouchHelper(), alignRight, allChecked);
                        items.add(item);
                    }
                    thumbAdapter.replaceAll(items, true);
                }
                int count = thumbAdapter.getItemCount();
                setSelectedCountLabel(count);
            }
        });
    }

    @Override
    public void onCheckedChange(String path, boolean selected) {

    }

    /**
     * Shows the one-based page position over the page count, so selectedIndex 2 with 5 pages
     * yields 3/5. With no pages it shows 0/0.
     */
    private void updateSelectionTitle() {
        int count = pagerAdapter.getItemCount();
        if (count > 0) {
            selectionTitleView.setText("选择(" + (selectedIndex + 1) + "/" + count + ")");
        } else {
            selectionTitleView.setText("0/0");
        }
    }

    private void setSelectedCountLabel(int count) {
        LocaleManager.INSTANCE.setTextAlways(selectedCountView, R.string.base_selected_format, String.valueOf(count));
    }

    /**
     * Fills the pager after layout, much as initThumbList fills the strip. Each SingleImageItem is
     * marked selected when its path appears in selectedPaths.
     */
    @Override
    public void initData() {
        initThumbList();

        if (pagerAdapter == null) {
            pagerAdapter = new BaseRecyclerAdapter<>(delegate);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                int viewWidth = viewPager.getWidth();
                int viewHeight = viewPager.getHeight();
                if (configChanging) {
                    int count = pagerAdapter.getItemCount();
                    for (int i = 0; i < count; i++) {
                        SingleImageItem item = (SingleImageItem) pagerAdapter.getItem(i);
                        item.setSize(viewWidth, viewHeight);
                    }
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    int count = bitmapPaths.size();
                    List<SingleImageItem> items = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        String filePath = bitmapPaths.get(i);
                        SingleImageItem item = new SingleImageItem(new File(filePath), viewWidth, viewHeight, selectedPaths.contains(filePath), alignRight, allChecked);
                        items.add(item);
                    }
                    pagerAdapter.replaceAll(items, true);
                }
                // A second post lets the adapter's replaceAll settle before jumping to
                // selectedIndex without animation. The page callback is registered after that
                // jump. This is why updateSelectionTitle is also called directly below for the
                // initial title.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(selectedIndex, false);
                        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                            @Override
                            public void onPageSelected(int position) {
                                super.onPageSelected(position);
                                int count = pagerAdapter.getItemCount();
                                // selectedIndex changes only when the pager has pages, so it never
                                // moves off a valid position through an empty adapter.
                                if (count > 0) {
                                    selectedIndex = position;
                                    updateSelectionTitle();
                                }
                            }
                        });
                        updateSelectionTitle();
                    }
                });
            }
        });

        // Stores the switch state in allChecked and pushes it to every pager and strip item. Items
        // created afterwards receive the same value through their constructors.
        editSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allChecked = isChecked;
                int count = pagerAdapter.getItemCount();
                for (int i = 0; i < count; i++) {
                    SingleImageItem item = (SingleImageItem) pagerAdapter.getItem(i);
                    item.setShowSubtitles(isChecked);
                }
                pagerAdapter.notifyDataSetChanged();
                count = thumbAdapter.getItemCount();
                for (int i = 0; i < count; i++) {
                    ImageDragItem item = (ImageDragItem) thumbAdapter.getItem(i);
                    item.setShowSubtitles(isChecked);
                }
                thumbAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Ends the activity before binding any view if the frame list is missing or empty. The early
     * return also leaves selectedPaths and alignRight unset in that case.
     */
    @Override
    protected void initView() {
        frameDir = "videoframe/";
        bitmapPaths = getIntent().getStringArrayListExtra(KEY_BMP_LIST);
        if (bitmapPaths == null || bitmapPaths.size() <= 0) {
            finish();
            return;
        }
        selectedPaths = getIntent().getStringArrayListExtra(KEY_BMP_SEL_LIST);
        alignRight = getIntent().getBooleanExtra(KEY_ALIGN_RIGHT, false);

        // These extras go onto the shared delegate, which the adapters built from it in initData
        // and initThumbList receive.
        delegate.putExtra("alignRight", alignRight);
        delegate.putExtra("isFullScreen", true);

        appBarLayout = rootView.findViewById(R.id.appbarlayout);
        toolbar = rootView.findViewById(R.id.toolbar);
        viewPager = rootView.findViewById(R.id.viewpaper);
        selectionTitleView = rootView.findViewById(R.id.tvSelTitle);
        titleView = rootView.findViewById(R.id.tvTitle);
        moreCard = rootView.findViewById(R.id.cardMore);
        moreIcon = rootView.findViewById(R.id.iconMore);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerViewScroll = rootView.findViewById(R.id.recyclerviewScroll);
        editSwitch = rootView.findViewById(R.id.swEdit);
        selectedCountView = rootView.findViewById(R.id.tvSel);

        // Starts at true, so every item built before the switch is first toggled receives true.
        allChecked = true;

        toolbar.setTitle("");
        LocaleManager.INSTANCE.setTextAlways(titleView, R.string.base_preview);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                onBackPressed();
            }
        });

        initMenuClickListener();

        // The popup always uses the listener created by initMenuClickListener just above, so the
        // listener exists before any click.
        moreCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                MenuUtil.showColoredPopupMenu(view, R.menu.ta_bmp_splicing_menu, menuClickListener);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_subtitle_edit;
    }

    /**
     * The count label is set to the old count plus one before the insert, so it already matches
     * the adapter size after addAt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubTitlePreviewAddEvent(SubtitleAddEvent e) {
        int selCount = thumbAdapter.getItemCount();
        setSelectedCountLabel(selCount + 1);
        // A new frame goes to the end, so the strip keeps the pick order. For example, 3
        // thumbnails update the label to 4 and insert at position 3.
        int idx = selCount;
        thumbAdapter.addAt(new ImageDragItem(e.getFile(), previewWidth, previewHeight, frameHelper.getItemTouchHelper(), alignRight, allChecked), idx);
    }

    /**
     * Scrolls the strip to the matching thumbnail and does nothing when findPosition returns -1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubTitlePreviewLongClickEvent(SubtitleSelectEvent e) {
        int idx = findPosition(e.getFileName());
        if (idx >= 0) {
            recyclerView.smoothScrollToPosition(idx);
        }
    }

    /**
     * Only refreshes the label from the strip's current size. The adapter itself is not changed
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubTitlePreviewRemoveEvent(SubtitleRemoveEvent event) {
        setSelectedCountLabel(thumbAdapter.getItemCount());
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
