/*
 * Lists the media of one folder or bucket, groups it into numbered chunks and starts their
 * compress-and-download jobs a few at a time. initView reads the intent extras and binds views,
 * then initData sets the chunk-size range, starts the background HandlerThread and loads the media
 * list through RxJava. When loading succeeds, a delayed split message makes the worker thread
 * build one FileItemPresenter per chunk, and those are posted back to the RecyclerView. The
 * confirm button and EventBus task events both send the "start next" message. activeDownloads and
 * nextDownloadIndex are shared between the main thread and the worker, and both sides guard them
 * with the same LabeledValue.class lock.
 */
package cn.com.garnolio.tailor.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.garnolio.base.widget.BaseRecyclerViewExpand;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.common.widget.TitleBarView;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.home.ftp.view.FtpServerInfoView;

import com.google.android.ads.nativetemplates.TemplateView;

import d5.SplitSettingView;

import app.util.AppContext;
import app.util.DateUtils;
import app.util.FileUtil;
import app.util.ResultTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import ue.MediaLoader;

import app.file.FileEntry;

import adapter.BaseRecyclerAdapter;

import ui.filelist.FileItemPresenter;

import app.data.model.LabeledValue;

import app.mediacache.MediaFileLoader;

import app.mediapicker.MediaPickerConfig;

import app.rx.Schedulers;
import app.rx.SimpleObserver;

import app.list.ViewComponent;

import le.LoaderContext;

import me.MediaType;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import se.MediaLoadCallback;

import app.base.BaseActivity;

import ads.AdManager;

import app.task.DownloadManager;

/**
 * 文件夹内部下载页面。
 *
 * @note 显示选中文件夹内所有文件列表，支持按指定数量分块打包下载，
 *       集成 FTP 服务和广告功能。
 */
public class DownloadFolderActivity extends BaseActivity implements SplitSettingView.OnSplitChangeListener {

    /**
     * Chooses the media type, the chunk-size range, the default chunk size and which directory
     * query runs; it is true when the extra is missing.
     */
    private boolean isVideo;
    /**
     * Read only when bucketId is -3, and then only its parent directory is used.
     */
    private String dirPath;
    /**
     * -2 and -3 select a directory listing instead of a media-store bucket; a missing extra gives
     * -100, which goes to the bucket query.
     */
    private long bucketId;
    /** 文件列表顶部工具栏容器 */
    private LinearLayout toolRoot;
    private TitleBarView titleBar;
    /** 文件列表 RecyclerView */
    private BaseRecyclerViewExpand recyclerView;
    /** 分块设置选择器 */
    private SplitSettingView splitSettingView;
    /** 已完成下载计数文本 */
    private TextView finishCountText;
    /** 确认下载按钮 */
    private Button confirmButton;
    /** FTP 服务信息展示视图 */
    private FtpServerInfoView ftpInfoView;
    /** 广告容器视图 */
    private ViewGroup adContainer;
    /** 每块压缩文件的文件数量 */
    private int splitSize;
    /** 分块顺序：1=从列表头部开始分块，其他=从列表尾部开始分块 */
    private int splitMode = 2;

    /**
     * Created once, on the first initData pass, and used by queryBucketMedia.
     */
    private MediaLoader mediaLoader;
    /** 当前列表适配器，复用于 RecyclerView 刷新 */
    private BaseRecyclerAdapter adapter;
    /** 本次会话标识（基于打开时间戳生成） */
    private String sessionTag;
    /** 用于异步执行压缩下载任务的后台 HandlerThread */
    private HandlerThread workerThread;
    /**
     * Bound to workerThread's looper, so the split, start, stop and delete messages all run off
     * the main thread, one at a time.
     */
    private Handler handler;
    /** 完成下载的压缩块数量 */
    private int finishedCount;
    /** 确认下载按钮是否可用 */
    private boolean selectable = true;
    /** 当前活跃的下载任务数量 */
    private int activeDownloads = 0;
    /** 下次待下载的列表索引 */
    private int nextDownloadIndex;
    /**
     * Set on the main thread when loading succeeds and read by splitIntoChunks on the worker
     * thread.
     */
    private ArrayList<FileEntry> mediaList;

    /**
     * The extra keys must match the ones initView reads back.
     */
    public static void launch(Activity activity, boolean isV, long bucketId, String dirPath) {
        Intent intent = new Intent(activity, DownloadFolderActivity.class);
        intent.putExtra("KEY_IS_VIDEO", isV);
        intent.putExtra("KEY_DIR_PATH", dirPath);
        intent.putExtra("KEY_BUCKETID", bucketId);
        activity.startActivity(intent);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Stops the downloads and the worker however the screen closes; back has sent it already.
        sendStopMessage();
    }

