/*
 * Shows a video as a horizontal strip of frame thumbnails in a RecyclerView and keeps the frame
 * under the strip's centre line in sync with a preloader, a player, a time label and a time bar.
 * bindVideo builds the cache key, the one-second handler loop and the zoom settings, then
 * loadFrames buckets the video's frame files by time on a background scheduler and posts the
 * items, padded with half-width spacers, back to the view. Scrolling loads light previews,
 * throttled to one per 15 ms. When scrolling stops, the centred frame is fully loaded and the
 * player and time bar seek to it. The zoom buttons step a level between 1 and 7 and reload the
 * strip. bindVideo must run before loading, scrolling or setPreloader, because those use its
 * videoInfo, cacheKey, pendingTasks and frameUpdater.
 */
package app.preview2;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import app.panel.BasePanel;
import app.base.ActivityDelegate;
import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;
import adapter.ItemWithWidth;
import app.list.ViewComponent;
import app.mediacache.MediaFileUtils;
import app.picker.timeline.ThumbnailItem;
import app.util.AppContext;
import app.util.ResultTask;
import app.video.FrameFileCache;
import app.video.Preloader;
import app.video.VideoPlayer;
import app.video.tools.VideoPreviewBar;
import app.rx.Schedulers;
import app.rx.SimpleObserver;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives the preview bar's zoom button callbacks as its PreviewBarListener and otherwise drives
 * the RecyclerView through listeners and an item decoration.
 */
public class VideoPreviewPresenter extends BasePanel implements VideoPreviewBar.PreviewBarListener {
    private VideoPreviewBar controlView;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;
    private RecyclerView.OnScrollListener scrollListener;
    private Handler handler;
    /**
     * Kept between 1 and 7 by the zoom buttons, and each level maps to an interval and a grouping
     * in updateFrameInterval. The default 4 gives one item per second.
     */
    private int zoomLevel = 4; //缩放级别
    /**
     * True while frames reload or a programmatic scroll runs, so onScrolled does not load previews
     * for positions the user never chose.
     */
    private boolean loadingBlocked = false;
    /**
     * Once set, it stays true, and seekTo then adds one pixel per preceding thumbnail to its
     * scroll distance.
     */
    private boolean leadingAligned = false;
    /**
     * Running sum of every dx seen by onScrolled, used as the strip's current position. It is
     * reset after each reload.
     */
    private int scrollOffset = 0;
    private Preloader preloader; //进度监听
    private VideoInfo videoInfo;
    private VideoPlayer extractor;
    private Paint textPaint = new Paint();
    private int textHeight;
    private TimeFormatter timeFormatter;
    private List<File> frameFiles;
    private String cacheKey;
    private int frameWidth;
    private boolean frameTimesLoaded;
    /**
     * Microsecond values: the preloader's start position moves only when a seek lands more than
     * seekThreshold past the last one. The threshold falls from 5 s to 0.5 s once a preloader has
     * been applied.
     */
    private long lastSeekTime;
    private long seekThreshold = 5000000;
    /**
     * Tasks added from outside that each handler tick runs until they report finished.
     */
    private List<ResultTask> pendingTasks;
    private ResultTask frameUpdater;
    private boolean scrolling;
    private long lastScrollTime;
    private TimeBarPresenter timeBar;
    /**
     * In microseconds; divided by 1000 where milliseconds are needed for the label, player and
     * time bar.
     */
    private long currentFrameTime;
    private long frameIntervalUs = 1000 * 1000;
    /**
     * -1 means one item per time interval, and a positive value is the number of frame files per
     * item within an interval.
     */
    private int frameCount = -1;

    /**
     * The text height is the full ascent-to-descent span, rounded up, and onDrawOver uses it as
     * the baseline offset below each item's top. The RecyclerView is bound last, after the paint
     * and frame width it draws with are ready.
     */
    public VideoPreviewPresenter(ActivityDelegate activity, ViewGroup viewGroup) {
        super(activity);
        textPaint.setColor(resolveTextColor());
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(AppContext.dpToPx(10.0F));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        timeFormatter = new TimeFormatter();
        frameWidth = AppContext.getDimensionPixels(R.dimen.ta_video_preview_wh);
        bindRecyclerView(viewGroup);
    }

