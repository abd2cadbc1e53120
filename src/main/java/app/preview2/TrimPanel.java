/*
 * Holds the trim start and end times and the thumbnail files shown at each end. The start and end
 * buttons take the preview bar's current frame time and reject a range that would be empty or
 * reversed. They then update the TimeSplitFragment and post a PreviewEvent. When a thumbnail is
 * not yet in FrameFileCache, a task queued on the preview bar loads it once it appears. The times
 * and thumbnail paths go to the saved-state bundle, and onConfigured passes the range to the
 * export builder.
 */
package app.preview2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.event.PreviewEvent;
import org.greenrobot.eventbus.EventBus;
import app.lifecycle.ActivityStateListener;
import app.list.ViewComponent;
import app.media.ProcessorListener;
import app.media.VideoEditParam;
import app.panel.BasePanel;
import app.util.FileUtil;
import app.util.ResultTask;
import app.video.FrameFileCache;
import app.video.VideoPlayer;
import app.video.tools.TimeSplitFragment;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrimPanel extends BasePanel implements ProcessorListener, TimeSplitFragment.TimeSplitListener {

    private TimeSplitFragment trimView;
    /**
     * Microseconds, since they are handed to setStartTimeUs and setEndTimeUs.
     */
    private long startTime, endTime;
    private boolean endTimeTouched;
    private VideoInfo videoInfo;
    private File startBitmap, endBitmap;
    private VideoPreviewPresenter previewBar;
    /**
     * Last state of the play switch, reapplied by refresh.
     */
    private boolean playing;
    private VideoPlayer host;
    /**
     * Pending thumbnail loads on the preview bar; each is marked finished when it is replaced or
     * when its image has loaded.
     */
    private ResultTask startTask;
    private ResultTask endTask;

    public TrimPanel(ActivityDelegate delegate, ViewGroup rootView, VideoPlayer host, VideoInfo videoInfo) {
        super(delegate);
        this.host = host;
        this.videoInfo = videoInfo;
        startTime = 0;
        endTime = videoInfo.getFrameEndTime();

        // Must be in the delegate extras before this panel is built, because its cache directory
        // is read just below.
        previewBar = (VideoPreviewPresenter) delegate.getExtra("ARG_PREVIEW_BAR");

        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                outState.putLong("startTime", startTime);
                outState.putLong("endTime", endTime);
                if (startBitmap != null) outState.putString("startBmgPath", startBitmap.getAbsolutePath());
                if (endBitmap != null) outState.putString("endBmpPath", endBitmap.getAbsolutePath());

                return false;
            }
        });
        if (startTime == 0) {
            //首帧位置不一定是0
            startBitmap = FileUtil.getAppFile(previewBar.getCacheDir(), videoInfo.getFrameStartTime() + ".png_pre");
        }
        // Thumbnail names are the frame time plus .png_pre, inside the preview bar's cache
        // directory.
        endBitmap = FileUtil.getAppFile(previewBar.getCacheDir(), endTime + ".png_pre");


        bindViews(rootView);
        // Restore runs after bindViews so the saved range and thumbnails replace the defaults it
        // shows.
        if (delegate.getSavedState() != null) {
            Bundle bundle = delegate.getSavedState();
            startTime = bundle.getLong("startTime", 0);
            endTime = bundle.getLong("endTime", videoInfo.getFrameEndTime());
            String startBmpPath = bundle.getString("startBmgPath");
            String endBmpPath = bundle.getString("endBmpPath");

            if (!TextUtils.isEmpty(startBmpPath)) startBitmap = new File(startBmpPath);
            if (!TextUtils.isEmpty(endBmpPath)) endBitmap = new File(endBmpPath);

            trimView.setStartTime(startTime)
                    .loadStartImage(startBitmap)
                    .setEndTime(endTime)
                    .loadEndImage(endBitmap);
        }
    }

    /**
     * Matches by file name only, within the preview bar's cache directory.
     */
    private boolean isBitmapCached(File bitmap) {
        return FrameFileCache.getInstance().hasName(previewBar.getCacheDir(), bitmap.getName());
    }

    /**
     * With invalidate true, any queued end-frame task is finished and replaced; with false, an
     * existing task is kept. Nothing is queued when the file is already cached, since the caller
     * has loaded it directly.
     */
    private void updateEndFrame(boolean invalidate) {
        if (endBitmap != null && !isBitmapCached(endBitmap)) {
            if (startTask != null && !invalidate) return;
            if (startTask != null) startTask.setFinished(true);
            startTask = new ResultTask() {
                @Override
                public void execute() {
                    if (endBitmap != null) {
                        if (isBitmapCached(endBitmap)) {
                            trimView.loadEndImage(endBitmap);
                            setFinished(true);
                        }
                    }
                }
            };
            previewBar.addPendingTask(startTask);
        }
    }


    /**
     * Same scheme for the start thumbnail, except that with invalidate false nothing is queued.
     */
    private void updateStartFrame(boolean invalidate) {
        if (startBitmap != null && !isBitmapCached(startBitmap)) {
            if (startBitmap != null && !invalidate) return;
            if (endTask != null) endTask.setFinished(true);
            endTask = new ResultTask() {
                @Override
                public void execute() {
                    if (startBitmap != null) {
                        if (isBitmapCached(startBitmap)) {
                            trimView.loadStartImage(startBitmap);
                            setFinished(true);
                        }
                    }
                }
            };
            previewBar.addPendingTask(endTask);
        }
    }


    /**
     * Returns the frame times inside the range, both ends included. The loop stops at the first
     * time past endTime, so it expects the list in ascending order: times 0, 40, 80 and 120 with a
     * range of 40 to 80 give 40 and 80.
     */
    public List<Long> getFrameTimesInRange() {
        List<Long> times = new ArrayList<>();
        int len = videoInfo.getFrameTimeList().size();
        for (int i = 0; i < len; i++) {
            long time = videoInfo.getFrameTimeList().get(i);
            if (time >= startTime) {
                if (time <= endTime) {
                    if (time >= startTime && time <= endTime) {
                        times.add(time);
                    }
                } else {
                    break;
                }
            }
        }

        return times;
    }

    /**
     * Recreates the fragment in rootView, shows the full video range with the current thumbnails,
     * then queues loads for any thumbnail not cached yet.
     */
    private void bindViews(ViewGroup rootView) {
        trimView = ViewComponent.createAndAddView(TimeSplitFragment.class, rootView, true, delegate);
        //这里方便也先处理初始化的逻辑
        trimView.setStartTime(0)
                .setEndTime(videoInfo.getFrameEndTime())
                .loadStartImage(startBitmap)
                .loadEndImage(endBitmap)
                .setListener(this);

        // Defaults are shown first; the constructor then applies any saved state.
        updateStartFrame(true);
        updateEndFrame(true);

    }

    /**
     * bindViews shows the defaults, so the in-memory values are set again afterwards, along with
     * the play switch.
     */
    public void refresh(ViewGroup rootView) {
        bindViews(rootView);

        trimView.setStartTime(startTime)
                .loadStartImage(startBitmap)
                .setEndTime(endTime)
                .loadEndImage(endBitmap)
                .setSwitchChecked(playing);

    }

    @Override
    public void onConfigured(VideoEditParam.VideoEditParamBuilder builder) {
        // ToolPanel registers this panel first, so a later modifier could still replace the range.
        builder.setStartTimeUs(startTime).setEndTimeUs(endTime);
    }

    @Override
    public void onSwitchChanged(boolean checked) {
        // Kept so refresh can restore the switch after the views are rebuilt.
        playing = checked;
        EventBus.getDefault().post(new PreviewEvent(checked));
    }

    @Override
    public void onStartClick() {
        long rangeStart =  previewBar.getCurrentFrameTime() ;
        // Equal times are rejected as well, so the range never becomes empty.
        if (rangeStart >= endTime) {
            delegate.showMessageRes(R.string.ta_start_time_must_lt_end_time);
            return;
        }

        // Only a changed time replaces a queued thumbnail load.
        boolean willTask = rangeStart != startTime;
        startTime = rangeStart;
        if (previewBar.getCurrentFile() != null) {
            // The thumbnail is the current preview file's path with _pre appended.
            startBitmap = new File(previewBar.getCurrentFile().getPath() + "_pre");
        }

        trimView.setStartTime(startTime).loadStartImage(startBitmap);

        updateStartFrame(willTask);

        //view to preview bar
        EventBus.getDefault().post(new PreviewEvent(startTime / 1000, 1));
    }

    @Override
    public void onEndClick() {
        // Both flags are recorded before the range check, so a rejected click still counts as
        // touched.
        endTimeTouched = true;
        delegate.putExtra("VIDEO_CONFIRM_END_TIME", true);
        long rangeEnd =  previewBar.getCurrentFrameTime() ;
        if (rangeEnd <= startTime) {
            delegate.showMessageRes(R.string.ta_end_time_must_gt_start_time);
            return;
        }

        if (previewBar.getCurrentFile() != null) {
            endBitmap = new File(previewBar.getCurrentFile().getPath() + "_pre");
        }

        boolean willTask = rangeEnd != endTime;
        endTime = rangeEnd;

        trimView.setEndTime(rangeEnd).loadEndImage(endBitmap);

        updateEndFrame(willTask);

        //view to preview bar
        EventBus.getDefault().post(new PreviewEvent(endTime / 1000, 2));
    }
}
