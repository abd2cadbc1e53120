/*
 * Shows a list of image paths in a swipeable pager and lets the user mark some of them and act on
 * the marked set. A caller builds the intent with startPreview or startPreviewWithSplicing.
 * initView reads the paths, the preselection, the start index and the splicing flag from that
 * intent, and initData builds the pager items and wires every listener. The selection lives in
 * selectedSet and is mirrored in each FolderRowItem's checked flag, the check icon and the
 * select-all box; the per-page and select-all handlers keep these in step and refresh the title
 * bar's count. The more menu copies, deletes, splices or zips the selection, and leaving the
 * screen posts the selection on EventBus.
 */
package cn.com.garnolio.tailor.video.frame;

import adapter.BaseRecyclerAdapter;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager2.widget.ViewPager2;

import app.base.BaseActivity;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.common.widget.TitleBarView;
import cn.com.garnolio.tailor.R;

import app.event.BmpPreviewSelEvent;
import app.event.ImagesChangedEvent;

import app.mediacache.MediaInfoCache;

import app.filelist.FolderRowItem;
import app.filelist.PreviewCallback;

import app.rx.Schedulers;
import app.rx.SimpleObserver;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import org.greenrobot.eventbus.EventBus;

import app.video.tool.ZipExportPresenter;

import app.util.AppContext;
import app.util.FileUtil;
import app.util.MenuUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class BitmapPreviewActivity extends BaseActivity implements PreviewCallback {
    /**
     * This preview's own launch selection, from its intent, read in initView. A null list counts
     * as empty in initData, so no path starts preselected.
     */
    private ArrayList<String> initialSelected;
    /**
     * Selected paths, created in initData as a LinkedHashSet so insertion order is kept and
     * duplicates collapse. It is read by every menu action and posted by onBackPressed.
     */
    private HashSet<String> selectedSet;
    private ViewGroup cardCheck, cardInfo, cardShare;
    private ViewPager2 viewPager;
    private ImageView checkIcon;
    private BaseRecyclerAdapter adapter;
    private CheckBox selectAllCheckBox;
    private TitleBarView titleBar;
    private ZipExportPresenter shareHelper;
    /**
     * This preview's own list, from its intent, so a later preview doesn't replace it.
     * deleteSelectedFiles removes entries from it. initView finishes at once if it is null or empty.
     */
    private ArrayList<String> previewPaths;

    private PopupMenu.OnMenuItemClickListener moreMenuListener;

    /**
     * Index of the page on screen, first taken from the intent, then updated by the page-change
     * callback. findCurrentItem and updateTitle depend on it.
     */
    private int curIndex;
    /**
     * One-shot flag that the per-page check handler sets just before it changes the select-all box
     * in code. It stops the box's listener from re-checking or unchecking every item.
     */
    private boolean suppressCheckEvent;
    /**
     * Overwritten from the intent in initView (default true there as well). It picks which menu
     * resolveMenuRes returns.
     */
    private boolean needSplicing = true;


    @Override
    protected boolean shouldRefresh() {
        return false;
    }

    /**
     * 选中状态回调
     */
    @Override
    public void onCheckedChange(String path, boolean checked) {

    }

    /**
     * Saves each selected file to the album under "videoframe/" while reporting progress. The
     * success or failure message is shown only after all files are done.
     */
    private void copySelectedToGallery() {
        delegate.onStatusChanged(true, "");
        delegate.getHolder().onProgress(0);
        // Held in a one-element array so the anonymous subscriber can set it, since a captured
        // local must be effectively final. Any single failed save turns the final message into the
        // export-failed string.
        final boolean[] failed = {false};
        Observable.create(new ObservableOnSubscribe<Integer>() {
            int processedCount = 0;

            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                Iterator<String> iterator = selectedSet.iterator();
                while (iterator.hasNext()) {
                    // Counted before the save, so the emitted value is the number of files handled
                    // so far, including the current one.
                    processedCount++;

                    if (!FileUtil.saveImageToAlbum(iterator.next(), "videoframe/")) {
                        failed[0] = true;
                    }
                    emitter.onNext(processedCount);
                }
                emitter.onComplete();
            }
        }).compose(Schedulers.ioToMain()).subscribe(new SimpleObserver<Integer>() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            protected void onFinish() {
                super.onFinish();
                delegate.onLoadingChanged(false);
                delegate.showMessageRes(failed[0] ? R.string.base_export_failed : R.string.base_save_2_gallery);
            }

            @Override
            public void onNext(Integer integer) {
                super.onNext(integer);
                // Turns the count into a percentage with integer math. With 3 files selected, the
                // emitted values 1, 2, 3 give 33, 66, 100.
                delegate.getHolder().onProgress(integer * 100 / selectedSet.size());
            }
        });
    }

    /**
     * 删除选中的文件
     */
    private void deleteSelectedFiles() {
        delegate.onLoadingChanged(true);
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                // Each deleted path is also dropped from previewPaths, so the rebuilt list below
                // holds only what is left.
                for (String f : selectedSet) {
                    FileUtil.deletePath(f);
                    previewPaths.remove(f);
                }
                emitter.onNext(0);
                emitter.onComplete();
            }
        }).compose(Schedulers.ioToMain()).subscribe(new SimpleObserver<Object>() {
            @Override
            public void onNext(Object o) {
                super.onNext(o);
                // The selection is emptied before the list is rebuilt, so every new item starts
                // unchecked. A later back press therefore posts an empty set.
                selectedSet.clear();
                EventBus.getDefault().post(new ImagesChangedEvent());

                int count = previewPaths.size();
                List<FolderRowItem> files = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    files.add(new FolderRowItem(previewPaths.get(i), false, BitmapPreviewActivity.this));
                }
                adapter.replaceAll(files, true);

                // Posted so it runs after the current callback returns. It goes to the first page
                // if any images remain, and otherwise leaves the screen through onBackPressed,
                // which still posts the selection event.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (count > 0) {
                            viewPager.setCurrentItem(0, false);
                            updateTitle();
                        } else {
                            onBackPressed();
                        }
                    }
                });

                updateMoreState(false);

                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        selectAllCheckBox.setChecked(false);
                    }
                });
                delegate.onLoadingChanged(false);
            }
        });
    }

    /**
     * Casts the adapter entry at curIndex. Every item this class puts in the adapter is a
     * FolderRowItem.
     */
    private FolderRowItem findCurrentItem(){
        return (FolderRowItem) adapter.getItem(curIndex);
    }
    /**
     * Turns the more button on or off and shows the current selection count through the
     * selected-format string. Any exception from the title bar is printed and ignored.
     */
    private void updateMoreState(boolean enable) {
        try {
            titleBar.setMoreEnable(enable);
            titleBar.setRightTextAndColor(R.string.base_selected_format, selectedSet.size()+"");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initMoreMenu() {
        // Built only once, so repeated initData calls reuse the same listener.
        if (moreMenuListener != null) return;
        moreMenuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.img_pre_copy:
                        copySelectedToGallery();
                        break;
                    case R.id.img_pre_del:
                        deleteSelectedFiles();
                        break;
                    case R.id.img_pre_link_hor:
                        // The splicing screen receives the full path list plus the selection in
                        // list order. The boolean picks horizontal (true) or vertical (false).
                        BitmapSplicingActivity.launch(delegate.getActivity(), previewPaths, collectSelected(), true);
                        break;
                    case R.id.img_pre_link_ver:
                        BitmapSplicingActivity.launch(delegate.getActivity(), previewPaths, collectSelected(), false);
                        break;
                    case R.id.img_pre_send:
                        // The zip presenter is created on first use and reused after that.
                        if (shareHelper == null) {
                            shareHelper = new ZipExportPresenter(delegate, findViewById(R.id.coord));
                        }
                        shareHelper.zipSelectedFiles(selectedSet);
                        break;
                }
                return true;
            }
        };
    }

    private void updateTitle() {
        int count = adapter.getItemCount();
        if (count > 0) {
            // Shows a 1-based position, so curIndex 2 of 5 items reads "3/5".
            titleBar.setTitle((curIndex + 1) + "/" + count);
        } else {
            titleBar.setTitle("0/0");
        }
    }

    private int resolveMenuRes() {
        // Splicing mode always uses the full menu. Otherwise one of two gif menus is chosen by
        // whether the first path starts with the app's external directory path.
        if (needSplicing) return R.menu.ta_img_preview_menu;
        String extern = FileUtil.getExternalDir("/").getPath();
        return previewPaths.get(0).startsWith(extern) ? R.menu.ta_img_preview_gif_menu_inapp : R.menu.ta_img_preview_gif_menu;
    }

    public static void startPreview(Activity activity, ArrayList<String> paths, ArrayList<String> initalpaths, int index) {
        startPreviewWithSplicing(activity, paths, initalpaths, index, false);
    }

    /**
     * In debug mode the intent targets this class, otherwise RemoteBitmapPreviewActivity. The
     * extra keys must match the ones read in initView.
     */
    public static void startPreviewWithSplicing(Activity activity, ArrayList<String> paths, ArrayList<String> initalpaths, int index, boolean needSplicing) {
        Intent intent = new Intent(activity, AppContext.isDebugMode()? BitmapPreviewActivity.class :RemoteBitmapPreviewActivity.class);
        intent.putStringArrayListExtra("KEY_PATHS", paths);
        intent.putStringArrayListExtra("KEY_SELECTED_PATHS", initalpaths);
        intent.putExtra("KEY_CUR_INDEX", index);
        intent.putExtra("KEY_NEED_SPLICING", needSplicing);
        activity.startActivity(intent);
    }

    /**
     * Returns the selected paths in list order, not in selection order. With previewPaths [a, b,
     * c] and selection {c, a}, it returns [a, c].
     */
    private ArrayList<String> collectSelected() {
        int total = previewPaths.size();
        ArrayList<String> selectedList = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            String p = previewPaths.get(i);
            if (selectedSet.contains(p)) selectedList.add(p);
        }
        return selectedList;
    }

    @Override
    public void initData() {
        initMoreMenu();

        selectedSet = new LinkedHashSet<>();
        // A missing preselection counts as none, so the more button starts disabled.
        int initialSelCount = initialSelected != null ? initialSelected.size() : 0;

        for (int i = 0; i < initialSelCount; i++) {
            selectedSet.add(initialSelected.get(i));
        }

        updateMoreState(initialSelCount > 0);

        adapter = new BaseRecyclerAdapter(delegate);
        viewPager.setAdapter(adapter);

        int totalCount = previewPaths.size();
        List<FolderRowItem> files = new ArrayList<>();
        for (int i = 0; i < totalCount; i++) {
            String path = previewPaths.get(i);
            // Each item starts checked exactly when its path is in the preselection, which keeps
            // items and selectedSet in agreement from the start.
            files.add(new FolderRowItem(path, selectedSet.contains(path), BitmapPreviewActivity.this));
        }
        adapter.replaceAll(files,  true);

        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // The jump to the start page happens before the page callback is registered. That
                // is why the icon and title for the first page are set here directly instead of
                // through the callback.
                viewPager.setCurrentItem(curIndex, false);
                checkIcon.setSelected(selectedSet.contains(previewPaths.get(curIndex)));
                viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        // Guard for an empty adapter, for example after a delete, so
                        // findCurrentItem is not reached with no items.
                        if (adapter.getItemCount() > 0) {
                            curIndex = position;
                            FolderRowItem curItem = findCurrentItem();
                            checkIcon.setSelected(curItem.isChecked());
                            updateTitle();
                        }
                    }
                });

                updateTitle();
            }
        });

        titleBar.setMoreClick(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                MenuUtil.showColoredPopupMenu(v, resolveMenuRes(), moreMenuListener);
            }
        });

        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 单项点击同步全选框时不再批量修改
                if (suppressCheckEvent) {
                    suppressCheckEvent = false;
                    return;
                }
                int size = adapter.getItemCount();
                // Applies the box state to every item and adds or removes each path, so after this
                // the selection is either every path or none.
                for (int i = 0; i < size; i++) {
                    FolderRowItem item = (FolderRowItem) adapter.getItem(i);
                    item.setChecked(isChecked);

                    HashSet<String> list = selectedSet;
                    String path = item.getPath();
                    if (isChecked) {
                        list.add(path);
                    } else {
                        list.remove(path);
                    }
                }
                // Only the visible page's icon needs an update. Other pages read their item's
                // checked flag when shown.
                checkIcon.setSelected(isChecked);

                boolean hasSelected = selectedSet.size() > 0;
                updateMoreState(hasSelected);
            }
        });

        cardCheck.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Toggles only the page on screen and updates both its item and selectedSet.
                FolderRowItem item = findCurrentItem();
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                checkIcon.setSelected(checked);

                if (checked) {
                    selectedSet.add(item.getPath());
                } else {
                    selectedSet.remove(item.getPath());
                }

                updateMoreState(selectedSet.size() > 0);

                // Compares the selection size with the item count. With 3 items, checking the
                // third makes it 3 == 3, so the select-all box is set to true without triggering
                // its bulk handler.
                boolean allSelected = selectedSet.size() == adapter.getItemCount();
                // The flag is set only when the box state will really change. Otherwise the box's
                // listener would not fire, and the flag would wrongly swallow the next real user
                // tap.
                if (allSelected != selectAllCheckBox.isChecked()) {
                    suppressCheckEvent = true;
                    selectAllCheckBox.setChecked(allSelected);
                }
            }
        });

        cardInfo.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The info and share cards both act on the current page's file, not on the
                // selection.
                MediaInfoCache.showImageInfo(delegate, new File(findCurrentItem().getPath()));
            }
        });

        cardShare.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                FileUtil.shareFile(delegate.getActivity(), new File(findCurrentItem().getPath()));
            }
        });

    }

    @Override
    protected void initView() {
        // Both lists come from this activity's own intent.
        previewPaths = getIntent().getStringArrayListExtra("KEY_PATHS");
        initialSelected = getIntent().getStringArrayListExtra("KEY_SELECTED_PATHS");
        if(previewPaths==null||previewPaths.size()<=0){
            finish();
            return;
        }

        // The start index defaults to 0, and splicing defaults to true when the extra is absent.
        curIndex = getIntent().getIntExtra("KEY_CUR_INDEX", 0);
        needSplicing = getIntent().getBooleanExtra("KEY_NEED_SPLICING", true);

        titleBar = rootView.findViewById(R.id.cardAppbar);
        viewPager = rootView.findViewById(R.id.viewpaper);
        selectAllCheckBox = rootView.findViewById(R.id.cbAll);
        checkIcon = rootView.findViewById(R.id.iconCheck);
        cardCheck = rootView.findViewById(R.id.cardCheck);
        cardInfo = rootView.findViewById(R.id.cardInfo);
        cardShare = rootView.findViewById(R.id.cardShare);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_bitmap_preview;
    }

    @Override
    public void onBackPressed() {
        // Hands the current selection back through EventBus before the default back handling runs.
        EventBus.getDefault().post(new BmpPreviewSelEvent(selectedSet));
        super.onBackPressed();
    }
}