    /**
     * Takes the primary text colour of the Material Body2 text appearance in the activity's theme,
     * with white as the fallback, and recycles the TypedArray right away.
     */
    private int resolveTextColor() {
        int[] id = new int[]{android.R.attr.textColorPrimary};
        TypedArray array = delegate.getActivity().obtainStyledAttributes(android.R.style.TextAppearance_Material_Body2, id);
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /**
     * Maps zoomLevel to a bucket length and grouping. For example, level 5 gives 3 s buckets with
     * one item each, while level 2 gives 1 s buckets split into groups of 5 files.
     */
    private void updateFrameInterval() {
        long defaultIntervalUs = 1000 * 1000;
        int groupSize = 1;
        // Any level above 7 wraps around to 1 before the mapping.
        if (zoomLevel > 7) {
            zoomLevel = 1;
        }
        switch (zoomLevel) {
            case 7:
                frameIntervalUs = 10 * 1000 * 1000;
                frameCount = -1;
                break;
            case 6:
                frameIntervalUs = 5 * 1000 * 1000;
                frameCount = -1;
                break;
            case 5:
                frameIntervalUs = 3 * 1000 * 1000;
                frameCount = -1;
                break;
            case 4:
                frameIntervalUs = 1 * 1000 * 1000;
                frameCount = -1;
                break;
            // Level 3 falls through into level 1 with groupSize set to 10, so level 1 groups by
            // 1 and level 3 groups by 10.
            case 3:
                groupSize = 10;
            case 1:
                frameCount = groupSize;
                frameIntervalUs = defaultIntervalUs;
                break;
            case 2:
                frameIntervalUs = defaultIntervalUs;
                frameCount = 5;
                break;
        }
        // Each level gets its own pair of values for the preloader. Levels 5, 6 and 7 get larger
        // pairs, and every other level gets 5,000,000 and 10,000,000.
        if (preloader != null) {
            if (zoomLevel == 5) {
                preloader.updateProgress(5000000, 20000000);
            } else if (zoomLevel == 6) {
                preloader.updateProgress(10000000, 25000000);
            } else if (zoomLevel == 7) {
                preloader.updateProgress(15000000, 30000000);
            } else {
                preloader.updateProgress(5000000, 10000000);
            }
            seekThreshold = 500000;
        }
    }

    /**
     * Creates the preview bar, a new adapter and all listeners for the given view. rebindView
     * calls it again, so each new view gets its own listener set.
     */
    private void bindRecyclerView(View view) {
        controlView = ViewComponent.createForView(VideoPreviewBar.class, view, delegate);
        controlView.setListener(this);
        recyclerView = controlView.getRecyclerView();
        adapter = new BaseRecyclerAdapter<>(delegate);
        recyclerView.setAdapter(adapter);
        scrollListener = new RecyclerView.OnScrollListener() {
            // When scrolling stops, finds the thumbnail whose bounds contain the horizontal centre
            // and commits the frame under it. Any exception is printed and swallowed, so a failure
            // here leaves the previous selection in place.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    try {
                        scrolling = false;
                        int firstVisibleItemPosition = controlView.getFirstVisiblePosition();
                        int last = controlView.getLastVisiblePosition();
                        int centerX = recyclerView.getWidth() / 2;
                        for (int i = firstVisibleItemPosition; i <= last; i++) {
                            if (i < 0) {
                                continue;
                            }
                            // 确定定位视图
                            if (adapter.getItem(i) instanceof ThumbnailItem) {
                                ThumbnailItem vi = (ThumbnailItem) adapter.getItem(i);
                                if (vi.getRect().left <= centerX && vi.getRect().right >= centerX) {
                                    // Fraction across the item where the centre falls. For
                                    // example, with left 100, width 200 and centre 240, r =
                                    // 140/200 = 0.7, which picks the frame 70% of the way through
                                    // the item's files.
                                    float r = (float) (centerX - vi.getRect().left) / vi.getRect().width();
                                    File file = vi.getFrameAt(r);
                                    long startUs = MediaFileUtils.fileTimestamp(file);
                                    currentFrameTime = startUs;
                                    currentFile = file;
                                    // Uses the exact frame file if the cache already holds it
                                    // under this key, and otherwise the key frame file assigned to
                                    // the item. The true flag marks this as a settled load, unlike
                                    // onScrolled.
                                    if (FrameFileCache.getInstance().hasName(cacheKey, file.getName())) {
                                        preloader.loadFile(file, true);
                                    } else {
                                        preloader.loadFile(vi.getFile(), true);
                                    }
                                    preloader.setStartPosition(startUs);
                                    controlView.setTimeText(timeFormatter.formatTime(startUs / 1000, true));
                                    // The player and the time bar take milliseconds, while the
                                    // preloader takes the raw microsecond time.
                                    extractor.seekTo(startUs / 1000);
                                    getTimeBar().updatePosition(startUs / 1000);
                                }
                            }
                        }
                        if (handler != null) {
                            // Brings the next pending-task tick forward to 200 ms after the scroll
                            // settles. This is also one way the handler loop starts at all.
                            handler.sendEmptyMessageDelayed(1, 200);
                        }
                        // Sets the alignment flag the first time a settled scroll sits past the
                        // leading spacer while the summed offset disagrees with the RecyclerView's
                        // own measured offset.
                        if (!leadingAligned && firstVisibleItemPosition > 0 && scrollOffset != recyclerView.computeHorizontalScrollOffset()) {
                            leadingAligned = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // During a scroll, shows a light preview of the centred frame and updates the time
            // label, but does not seek the player. Runs at most once per 15 ms, and not while
            // loading is blocked or no preloader is set.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    if (preloader != null && !loadingBlocked && System.currentTimeMillis() - lastScrollTime >= 15) {
                        int firstVisibleItemPosition = controlView.getFirstVisiblePosition();
                        int last = controlView.getLastVisiblePosition();
                        int centerX = recyclerView.getWidth() / 2;
                        for (int i = firstVisibleItemPosition; i <= last; i++) {
                            if (i < 0) {
                                continue;
                            }
                            // 确定定位视图
                            if (adapter.getItem(i) instanceof ThumbnailItem) {
                                ThumbnailItem vi = (ThumbnailItem) adapter.getItem(i);
                                Rect rect = vi.getRect();
                                // Unlike the idle handler, this skips items whose bounds are not
                                // set yet.
                                if (rect != null && rect.left <= centerX && rect.right >= centerX) {
                                    float r = (float) (centerX - vi.getRect().left) / vi.getRect().width();
                                    File file = vi.getFrameAt(r);
                                    currentFrameTime = MediaFileUtils.fileTimestamp(file);
                                    currentFile = file;
                                    if (FrameFileCache.getInstance().hasName(cacheKey, file.getName())) {
                                        preloader.loadFile(file, false);
                                    } else {
                                        preloader.loadFile(vi.getFile(), false);
                                    }
                                    controlView.setTimeText(timeFormatter.formatTime(currentFrameTime / 1000, true));
                                }
                            }
                        }
                        lastScrollTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both updates happen on every scroll event, even when it is throttled or blocked,
                // so scrollOffset keeps tracking every pixel moved.
                scrolling = true;
                scrollOffset += dx;
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
            }

            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            // Draws each visible thumbnail's start time centred on its left edge, at textHeight
            // below the item's top. The end time is added on the last thumbnail's right edge. Each
            // child's tag must hold its adapter position as an Integer.
            @Override
            public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
                // 通过for循环遍历当前可见范围内的item
                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    final View child = parent.getChildAt(i);
                    int left = child.getLeft();
                    int right = child.getRight();
                    int bottom = child.getTop() + textHeight;
                    int position = (int) child.getTag();
                    if (adapter.getItem(position) instanceof ThumbnailItem) {
                        ThumbnailItem ti = (ThumbnailItem) adapter.getItem(position);
                        String txt = ti.getStartText();
                        int measureText = (int) textPaint.measureText(txt);
                        // Position 1 is the first thumbnail, after the leading spacer, and is
                        // always labelled 00:00. Halving the width here centres the text, just as
                        // halving it in the drawText call does for the other positions.
                        if (position == 1) {
                            txt = "00:00";
                            measureText = (int) textPaint.measureText(txt) / 2;
                            c.drawText(txt, left - measureText, bottom, textPaint);//绘制文本信息 字符相对屏幕左上角的X轴坐标，Y轴坐标
                        } else {
                            c.drawText(txt, left - measureText / 2, bottom, textPaint);//绘制文本信息 字符相对屏幕左上角的X轴坐标，Y轴坐标
                        }
                        // 如果是列表前一个,补充最后一个在这个位置偏移
                        if (position == adapter.getItemCount() - 2) {
                            txt = ti.getEndText();
                            measureText = (int) textPaint.measureText(txt) / 2;
                            c.drawText(txt, right - measureText, bottom, textPaint);//绘制文本信息 字符相对屏幕左上角的X轴坐标，Y轴坐标
                        }
                    }
                }
            }
        });

        // A finger landing on the strip pauses the player and re-runs the idle handling through
        // refreshAdapter.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    refreshFrames();
                }
                return super.onInterceptTouchEvent(rv, e);
            }
        });

    }

    /**
     * Builds the thumbnail items off the main thread and then installs them in three posted steps,
     * each of which waits for the previous layout. The time list and frameFiles are read index by
     * index, so frameFiles must have at least as many entries as there are frame times.
     */
    private void loadFrames() {
        Observable<List<BaseItem>> observable = Observable.create(new ObservableOnSubscribe<List<BaseItem>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<BaseItem>> emitter) {
                // 查找每帧文件
                long frameIntervalUs = VideoPreviewPresenter.this.frameIntervalUs;
                FrameFileCache.getInstance().scanDirectory(cacheKey);
                List<Long> keyFrameTimeList = videoInfo.getFrameTimeList();
                // Assigned to the shared field from the background thread.
                frameFiles = FrameFileCache.getInstance().getFrameFiles(videoInfo, cacheKey);
                int size = keyFrameTimeList.size();
                List<BaseItem> videoInfoList = new ArrayList<>();
                File file;
                long low = -1;
                long high = frameIntervalUs;
                List<File> files = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    long kft = keyFrameTimeList.get(i);
                    file = frameFiles.get(i);
                    // Buckets are half-open ranges (low, high] that advance by one interval each
                    // time a time falls outside. For example, at 1 s intervals, times 0, 0.4 s and
                    // 1.2 s give one item for the first two, and 1.2 s starts the (1 s, 2 s]
                    // bucket. If the very first time lies beyond the first interval, an item is
                    // built from the still-empty list.
                    if (kft > low && kft <= high) {
                        files.add(file);
                    } else {
                        if (frameCount < 0) {
                            addFrameItem(videoInfoList, files, null);
                        } else {
                            groupFrames(videoInfoList, files, frameCount);
                        }
                        low = high;
                        high += frameIntervalUs;
                        files = new LinkedList<>(); //重置
                        files.add(file);
                    }
                }
                // Flushes the last bucket, which the loop never closes itself.
                if (files.size() > 0) {
                    if (frameCount < 0) {
                        addFrameItem(videoInfoList, files, null);
                    } else {
                        groupFrames(videoInfoList, files, frameCount);
                    }
                }
                frameTimesLoaded = true;
                emitter.onNext(videoInfoList);
                emitter.onComplete();
            }
        });
        observable
                .subscribeOn(Schedulers.io())
                .subscribe(new SimpleObserver<List<BaseItem>>() {
                    @Override
                    public void onError(@NonNull Throwable e) {
                        super.onError(e);
                        // Clears the loading indicator so a failed scan does not leave it showing.
                        VideoPreviewPresenter.this.delegate.onLoadingChanged(false);
                    }

                    @Override
                    public void onNext(@NonNull List<BaseItem> items) {
                        long start = System.currentTimeMillis();
                        int size = items.size();
                        super.onNext(items);
                        // Adapter and scroll changes are posted to the RecyclerView so they run on
                        // its UI thread and not on the scheduler thread that delivered the list.
                        recyclerView.post(new ResultTask() {
                            @Override
                            public void execute() {
                                // Spacers of half the strip's width at both ends let the first and
                                // last thumbnail edges reach the centre line.
                                items.add(0, new ItemWithWidth(recyclerView.getWidth() / 2));
                                items.add(items.size(), new ItemWithWidth(recyclerView.getWidth() / 2));
                                adapter.replaceAll(items, true);
                                recyclerView.post(new ResultTask() {
                                    @Override
                                    public void execute() {
                                        long end = System.currentTimeMillis();
                                        // Blocks scroll-driven loading and thumbnail loading, then
                                        // scrolls back to offset zero so that scrollOffset
                                        // restarts from the real position of the new list.
                                        loadingBlocked = true;
                                        ThumbnailItem.loadEnabled = false;
                                        recyclerView.scrollBy(-recyclerView.computeHorizontalScrollOffset(), 0);
                                        scrollOffset = recyclerView.computeHorizontalScrollOffset();
                                        // Waits one more layout pass before restoring the previous
                                        // frame time with a forced refresh, and only then lets
                                        // onScrolled load again.
                                        recyclerView.post(new ResultTask() {
                                            @Override
                                            public void execute() {
                                                long end2 = System.currentTimeMillis();
                                                seekTo(currentFrameTime, true);
                                                loadingBlocked = false;
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Items are laid end to end: the new item starts at the current item count times frameWidth,
     * so the third item starts at 2 × frameWidth. Its display file is the key frame at or before
     * its end time, and only zoom level 1 skips the cache.
     */
    private void addFrameItem(List<BaseItem> videoInfoList, List<File> files, String frame) {
        ThumbnailItem item = new ThumbnailItem(files, cacheKey, frame);
        item.setBounds(videoInfoList.size() * frameWidth, frameWidth);
        item.setFile(findFrameFileForTime(item.getEndTime()));
        item.setSkipCache(zoomLevel == 1);
        videoInfoList.add(item);
    }

    private void refreshFrames() {
        if (extractor != null) {
            extractor.pause();
        }
        refreshAdapter();
    }

    /**
     * Finds the first key frame strictly after the time and steps back one, which gives the latest
     * key frame at or before it. For example, with keys 0, 2 s and 4 s, a time of 3 s picks 2 s
     * and a time past 4 s picks the last key. A time before every key keeps index 0. The key frame
     * list must not be empty.
     */
    private File findFrameFileForTime(long time) {
        List<Long> keyFrameTimeList = videoInfo.getKeyFrameTimeList();
        int size = keyFrameTimeList.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (time < keyFrameTimeList.get(i)) {
                index = i;
                break;
            }
        }
        if (index > 0) {
            index = index - 1;
        } else if (index < 0) {
            index = size - 1;
        }
        long kft = keyFrameTimeList.get(index);
        String frameFileName = kft + ".png";
        return FrameFileCache.getInstance().getFile(cacheKey, frameFileName);

    }

    /**
     * Splits a bucket into items of frameCount files, and any leftover files join the last full
     * group. Labels give the group's starting file offset within the bucket, and a bucket holding
     * a single group gets no label.
     */
    private void groupFrames(List<BaseItem> videoInfoList, List<File> files, int frameCount) {
        try {
            int size = files.size();
            if (size > frameCount) {
                // For example, 23 files in groups of 10 give the groups 0–9 (no label) and 10–19
                // ("10f"). The remainder of 3 then replaces the second group with files 10–22,
                // still labelled "10f".
                int remainder = size % frameCount;
                List<File> group = new ArrayList<>();
                int fullGroupsEnd = size - remainder;
                for (int ii = 0; ii < fullGroupsEnd; ii++) {
                    group.add(files.get(ii));
                    if (group.size() == frameCount) {
                        int num = ii + 1;
                        if ((num / frameCount) == 1) {
                            addFrameItem(videoInfoList, group, null);
                        } else {
                            addFrameItem(videoInfoList, group, (num - frameCount) + "f");
                        }
                        group = new ArrayList<>();
                    }
                }
                // Removing the last item and adding the merged one leaves the item count
                // unchanged, so the new item gets the same x bounds as the one it replaces.
                if (remainder != 0) {
                    // 将最后一个删除, 与剩余的帧合并为一组
                    videoInfoList.remove(videoInfoList.size() - 1);
                    group = new ArrayList<>();
                    // With 13 files in groups of 10, start is 0 and 13/10 is 1, so all 13 files
                    // become a single unlabelled item.
                    int start = fullGroupsEnd - frameCount;
                    for (int ii = start; ii < size; ii++) {
                        group.add(files.get(ii));
                    }
                    if ((size / frameCount) == 1) {
                        addFrameItem(videoInfoList, group, null);
                    } else {
                        addFrameItem(videoInfoList, group, start + "f");
                    }
                }
            } else {
                addFrameItem(videoInfoList, files, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File currentFile;
    public File getCurrentFile() {
        return currentFile;
    }

    public long getCurrentFrameTime() {
        return currentFrameTime;
    }
    /**
     * Read lazily from the delegate's extras and cached only once it is non-null. The idle scroll
     * handler calls it and needs a TimeBarPresenter to be present by then.
     */
    public TimeBarPresenter getTimeBar() {
        if (timeBar == null) {
            timeBar = (TimeBarPresenter) delegate.getExtra("ARG_TIME_BAR");
        }
        return timeBar;
    }

    // 绑定视频
    public void bindVideo(VideoInfo videoInfo) {
        // Replaces the cache key and the pending task list, so tasks queued for a previous video
        // are dropped.
        this.videoInfo = videoInfo;
        cacheKey = "videopre/"+ videoInfo.getFileSize() + videoInfo.getLastModified() +"/";
        pendingTasks = new LinkedList<>();
        // Runs when the preloader completes. While the user is scrolling, it first cancels the
        // queued tick so that the next refresh is pushed a full second later.
        frameUpdater = new ResultTask() {
            @Override
            public void execute() {
                if (handler != null) {
                    if (scrolling) {
                        handler.removeMessages(1);
                    }
                    handler.sendEmptyMessageDelayed(1, 1000);
                    return;
                }
            }
        };
        // 每秒执行一次待处理任务并刷新列表
        handler = new Handler(Looper.getMainLooper()) {
            // Each tick clears any other queued tick and schedules the next one in 1 s, so at most
            // one stays pending. The tasks then run on the RecyclerView's thread, and finished
            // ones are removed before the adapter redraws.
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // onDestroy nulls handler, which ends the self-rescheduling loop.
                if (handler == null) {
                    return;
                }
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 1000);
                recyclerView.post(new ResultTask() {
                    @Override
                    public void execute() {
                        Iterator<ResultTask> iterator = pendingTasks.iterator();
                        ResultTask pt;
                        while (iterator.hasNext()) {
                            pt = iterator.next();
                            if (!pt.isFinished()) {
                                pt.execute();
                            }
                            if (pt.isFinished()) {
                                iterator.remove();
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        // Videos reporting GL type 3 start at zoom level 2, which gives 1 s buckets in groups of
        // 5.
        if(videoInfo.getGlType() == 3) {
            zoomLevel = 2;
        }
        updateFrameInterval();
        loadFrames();
    }

    /**
     * Attaches the presenter to a new view and rebuilds its items at the current zoom level.
     */
    public void rebindView(View view) {
        bindRecyclerView(view);
        loadFrames();
    }

    // 设置帧加载回调
    public void setPreloader(Preloader preloader) {
        // Re-applies the current zoom level so the new preloader gets its values and the smaller
        // seek threshold. It passes frameUpdater, which exists only after bindVideo.
        this.preloader = preloader;
        updateFrameInterval();
        if (this.preloader != null) {
            this.preloader.setCompletion(frameUpdater);
        }
    }

    public void setFrameDataProvider(VideoPlayer extractor) {
        this.extractor = extractor;
    }

    /**
     * After the redraw, runs the idle scroll logic again on the next frame so the preloader,
     * player and time bar match the centred thumbnail.
     */
    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
        recyclerView.post(new ResultTask() {
            @Override
            public void execute() {
                scrollListener.onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
            }
        });
    }

    /**
     * A null handler makes both handleMessage and frameUpdater stop scheduling, which ends the
     * one-second loop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeMessages(1);
            handler = null;
        }
    }

    /**
     * Raises the level toward 7, which gives longer buckets. At 7 the next button is disabled, and
     * a press beyond 7 returns without reloading. loadingBlocked stays set until the posted
     * restore step in loadFrames clears it.
     */
    @Override
    public void onNextClicked(View btn) {
        zoomLevel += 1;
        if (zoomLevel > 7) {
            zoomLevel = 7;
            return;
        }
        if(zoomLevel == 7) {
            controlView.setNextEnabled(false);
        }
        controlView.setBeforeEnabled(true);
        updateFrameInterval();
        loadingBlocked = true;
        loadFrames();
    }

    public void addPendingTask(ResultTask task) {
        pendingTasks.add(task);
    }


    /**
     * Takes microseconds. Only forward jumps larger than seekThreshold move the preloader's start,
     * so backward seeks never do. The strip then scrolls to the first thumbnail ending at or after
     * the time, clamped to that thumbnail's start, and nothing scrolls if no thumbnail ends that
     * late.
     */
    public void seekTo(long startTime, boolean forceRefresh) {
        if (startTime - lastSeekTime > seekThreshold) {
            lastSeekTime = startTime;
            if (this.preloader != null) {
                this.preloader.setStartPosition(startTime);
            }
        }
        int size = adapter.getItemCount() - 1; // 0=ItemWithWidth 1=ThumbnailItem
        for (int i = 1; i < size; i++) {
            ThumbnailItem ti = (ThumbnailItem) adapter.getItem(i);
            if (startTime <= ti.getEndTime()) {
                if (startTime < ti.getStartTime()) {
                    startTime = ti.getStartTime();
                }
                int toX = ti.toX(startTime);
                // toX is an absolute x position, so the distance is taken relative to the current
                // offset. For example, with an offset of 300 and toX of 520, the strip scrolls 220
                // px to the right.
                int scroll = -scrollOffset + toX;
                if (leadingAligned) {
                    scroll += i - 1;
                }
                long start = System.currentTimeMillis();
                // Jumps of more than 500 px scroll without loading thumbnails along the way.
                // Loading is re-enabled right after the scroll.
                if (Math.abs(scroll) > 500) {
                    ThumbnailItem.loadEnabled = false;
                }
                recyclerView.scrollBy(scroll, 0);
                ThumbnailItem.loadEnabled = true;
                if (forceRefresh) {
                    recyclerView.post(new ResultTask() {
                        @Override
                        public void execute() {
                            refreshAdapter();
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Returns the cache key built in bindVideo, which is null before the first bind.
     */
    public String getCacheDir() {
        return cacheKey;
    }

    /**
     * Mirror of onNextClicked, stepping down toward level 1 and disabling the before button there.
     */
    @Override
    public void onBeforeClicked(View btn) {
        zoomLevel -= 1;
        if (zoomLevel < 1) {
            zoomLevel = 1;
            return;
        }
        if(zoomLevel == 1) {
            controlView.setBeforeEnabled(false);
        }
        controlView.setNextEnabled(true);
        updateFrameInterval();
        loadingBlocked = true;
        loadFrames();
    }
}
