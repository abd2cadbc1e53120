/*
 * Timeline strip item for a run of frame files. It keeps the time span covered by the first and
 * last frames and maps times to x positions inside its laid-out bounds. It loads a cached preview
 * image when the view is bound. setBounds must be called before toX gives useful positions. The
 * static loadEnabled flag suspends image binding for every instance at once.
 */
package app.picker.timeline;

import adapter.BaseItem;

import android.graphics.Rect;

import app.mediacache.MediaFileUtils;
import app.video.FrameFileCache;
import app.video.tools.VideoPreviewItem;

import cn.com.garnolio.base.widget.TimeFormatter;

import java.io.File;
import java.util.List;

public class ThumbnailItem extends BaseItem<VideoPreviewItem> {
    /**
     * Shared by all instances; while false, bind returns before touching the view.
     */
    public static volatile boolean loadEnabled = true;
    private String cacheKey;
    private List<File> files;
    private String label;
    private long startTime;
    private File preloadFile;
    private String previewKey;
    private boolean skipCache;
    private File cachedFile;
    private File file;
    private long endTime;
    private String endText;
    private int left;
    private int width;
    private String previewName;

    public ThumbnailItem(List<File> files, String key) {
        this(files, key, null);
    }

    public ThumbnailItem(List<File> files, String key, String label) {
        super(VideoPreviewItem.class);
        this.files = files;
        this.cacheKey = key;
        // files must be non-empty: the first and last entries give the start and end timestamps,
        // so a single file yields a zero-length span.
        this.startTime = MediaFileUtils.fileTimestamp(files.get(0));
        this.endTime = MediaFileUtils.fileTimestamp(files.get(files.size() - 1));
        // Primary preview cache name, derived from the first frame file.
        this.previewKey = files.get(0).getName() + "_pre";
        this.label = label;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getStartText() {
        if (label == null) {
            // A label passed to the constructor is used as is; otherwise the start time divided by
            // 1000 is formatted once and stored.
            label = new TimeFormatter().formatTime((startTime) / 1000, false);
        }
        return label;
    }

    public String getEndText() {
        if (endText == null) {
            endText = new TimeFormatter().formatTime((endTime) / 1000, true);
        }
        return endText;
    }

    public File getFile() {
        return this.file;
    }

    public Rect getRect() {
        return data != null ? data.getVisibleRect() : null;
    }

    public void setSkipCache(boolean skipCache) {
        this.skipCache = skipCache;
    }

    public File getFrameAt(float progress) {
        // Progress maps to a frame index by flooring; with 10 files, 0.35 gives index 3 and 1.0
        // gives 10, which is clamped to the last index 9.
        int index = (int) Math.floor(files.size() * progress);
        if (index >= files.size()) {
            index = files.size() - 1;
        }
        return files.get(index);
    }

    public void setFile(File file) {
        this.file = file;
        // Secondary preview cache name, used by bind when the primary one is absent.
        this.previewName = file.getName() + "_pre";
    }

    public void setBounds(int left, int width) {
        this.left = left;
        this.width = width;
    }

    public int toX(long time) {
        // A zero-length span cannot be divided, so every time maps to the horizontal centre of the
        // bounds.
        if (endTime == startTime) {
            return left + width / 2;
        }
        float room = (endTime - startTime) * 1f;
        // Linear mapping: start 0, end 10000, left 100, width 200 and time 2500 give progress 0.25
        // and x 150; times outside the span land outside the bounds.
        float progress = (time - startTime) / room;
        return (int) (left + progress * width);
    }

    @Override
    public boolean shouldAttach() {
        return false;
    }

    @Override
    public void bind(VideoPreviewItem x, int p, int count) {
        if (!loadEnabled) {
            return;
        }
        super.bind(x, p, count);
        // The primary preview wins; the secondary one is used only if skipCache is false, and with
        // neither the view is cleared.
        if (FrameFileCache.getInstance().hasName(this.cacheKey, this.previewKey)) {
            if (cachedFile == null) {
                // File lookups are cached in fields after the first hit, so later binds skip the
                // cache query.
                cachedFile = FrameFileCache.getInstance().getFile(this.cacheKey, this.previewKey);
            }
            x.loadImage(cachedFile);
        } else if (!this.skipCache && FrameFileCache.getInstance().hasName(this.cacheKey, previewName)) {
            if (preloadFile == null) {
                preloadFile = FrameFileCache.getInstance().getFile(this.cacheKey, previewName);
            }
            x.loadImage(preloadFile);
        } else {
            x.resetImage();
        }
    }


}
