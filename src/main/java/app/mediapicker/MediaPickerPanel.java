/*
 * Shows the device's photos or videos, one mode per instance, in a paged grid with a folder
 * switcher and an action menu. loadFolders zips the app's own folders, read from external
 * directories, with the albums from loader.loadAllAlbum, clamps folderIndex, then updates the
 * header, rebuilds the popup and reloads the list. The list calls onLoadPage, which either lists a
 * directory taken from folderPaths or pages through loader.loadBucket. populateMediaGrid turns
 * entries into MediaItem cells, and restoreScrollPosition returns to the saved item. Selection
 * comes back through dispatch, and folder index, media index and path live in the delegate under
 * mode-specific keys; onLoadPage reads folders, so loadFolders must have finished first.
 */
package app.mediapicker;

import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.locale.BaseAction;

import adapter.BaseItem;

import app.base.ActivityDelegate;

import app.callback.Callback;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;
import cn.com.garnolio.tailor.video.VideoPlayActivity;
import cn.com.garnolio.tailor.video.frame.BitmapPreviewActivity;

import app.data.model.WorkItemInfoUpdateEvent;

import app.picker.item.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import le.LoaderContext;

import app.list.RefreshListPage;
import app.list.ViewComponent;

import app.mediacache.MediaFileLoader;
import app.mediacache.MediaFileUtils;
import app.mediacache.MediaInfoCache;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.BiFunction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.panel.BasePanel;

import app.rx.Schedulers;
import app.rx.SimpleObserver;

import se.OnQueryAllAlbumListener;
import se.MediaLoadCallback;

import app.file.FileEntry;
import qe.LocalMediaFolder;
import ue.MediaLoader;
import me.MediaType;

import app.transfer.FileTransferActions;

import app.util.AppContext;
import app.util.DateUtils;
import app.util.FileUtil;
import app.util.MenuUtil;
import app.util.ResultTask;

/**
 * 多媒体
 */
public class MediaPickerPanel extends BasePanel implements Callback, RefreshListPage.PageLoadListener {
    /**
     * Fixed at construction; it chooses the media type, storage keys, menu resource, strings and
     * which own-works source is read.
     */
    private boolean videoMode;
    /**
     * Column count of the grid; the constructor replaces this 4 with 6 on large screens, and
     * populateMediaGrid divides the width by it.
     */
    private int spanCount = 4;
    private Callback listener;
    private View rootView;
    private PopupMenu.OnMenuItemClickListener menuItemListener;
    /**
     * Last item reported through dispatch. Menu actions other than refresh need it non-null, and
     * restoreScrollPosition clears it when the saved position holds no MediaItem.
     */
    private MediaItem selectedItem;
    private ListPopupWindow folderPopup;
    private ViewGroup folderSwitchBar;
    private ImageView moreIcon;
    private View moreCard;
    private RefreshListPage mediaListView;
    private RecyclerView recyclerView;
    private TextView folderNameText;
    private MediaLoader loader;
    /**
     * Own folders first, then the loader's albums, in the order merged by loadFolders; indexed by
     * folderIndex.
     */
    private List<LocalMediaFolder> folders;
    /**
     * Position in folders of the folder shown. It is restored from the delegate, reset to 0 by
     * loadFolders when out of range, and saved on each popup change.
     */
    private int folderIndex = 0;
    /**
     * The same list the popup adapter was built with, so editing an element and notifying the
     * adapter changes that popup row.
     */
    private List<String> folderNames;
    private String currentPath;
    /**
     * Maps a position in folders to a directory path. Key 0 is the own-works directory, and in
     * photo mode keys 1..n are the video frame folders in sorted order. Positions without a key
     * are paged through loader.loadBucket instead of being listed from disk. Frame folder keys past
     * the current count are removed on each photo load.
     */
    private Map<Integer, String> folderPaths;
    /**
     * True until the first scroll restore runs; later restores only re-attach the item without
     * scrolling.
     */
    private boolean scrollRestorePending = true;
    private ArrayAdapter<String> folderAdapter;