    @Override
    public void onBackPressed() {
        // 返回时先停止下载任务
        sendStopMessage();
        super.onBackPressed();
    }

    /**
     * Needs initView to have run first, because it uses the bound views and the isVideo flag. On
     * the first pass (adapter null) it creates the loader and session tag and starts loading. On a
     * later pass it restores the button state, the counter text and the existing chunk items
     * instead of reloading.
     */
    @Override
    public void initData() {
        titleBar.setTitle(R.string.ta_download_folder_in_web);
        initWorkerThread();
        // A splitSize of 0 means no size has been chosen yet: video starts at 1 per chunk within
        // 1–50 (step 1), images at 50 within 10–500 (step 5).
        if (isVideo) {
            if (splitSize == 0) {
                splitSize = 1;
            }
            splitSettingView.setRange(1, 50, 1, splitSize);
        } else {
            if (splitSize == 0) {
                splitSize = 50;
            }
            splitSettingView.setRange(10, 500, 5, splitSize);
        }
        splitSettingView.setMode(splitMode);

        splitSettingView.setOnSplitChangeListener(this);

        recyclerView.getRecyclerview().setLayoutManager(new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false));
        if (adapter == null) {
            adapter = recyclerView.getRecyclerAdapter();
            mediaLoader = createMediaLoader();
            // Every chunk presenter built later receives this same tag.
            sessionTag = DateUtils.formatTimestamp(System.currentTimeMillis());
            // The loading state stays on until onSuccess in loadMediaList turns it off.
            delegate.onLoadingChanged(true);
            AppContext.runOnMainThread(new ResultTask<Object>() {
                @Override
                public void execute() {
                    loadMediaList();
                }
            });
        } else {
            // Keeps the controls locked if downloading has already started, since selectable was
            // set to false then.
            confirmButton.setEnabled(selectable);
            splitSettingView.setEditable(selectable);
            updateFinishText();
            recyclerView.setItems(adapter.getItems(), true);
            adapter = recyclerView.getRecyclerAdapter();
        }
        // 加载底部广告模板
        AdManager.getInstance().bindView((TemplateView) adContainer.findViewById(R.id.adTemplate));
    }

    @Override
    protected void initView() {
        // The defaults are video mode and bucket -100 when the extras are missing.
        isVideo = getIntent().getBooleanExtra("KEY_IS_VIDEO", true);
        dirPath = getIntent().getStringExtra("KEY_DIR_PATH");
        bucketId = getIntent().getLongExtra("KEY_BUCKETID", -100L);
        titleBar = findViewById(R.id.cardAppbar);
        toolRoot = findViewById(R.id.toolRoot);
        recyclerView = findViewById(R.id.recyclerViewExpand);
        finishCountText = findViewById(R.id.tvFinishCount);
        confirmButton = findViewById(R.id.btnConfirm);
        ftpInfoView = findViewById(R.id.ftpServerInfo);
        adContainer = findViewById(R.id.adViewRoot);
        // The split selector is created in code and added into toolRoot rather than taken from the
        // layout.
        splitSettingView = ViewComponent.createAndAddView(SplitSettingView.class, toolRoot, true, delegate);

        confirmButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // When DownloadManager is not running, the click only opens the FTP info panel.
                // Otherwise it locks the size and mode controls for good and starts the first
                // download chain.
                if (!DownloadManager.getInstance().isRunning()) {
                    ftpInfoView.show2();
                } else {
                    confirmButton.setEnabled(false);
                    splitSettingView.setEditable(false);
                    selectable = false;
                    sendNextDownloadMessage();
                }
            }
        });
        // The title bar's extra icon opens the same FTP info panel.
        titleBar.setMoreClick(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                ftpInfoView.show2();
            }
        });
        titleBar.setMoreIconRes(R.drawable.ta_base_ic_phonelink);
    }

    @Override
    public int getLayoutId() {
        return R.layout.ta_act_download_folder;
    }

    /**
     * 接收压缩下载状态事件，判断切换下一个任务
     *
     * @param taskEvent 包含文件路径和下载状态的事件对象
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileDownloadWebEvent(final LabeledValue taskEvent) {
        // A matching event is found by comparing its name with each chunk's result path. The
        // counter refresh and the next-start request run even if no chunk matches. Example: with 5
        // active, a count-1 event drops activeDownloads to 4, so another start message is sent.
        try {
            synchronized (LabeledValue.class) {
                for (int i = 0, size = adapter.getItemCount(); i < size; i++) {
                    FileItemPresenter presenter = (FileItemPresenter) adapter.getItem(i);
                    if (TextUtils.equals(taskEvent.getName(), presenter.getResultPath())) {
                        // Count 1 counts as finished and frees a download slot. Count 3 marks the
                        // item downloading but leaves finishedCount and activeDownloads unchanged.
                        // Count 2, a failed download, only frees the slot.
                        if (taskEvent.getCount() == 1) {
                            presenter.markDownloaded();
                            adapter.notifyItemChanged(i);
                            finishedCount++;
                            activeDownloads--;
                        } else if (taskEvent.getCount() == 3) {
                            presenter.markDownloading();
                            adapter.notifyItemChanged(i);
                        } else if (taskEvent.getCount() == 2) {
                            activeDownloads--;
                        }
                        break;
                    }
                }
                updateFinishText();
                // The start message checks the index bound itself, so extra requests past the last
                // chunk start nothing.
                if (activeDownloads < 5) {
                    sendNextDownloadMessage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loader is configured with this type.
     */
    private int currentMediaType() {
        return isVideo ? MediaType.video() : MediaType.image();
    }

    /**
     * i is the chunk size; when i3 is 1, chunks are cut from the head of the list, otherwise from
     * the tail. Example: 23 files, i=10, head gives [0,10) #1, [10,20) #2 and the remainder
     * [20,23) #3; tail gives [13,23) #1, [3,13) #2 and [0,3) #3. With 7 files and i=10, i4 is 0
     * and one chunk [0,7) gets number -1.
     */
    private void splitIntoChunks(int i, int i3) {
        boolean z = i3 == 1;
        String str = sessionTag;
        List list2 = new ArrayList();
        int size = mediaList.size();
        if (size > 0) {
            int i4 = size / i;
            if (i4 == 0) {
                list2.add(new FileItemPresenter(mediaList, 0, size, str, -1, isVideo));
            } else {
                int i5 = 0;
                if (z) {
                    int i6 = 0;
                    while (i5 < i4) {
                        int i7 = i * i5;
                        i6 = i7 + i;
                        list2.add(new FileItemPresenter(mediaList, i7, i6, str, i5 + 1, isVideo));
                        i5++;
                    }
                    if (i6 < size) {
                        list2.add(new FileItemPresenter(mediaList, i6, size, str, i4 + 1, isVideo));
                    }
                } else {
                    int i8 = 0;
                    while (i5 < i4) {
                        int i9 = size - (i * i5);
                        i8 = i9 - i;
                        list2.add(new FileItemPresenter(mediaList, i8, i9, str, i5 + 1, isVideo));
                        i5++;
                    }
                    if (i8 > 0) {
                        list2.add(new FileItemPresenter(mediaList, 0, i8, str, i4 + 1, isVideo));
                    }
                }
            }
        }
        // Runs on the worker thread, so the view update is posted to the UI thread.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setItems(list2, true);
                // An empty folder leaves nothing to download, so the controls are locked.
                if (list2.size() <= 0) {
                    confirmButton.setEnabled(false);
                    splitSettingView.setEditable(false);
                    selectable = false;
                }
                updateFinishText();
            }
        });
    }

    /**
     * -2 lists the default directory (or the video edit files), -3 lists dirPath's parent, and any
     * other id queries the media-store bucket.
     */
    private void loadMediaList() {
        long id = bucketId;
        Observable loader;
        if (id == -2L) {
            loader = queryDirectory(null);

        } else if (id == -3L) {
            loader = queryDirectory(new File(dirPath).getParent());

        } else {
            loader = queryBucketMedia(id);

        }

        // The query runs on an I/O thread and its result arrives on the main thread.
        loader.compose(Schedulers.ioToMain()).subscribe(new SimpleObserver<ArrayList<FileEntry>>() {
            @Override
            public void onSuccess(final ArrayList<FileEntry> files) {
                super.onSuccess(files);
                mediaList = files;
                String[] paths = new String[mediaList.size()];
                List<Uri> uris = new ArrayList<>();
                for (int i = 0; i < mediaList.size(); i++) {
                    paths[i] = mediaList.get(i).getPath();
                    uris.add(Uri.parse(mediaList.get(i).getPath()));
                }
                delegate.onLoadingChanged(false);
                // The first chunk list is built with the current size and mode.
                sendSplitMessage(splitSize, splitMode);
            }
        });

    }

    /**
     * Wraps the loader's callback in an Observable that emits the whole list once and then
     * completes.
     */
    private Observable<ArrayList<FileEntry>> queryBucketMedia(long id) {
        final long bucketId = id;
        return Observable.create(
                new ObservableOnSubscribe<ArrayList<FileEntry>>() {
                    @Override
                    public void subscribe(ObservableEmitter<ArrayList<FileEntry>> emitter) {
                        mediaLoader.loadBucket(bucketId, 0, 50000000, new MediaLoadCallback<FileEntry>() {
                            @Override
                            public void onLoaded(ArrayList<FileEntry> photos, boolean isFull) {
                                super.onLoaded(photos, isFull);
                                emitter.onNext(photos);
                                emitter.onComplete();
                            }
                        });
                    }
                });
    }


    /**
     * Shows, for example, "(3/12)" after the base_finished text, where 12 is the number of chunks,
     * not files.
     */
    private void updateFinishText() {
        finishCountText.setText(AppContext.getString(cn.com.garnolio.tailor.R.string.base_finished) + "(" + finishedCount + "/" + adapter.getItemCount() + ")");
    }

    /**
     * Calling it again while a worker exists does nothing. After a stop message sets workerThread
     * to null, the next call creates a fresh thread and handler.
     */
    private void initWorkerThread() {
        if (workerThread != null) {
            return;
        }
        workerThread = new HandlerThread(System.currentTimeMillis() + "_download");
        workerThread.start();
        handler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                try {
                    // The codes are 2 = rebuild chunks, 3 = start the next chunk, 5 = end of
                    // chain, 7 = stop, and 8 = delete the files of the chunk at arg1.
                    switch (msg.what) {
                        case 2:
                            splitIntoChunks(msg.arg1, msg.arg2);
                            break;
                        case 3:
                            synchronized (LabeledValue.class){
                                // Each message starts one chunk and then chains itself until 5 are
                                // active or the list ends. Example: 8 chunks and 0 active, so one
                                // click starts chunks 0–4 and then sends 5; later events free
                                // slots for chunks 5–7.
                                if (nextDownloadIndex < adapter.getItemCount()) {
                                    ((FileItemPresenter) adapter.getItem(nextDownloadIndex)).startCompress();
                                }
                                nextDownloadIndex++;
                                activeDownloads++;
                                // 当前索引小于列表长度 且 活跃下载数 < 5 时，继续发送下一次下载
                                if (nextDownloadIndex < adapter.getItemCount() && activeDownloads < 5) {
                                    sendNextDownloadMessage();
                                } else {
                                    // No case handles 5, so this only ends the chain; the stop
                                    // message removes any pending 5.
                                    handler.sendEmptyMessage(5);
                                }
                            }
                            break;
                        case 7:
                            // Pending work is dropped before the results are cleared, so no chunk
                            // starts after the stop. quitSafely lets messages already due run,
                            // then ends the looper.
                            handler.removeMessages(2);
                            handler.removeMessages(3);
                            handler.removeMessages(5);
                            for (int i = 0, size = adapter.getItemCount(); i < size; i++) {
                                ((FileItemPresenter) adapter.getItem(i)).clearResult();
                            }
                            workerThread.quitSafely();
                            workerThread = null;
                            break;
                        case 8:
                            FileItemPresenter fileItemPresenter = (FileItemPresenter) adapter.getItem(msg.arg1);
                            fileItemPresenter.deleteFiles();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Removing the pending split and waiting 200 ms merges rapid setting changes. For example,
     * three size changes within 200 ms cause one rebuild, using the last values.
     */
    private void sendSplitMessage(int i, int i3) {
        Message m = Message.obtain();
        m.what = 2;
        m.arg1 = i;
        m.arg2 = i3;
        handler.removeMessages(2);
        handler.sendMessageDelayed(m, 200);
    }

    private void sendStopMessage() {
        handler.sendEmptyMessage(7);
    }

    private void sendNextDownloadMessage() {
        handler.sendEmptyMessage(3);
    }

    /** 创建媒体加载器 */
    private MediaLoader createMediaLoader() {
        // Files are requested sorted by modification date, newest first. For bucket queries,
        // head-mode chunks therefore begin with the newest files.
        MediaPickerConfig mediaPickerConfig = new MediaPickerConfig(LoaderContext.from(delegate.getActivity()), currentMediaType())
                .setUseVideoLoader(true).setSortOrder(MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC").setPreviewEnabled(true);
        return mediaPickerConfig.build();
    }

    /**
     * In video mode parentPath is ignored; for images an empty path falls back to the bmpedit/
     * directory under external storage.
     */
    private Observable<ArrayList<FileEntry>> queryDirectory(String parentPath) {
        if (isVideo) {
            return MediaFileLoader.listVideoEditFiles();
        }
        return MediaFileLoader.listMediaFiles(TextUtils.isEmpty(parentPath) ? FileUtil.getExternalDir("bmpedit/").getAbsolutePath() : parentPath);
    }

    /**
     * Each change rebuilds the whole chunk list through the debounced split message.
     */
    @Override
    public void onSplitSizeChanged(int num) {
        splitSize = num;
        sendSplitMessage(num, splitMode);
    }

    /**
     * The new mode replaces splitMode before the rebuild, so later size changes keep it.
     */
    @Override
    public void onSplitModeChanged(int mode) {
        splitMode = mode;
        sendSplitMessage(splitSize, mode);
    }
}