    public MediaPickerPanel(ActivityDelegate activity, boolean isVideoMode, View root, Callback callback) {
        super(activity);
        this.videoMode = isVideoMode;
        this.spanCount = AppContext.isLargeScreen() ? 6 : 4;
        this.rootView = root;
        this.listener = callback;
        // Read before any load, so the first folder and page loads reopen the folder last used in
        // this mode.
        folderIndex = delegate.getInt(getFolderIndexKey());
        currentPath = delegate.getString(getCurrentPathKey());
        // Registered here and unregistered in onDestroy(), so the two calls must stay paired.
        EventBus.getDefault().register(this);
        initMenuListener();
        folderPaths = new HashMap<>();
        folderNameText = root.findViewById(R.id.tvDir);
        folderSwitchBar = root.findViewById(R.id.dirRoot);
        moreIcon = root.findViewById(R.id.imgMore);
        moreCard = root.findViewById(R.id.cardMore);
        mediaListView = ViewComponent.createForView(RefreshListPage.class, root.findViewById(R.id.recyclerviewHolder), delegate);
        // Pages of 40 items, with this panel as the page source through onLoadPage.
        mediaListView.setPageSize(40);
        mediaListView.setLoadListener(this);
        mediaListView.setGridLayout(spanCount, 1);
        recyclerView = mediaListView.getRecyclerView();
        folderSwitchBar.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (folderPopup != null) {
                    // Shows the popup and then highlights the current folder. The arrow turns to
                    // 180 here, and the dismiss listener turns it back to 0.
                    folderPopup.show();
                    folderPopup.setSelection(folderIndex);
                    ObjectAnimator.ofFloat(moreIcon, "rotation", 0, 180).setDuration(500).start();
                }

            }
        });
        moreCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                MenuUtil.showColoredPopupMenu(v, videoMode ?
                        R.menu.ta_home_video_menu : R.menu.ta_home_photo_menu, menuItemListener);
            }
        });

        // The loader must exist before loadFolders runs, because the folder source calls loader.loadAllAlbum.
        loader = createLoader();
        // Reruns loadFolders on a language change, because folder labels are built from localized
        // strings.
        delegate.addLanguageListener(new BaseAction(delegate) {
            @Override
            public void perform() {
                loadFolders();
            }
        });

    }

    /**
     * Wraps the callback-based loadAllAlbum in an Observable that emits the album list once and
     * completes, so it can be zipped with the own-folder source.
     */
    private Observable<List<LocalMediaFolder>> createFolderSource() {
        return Observable.create(new ObservableOnSubscribe<List<LocalMediaFolder>>() {
            @Override
            public void subscribe(ObservableEmitter<List<LocalMediaFolder>> e) {
                loader.loadAllAlbum(new OnQueryAllAlbumListener<LocalMediaFolder>() {
                    @Override
                    public void onComplete(List<LocalMediaFolder> folders) {
                        e.onNext(folders);
                        e.onComplete();
                    }
                });
            }
        });
    }

    private MediaLoader createLoader() {
        return new MediaPickerConfig(LoaderContext.from(delegate.getActivity()), getMediaQueryType())
                .setUseVideoLoader(true)
                .setSortOrder("date_modified DESC")
                .setPreviewEnabled(true).build();
    }

    /**
     * Bucket id -1 gets the localized "all" label in place of its folder name. Either way the
     * count follows in brackets, so a folder named Trips with 12 items reads Trips(12).
     */
    private String buildFolderLabel(LocalMediaFolder folder) {
        return (folder.getBucketId() == -1 ?
                new StringBuilder().append(AppContext.getString(videoMode ? R.string.ta_all_video : R.string.ta_all_photo))
                : new StringBuilder().append(folder.getFolderName())).append("(").append(folder.getFolderTotalNum()).append(")").toString();
    }

    /**
     * Keys differ per mode, so the photo and video panels keep separate saved state in the
     * delegate.
     */
    private String getCurrentPathKey() {
        return videoMode ? "KEY_CUR_PATH" : "KEY_PIC_CUR_PATH";
    }

    private String getFolderIndexKey() {
        return videoMode ? "KEY_FOLDER_INDEX" : "KEY_FOLDER_PIC_INDEX";
    }

    /**
     * Rebuilds the popup from scratch on each folder load; a null list gives an empty popup.
     * Labels are kept in folderNames so onLoadPage can later update a single row.
     */
    private void populateFolderPopup(List<LocalMediaFolder> folders) {
        List<String> folderEntries = new ArrayList<>();
        int size = folders != null ? folders.size() : 0;
        for (int i = 0; i < size; i++) {
            folderEntries.add(buildFolderLabel(folders.get(i)));
        }
        this.folderNames=folderEntries;
        folderPopup = new ListPopupWindow(delegate.getActivity(), null, R.attr.listPopupWindowStyle);
        // The popup height is the shorter screen side less 48 dp.
        folderPopup.setHeight(AppContext.getShorterSide() - AppContext.dpToPx(48.0F));
        folderAdapter = new ArrayAdapter<>(delegate.getActivity(), R.layout.ta_media_folder_popup_item, folderEntries);
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setAnchorView(folderSwitchBar);
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ObjectAnimator.ofFloat(moreIcon, "rotation", 180, 0).setDuration(500).start();
            }
        });
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the folder already shown only dismisses the popup. A different one
                // resets the saved media index to 0 so the new list opens at its top, saves the
                // folder index and reloads.
                if (position != folderIndex) {
                    folderIndex = position;
                    delegate.putExtra(getMediaIndexKey(), 0);
                    delegate.putExtra(getFolderIndexKey(), folderIndex);
                    LocalMediaFolder selectedFolder = MediaPickerPanel.this.folders.get(position);
                    mediaListView.reload();
                    folderNameText.setText(buildFolderLabel(selectedFolder));
                }
                folderPopup.dismiss();
            }
        });
    }

    private void initMenuListener() {
        // Built once; this guard keeps a second call from replacing the listener.
        if (menuItemListener != null) {
            return;
        }
        menuItemListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every action except refresh needs a selected item. Without one, a mode-specific
                // hint is shown and the click still counts as handled.
                if (item.getItemId() != R.id.video_refresh && selectedItem == null) {
                    delegate.showMessageRes(videoMode ? R.string.ta_video_selected_tips : R.string.ta_photo_selected_tips);
                    return true;
                }
                switch (item.getItemId()) {
                    case R.id.video_play:
                        if (videoMode) {
                            // The loading indicator turns on only when loadVideoInfo returns
                            // false. The callback turns it off and opens the player only for a
                            // non-null result.
                            if (!MediaInfoCache.loadVideoInfo(selectedItem.getFile(), new ResultTask<VideoInfo>() {

                                @Override
                                public void execute() {
                                    delegate.onLoadingChanged(false);
                                    if (getResult() != null) {
                                        VideoPlayActivity.launch(delegate.getActivity(),
                                                getResult());
                                    }
                                }

                            })) {
                                delegate.onLoadingChanged(true);
                            }
                        } else {
                            // Photos open in the bitmap preview as a one-item list starting at
                            // index 0.
                            ArrayList<String> previewItems = new ArrayList<>();
                            previewItems.add(selectedItem.getFile().getAbsolutePath());
                            BitmapPreviewActivity.startPreview(delegate.getActivity(),
                                    previewItems, null, 0);
                        }
                        break;
                    case R.id.video_info:
                        if (videoMode) {
                            MediaInfoCache.showVideoInfo(delegate, selectedItem.getFile());
                        } else {
                            MediaInfoCache.showImageInfo(delegate, selectedItem.getFile());
                        }
                        break;
                    case R.id.video_send:
                        FileTransferActions.sendFile(delegate, selectedItem.getFile());
                        break;
                    case R.id.video_share:
                        FileUtil.shareFile(delegate.getActivity(), selectedItem.getFile());
                        break;
                    // Refresh reloads the folders and then the list, and works with no item
                    // selected.
                    case R.id.video_refresh:
                        loadFolders();
                        break;
                }
                return true;
            }
        };
    }

    private int getMediaQueryType() {
        return videoMode ? MediaType.video() : MediaType.image();
    }

    private String getMediaIndexKey() {
        return videoMode ? "KEY_MEDIA_INDEX" : "KEY_MEDIA_PIC_INDEX";
    }

    private Observable<ArrayList<LocalMediaFolder>> createMediaSource() {
        return videoMode ? createVideoSource() : createPhotoSource();
    }

    /**
     * Emits the app-owned photo folders and rewrites folderPaths to match their positions. The
     * edited-photo directory goes at key 0 with bucket id -2, then one folder per video-frame
     * capture with bucket id -3 at keys 1..n.
     */
    private Observable<ArrayList<LocalMediaFolder>> createPhotoSource() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<LocalMediaFolder>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<LocalMediaFolder>> e) {
                ArrayList<LocalMediaFolder> result = new ArrayList<>();
                LocalMediaFolder myFolder = new LocalMediaFolder();
                myFolder.setFolderName(AppContext.getString(R.string.ta_my_photo_works));
                myFolder.setBucketId(-2);
                result.add(myFolder);
                File photoDir = FileUtil.getExternalDir("bmpedit/");
                folderPaths.put(0, photoDir.getAbsolutePath());
                File[] files = photoDir.listFiles();
                // Counts every entry in the directory, whatever its type; a missing or unreadable
                // directory counts as 0.
                myFolder.setFolderTotalNum(files != null ? files.length : 0);
                // video frames
                File videoFrameDir = FileUtil.getExternalDir("videoframe/");
                File[] folders = videoFrameDir.listFiles();
                int count = folders != null ? folders.length : 0;
                List<File> frameFolders = new ArrayList<>();
                // Collects the entries inside each subdirectory of videoframe/, so a frame folder
                // sits two levels below it; plain files at the first level are skipped.
                for (int i = 0; i < count; i++) {
                    if (folders[i].isDirectory()) {
                        File[] frames = folders[i].listFiles();
                        int length = frames != null ? frames.length : 0;
                        for (int j = 0; j < length; j++) {
                            frameFolders.add(frames[j]);
                        }
                    }
                }
                MediaFileUtils.sortByLeadingTimestamp(frameFolders);
                int total = frameFolders.size();
                String videoFrameLabel = AppContext.getString(R.string.ta_video_frame);
                for (int i = 0; i < total; i++) {
                    File frameFolder = frameFolders.get(i);
                    LocalMediaFolder current = new LocalMediaFolder();
                    // Each frame folder name must parse as a long, which is formatted as the time
                    // in its label. A non-numeric name makes parseLong throw, and the source then
                    // emits an error instead of a list.
                    current.setFolderName(videoFrameLabel + " " + DateUtils.formatTime(Long.parseLong(frameFolder.getName())));
                    current.setFolderTotalNum(frameFolder.listFiles().length);
                    current.setBucketId(-3);
                    result.add(current);
                    // Uses key i + 1 because key 0 already holds the own-works directory.
                    folderPaths.put(i + 1, frameFolder.getAbsolutePath());
                }
                // Drops keys left over from a longer previous list. If the last load had 5 frame
                // folders and this one has 3, keys 4 and 5 are removed and the loop stops at the
                // absent key 6.
                int staleKey = total + 1;
                while (folderPaths.remove(staleKey) != null) {
                    staleKey++;
                }
                e.onNext(result);
                e.onComplete();
            }
        });
    }

    /**
     * Emits a single own-works video folder, with its directory stored at key 0 and its count
     * taken from disk.
     */
    private Observable<ArrayList<LocalMediaFolder>> createVideoSource() {
        return Observable.create(new ObservableOnSubscribe<ArrayList<LocalMediaFolder>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<LocalMediaFolder>> e) {
                ArrayList<LocalMediaFolder> result = new ArrayList<>();
                LocalMediaFolder myFolder = new LocalMediaFolder();
                myFolder.setFolderName(AppContext.getString(R.string.ta_my_video_works));
                myFolder.setBucketId(-2);
                result.add(myFolder);

                File videoDir = FileUtil.getExternalDir("videoedit/");
                folderPaths.put(0, videoDir.getAbsolutePath());
                File[] videoFiles = videoDir.listFiles();
                int validCount = 0;
                int length = videoFiles != null ? videoFiles.length : 0;
                // Each entry of videoedit/ counts once if MediaFileUtils.listFiles finds anything
                // in it, and is deleted otherwise.
                for (int i = 0; i < length; i++) {
                    List<File> files = MediaFileUtils.listFiles(videoFiles[i]);
                    if (files.size() > 0) {
                        validCount++;
                    } else {
                        videoFiles[i].delete(); //clean the directory
                    }
                }
                List<File> videoCapFiles = MediaFileUtils.listFiles(FileUtil.getExternalDir("videocap/"));
                // Adds the videocap/ file count to the valid entries, so 2 valid entries plus 4
                // captures gives 6.
                myFolder.setFolderTotalNum(videoCapFiles.size() > 0 ? validCount + videoCapFiles.size() : validCount);
                e.onNext(result);
                e.onComplete();

            }
        });
    }

    /**
     * In video mode the path argument is not used and the edit listing is returned instead.
     */
    private Observable<ArrayList<FileEntry>> createFileSource(String folderPath) {
        return videoMode ? MediaFileLoader.listVideoEditFiles() :
                MediaFileLoader.listMediaFiles(folderPath);
    }
    /**
     * Returns to the saved media index after a page arrives, and a negative index turns restoring
     * off. If the index lies past the loaded items and more pages exist, it asks for the next page
     * and waits for that page to call this again; with 40 per page, index 95 takes three pages.
     * With no more pages, the saved index falls back to 0.
     */
    private void restoreScrollPosition(boolean requireLoadMore) {
        int savedIndex = delegate.getInt(getMediaIndexKey());
        if (savedIndex < 0) {
            scrollRestorePending = false;
            return;
        }
        if (savedIndex >= mediaListView.getAdapter().getItemCount()) {
            if (requireLoadMore) {
                mediaListView.loadNextPage();
                return;
            }
            delegate.putExtra(getMediaIndexKey(), 0);
            scrollRestorePending = false;
            savedIndex = 0;
        }
        final int targetIndex = savedIndex;
        // Posted so the scroll runs after the list has taken the new data; the inner post then
        // looks up the item after the scroll.
        recyclerView.post(new ResultTask() {
            @Override
            public void execute() {
                if (scrollRestorePending) {
                    mediaListView.getRecyclerView().scrollToPosition(targetIndex);
                    scrollRestorePending = false;
                }
                recyclerView.post(new ResultTask() {
                    @Override
                    public void execute() {
                        BaseItem item = mediaListView.getItem(targetIndex);
                        // When the target position holds no MediaItem, the selection is cleared
                        // and the outer listener is told with nulls.
                        if (item == null || !(item instanceof MediaItem)) {
                            selectedItem = null;
                            if (listener != null) {
                                listener.dispatch(null, null);
                            }
                            return;
                        }
                        ((MediaItem) mediaListView.getItem(targetIndex)).onAttach(recyclerView);
                        mediaListView.notifyItemChanged(targetIndex);
                    }
                });
            }
        });
    }

    /**
     * Posted so the RecyclerView width is known. Each cell is the width less 2 dp, split by
     * spanCount: 1080 px less 6 px over 4 columns gives 268 px. A zero width returns without
     * passing data to the list. When setCreateTime is set, the createTime value (a folder bucket
     * id, from onLoadPage) is written into each entry as its bucket id.
     */
    private void populateMediaGrid(ArrayList<FileEntry> files, long createTime, boolean setCreateTime, boolean requireLoadMore) {
        recyclerView.post(new ResultTask() {
            @Override
            public void execute() {
                int paddingPx = AppContext.dpToPx(2.0F);
                int itemWidth = (recyclerView.getWidth() - paddingPx) / spanCount;
                if (itemWidth <= 0) {
                    return;
                }
                List<BaseItem> items = new ArrayList<>();
                int count = files != null ? files.size() : 0;
                for (int i = 0; i < count; i++) {
                    FileEntry fileEntry = files.get(i);
                    if (setCreateTime) {
                        fileEntry.setBucketId(createTime);
                    }
                    items.add(new MediaItem(files.get(i), videoMode, itemWidth, MediaPickerPanel.this));
                }
                mediaListView.onDataLoaded(items, requireLoadMore);
                restoreScrollPosition(requireLoadMore);
            }
        });
    }

    /**
     * In video mode on the own-works folder, it only resets the saved position and reloads the
     * list. Every other case reloads folders, and photo mode resets the saved position only on
     * folder 0. Exceptions are printed and not passed on.
     */
    public void refreshOnShow() {
        try {
            if (videoMode) {
                if (folderIndex == 0) {
                    delegate.putExtra(getMediaIndexKey(), 0);
                    mediaListView.reload();
                } else {
                    loadFolders();
                }
            } else {
                if (folderIndex == 0) {
                    delegate.putExtra(getMediaIndexKey(), 0);
                }
                loadFolders();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadFolders() {
        // Own folders go in front of the loader's albums, so position 0 matches key 0 in
        // folderPaths and frame folders match keys 1..n. folderIndex is then reset to 0 when out
        // of range, such as a saved 7 when only 5 folders exist.
        Observable.zip(createMediaSource(), createFolderSource(), new BiFunction<ArrayList<LocalMediaFolder>, List<LocalMediaFolder>, List<LocalMediaFolder>>() {
                    @Override
                    public List<LocalMediaFolder> apply(ArrayList<LocalMediaFolder> t1, List<LocalMediaFolder> t2) {
                        t2.addAll(0, t1);
                        if (t2.size() <= 1) {
                            folderIndex = 0;
                        }
                        if (folderIndex < 0 || folderIndex >= t2.size()) {
                            folderIndex = 0;
                        }
                        return t2;
                    }
                })
                .compose(Schedulers.ioToMain())
                .subscribe(new SimpleObserver<List<LocalMediaFolder>>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(List<LocalMediaFolder> folders) {
                        super.onSuccess(folders);
                        MediaPickerPanel.this.folders = folders;
                        // Both own-folder sources always add the own-works folder, so after
                        // clamping this lookup stays in range.
                        LocalMediaFolder defaultFolder = folders.get(folderIndex);
                        if (!videoMode) {
                            // Photo mode stores the folder's path under the current-path key, or
                            // null for a loader album.
                            delegate.putExtra(getCurrentPathKey(), folderPaths.get(folderIndex));
                        }
                        folderNameText.setText(buildFolderLabel(defaultFolder));
                        populateFolderPopup(folders);
                        // Restarts paging for the folder at folderIndex with the new folder list
                        // in place.
                        mediaListView.reload();
                    }
                });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reports a new selection. Repeating the same item does nothing; otherwise the previous item
     * is deselected and this item's position is saved as the media index for restoreScrollPosition
     * before the outer listener is told. item must not be null, since getPosition is called on it.
     */
    @Override
    public void dispatch(MediaItem item, FileEntry fileEntry) {
        MediaItem previousItem = selectedItem;
        if (previousItem == item) {
            return;
        }
        if (previousItem != null) {
            previousItem.setSelected(false);
        }
        delegate.putExtra(getMediaIndexKey(), item.getPosition());
        selectedItem = item;
        if (listener != null) {
            listener.dispatch(item, fileEntry);
        }
    }

    /**
     * 处理作品信息更新事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkItemInfoUpdateEvent(WorkItemInfoUpdateEvent event) {
        // Redraws the list on the main thread when work item data changes; failures are printed.
        try {
            mediaListView.notifyDataChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadPage(int page, int size) {
        // A folder with a directory path is listed whole on page 0, and later pages report no data
        // and no more. Folders without a path page through loader.loadBucket.
        currentPath = folderPaths.get(folderIndex);

        if (!videoMode) {
            // Photo mode saves the path on every page request, null included, so the last folder
            // shown is remembered.
            delegate.putExtra(getCurrentPathKey(), currentPath);
        }
        if (!TextUtils.isEmpty(currentPath)) {
            if (page > 0) {
                mediaListView.onDataLoaded(null, false);
                return;
            }
            createFileSource(currentPath)
                    .compose(Schedulers.ioToMain())
                    .subscribe(new SimpleObserver<ArrayList<FileEntry>>() {
                        @Override
                        public void onSuccess(ArrayList<FileEntry> fileEntries) {
                            super.onSuccess(fileEntries);
                            populateMediaGrid(fileEntries, 0, false, false);
                            delegate.onLoadingChanged(false);
                            // The listing replaces the folder's count. The new label goes to both
                            // the header and the matching popup row, and that row exists only once
                            // populateFolderPopup has run.
                            LocalMediaFolder folder = folders.get(folderIndex);
                            folder.setFolderTotalNum(fileEntries.size());
                            String label = buildFolderLabel(folder);
                            folderNameText.setText(label);
                            if(folderAdapter!=null){
                                folderNames.set(folderIndex, label);
                                folderAdapter.notifyDataSetChanged();
                            }
                        }
                    });
        } else {
            LocalMediaFolder folder = folders.get(folderIndex);
            // List pages start at 0 while the loader gets page + 1, so list page 0 asks the loader
            // for page 1 of the folder's bucket with the list page size.
            loader.loadBucket(folder.getBucketId(), page + 1, size, new MediaLoadCallback<FileEntry>() {
                @Override
                public void onLoaded(ArrayList<FileEntry> mediaList, boolean hasMore) {
                    super.onLoaded(mediaList, hasMore);
                    // hasMore from the loader decides whether the list may ask for another page
                    // and whether restoreScrollPosition may load more.
                    populateMediaGrid(mediaList, folder.getBucketId(), true, hasMore);
                    delegate.onLoadingChanged(false);
                }
            });

        }
    }
}
