/*
 * Splits the video's timeline into segments shown in a horizontal list and hands them to the edit
 * builder as cut ranges. Mode 1 cuts into pieces of cutTime, mode 2 into cutNum equal pieces, and
 * mode 3 clears the list. Slider changes from the cut panel are debounced by 500 ms through a
 * main-thread Handler whose message code is the mode. A non-empty list ends with one ActionItem
 * after the TrimTimeItem entries. The mode, count, time and segment bounds are saved with the
 * instance state and restored on creation.
 */
package app.preview2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.media.ProcessorListener;
import app.media.VideoEditParam;
import app.picker.timeline.ActionItem;
import app.picker.timeline.TrimTimeItem;
import app.video.VideoPlayer;
import app.video.tools.VideoCutPanel;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.panel.BasePanel;

import app.lifecycle.ActivityStateListener;

import java.util.ArrayList;
import java.util.List;

public class CutPresenter extends BasePanel implements ProcessorListener, VideoCutPanel.CutListener {
    /**
     * Mode codes double as the Handler's message codes in applyCutMode; 3 is the default.
     */
    private int cutType = 3;
    private int cutNum = 2;
    private long cutTime = 3000L;
    private VideoCutPanel cutView;
    private VideoPlayer editController;
    private VideoPreviewPresenter cachedPreviewBar;
    private BaseRecyclerAdapter<BaseItem> segmentAdapter;
    private Handler handler;
    private VideoInfo videoInfo;

    public CutPresenter(ActivityDelegate original, ViewGroup parent, VideoPlayer editController, VideoInfo videoInfo) {
        super(original);

        this.editController = editController;
        this.videoInfo = videoInfo;
        this.segmentAdapter = new BaseRecyclerAdapter<>(original);
        // Messages carry the cut mode in what, so a delayed slider change runs applyCutMode on the
        // main thread.
        this.handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                applyCutMode(msg.what);
            }
        };

        bindCutView(parent);
        if (delegate.getSavedState() != null) {
            Bundle savedState = delegate.getSavedState();
            cutType = savedState.getInt("ARG_cutType", 3);
            cutNum = savedState.getInt("ARG_cutNum", 2);
            cutTime = savedState.getLong("ARG_cutTime", 3000L);
            cutView.checkMode(cutType);
            cutView.setNumValue(cutNum);
            // The restored time is capped at the video's duration before it is shown.
            cutView.setTimeValue(Math.min(cutTime, videoInfo.getDuration()));

            long[] segmentList = savedState.getLongArray("ARG_cutTime_list");
            if (segmentList != null && segmentList.length > 0) {
                List<BaseItem> list = new ArrayList<>();
                // Pairs are read back in the flattened order start, end, start, end written by the
                // save listener; a trailing odd value is ignored.
                for (int i = 0, len = segmentList.length / 2; i < len; i++) {
                    long start = segmentList[i * 2];
                    long end = segmentList[i * 2 + 1];
                    list.add(new TrimTimeItem(this, start, end));
                }
                list.add(new ActionItem(this));
                segmentAdapter.replaceAll(list, true);
                cutView.setAddVisible(false);
            }
        }
        cutView.setCutListener(this);
        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                outState.putInt("ARG_cutType", cutType);
                outState.putInt("ARG_cutNum", cutNum);
                outState.putLong("ARG_cutTime", cutTime);

                // The final item is the ActionItem, so one fewer than the item count is the number
                // of segments; an empty list gives -1 and nothing is saved.
                int count = segmentAdapter.getItemCount() - 1;
                if (count > 0) {
                    long[] dataArray = new long[count * 2];
                    for (int i = 0; i < count; i++) {
                        int index = i * 2;
                        TrimTimeItem item = (TrimTimeItem) segmentAdapter.getItem(i);
                        dataArray[index] = item.getStartTime();
                        dataArray[index + 1] = item.getEndTime();
                    }
                    outState.putLongArray("ARG_cutTime_list", dataArray);
                }

                return false;
            }
        });

    }

    private void cutByCount() {
        // This is integer division; for example, 10000 with cutNum 3 gives 3333, and buildSegments
        // absorbs the leftover.
        long diff = videoInfo.getDuration() / cutNum;
        buildSegments(diff);
    }

    private void buildSegments(long diff) {
        List<BaseItem> list =new ArrayList<>();
        long start = 0, end = diff;
        // Whole segments are added while they fit; for example, duration 10000 with diff 3000
        // gives 0-3000, 3000-6000 and 6000-9000, leaving start at 9000.
        while (end <= videoInfo.getDuration()){
            list.add(new TrimTimeItem(this, start, end));
            start = end;
            end = start + diff;
        }
        // a remainder shorter than 500 is merged into the last segment.
        if (start < videoInfo.getDuration()){
            // With 10000 and diff 3333, the leftover 9999-10000 is 1, so the last segment is
            // stretched to 10000; with diff 3000, the leftover 1000 becomes its own segment.
            if (( videoInfo.getDuration() - start ) < 500){
                if (list.size() > 0){
                    TrimTimeItem timeItem = (TrimTimeItem) list.get(list.size() - 1);
                    timeItem.setEndTime( videoInfo.getDuration());
                }
            }else {
                list.add(new TrimTimeItem(this, start, videoInfo.getDuration()));
            }
        }

        list.add(new ActionItem(this));
        segmentAdapter.replaceAll(list, true);
        cutView.setAddVisible(false);
    }

    private void bindCutView(ViewGroup parent) {
        cutView = ViewComponent.createAndAddView(VideoCutPanel.class, parent, true, delegate);
        cutView.setNumRange(2.0F, 10.0F)
                .setTimeRange(Math.min(3000.0F, videoInfo.getDuration() - 1), videoInfo.getDuration())
                .checkMode(cutType);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(delegate.getActivity(), LinearLayoutManager.HORIZONTAL, false);

        cutView.getRecyclerView().setAdapter(segmentAdapter);
        cutView.getRecyclerView().setLayoutManager(linearLayoutManager);

    }

    private void applyCutMode(int mode) {
        switch (mode) {
            case 1:
                cutByTime();
                break;
            case 3:
                // Clearing removes the ActionItem too; onAddClicked handles the empty list by
                // rebuilding it.
                segmentAdapter.clear();
                break;
            case 2:
                cutByCount();
                break;
        }
    }

    private void cutByTime() {
        buildSegments(cutTime);
    }

    public VideoPlayer getPlayer() {
        return editController;
    }

    public VideoPreviewPresenter getPreviewBar() {
        if (cachedPreviewBar == null) {
            cachedPreviewBar = (VideoPreviewPresenter) delegate.getExtra("ARG_PREVIEW_BAR");
        }
        return cachedPreviewBar;
    }

    /**
     * Binds the cut UI to a new parent layout.
     *
     * @param parent the parent layout
     */
    public void rebindCutView(ViewGroup parent) {
        bindCutView(parent);
        cutView.checkMode(cutType);
        cutView.setNumValue(cutNum);
        cutView.setTimeValue(Math.min(cutTime, videoInfo.getDuration()));

        // A non-empty list means segments already exist, so the add button is hidden on the new
        // view.
        if (segmentAdapter.getItemCount() > 0) {
            cutView.setAddVisible(false);
        }
        cutView.setCutListener(this);
    }

    @Override
    public void onTimeChanged(long cutTime) {
        this.cutTime = cutTime;
        // Dropping the pending message first means only the last change within 500 ms triggers a
        // rebuild.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void onConfigured(VideoEditParam.VideoEditParamBuilder builder) {
        int count = segmentAdapter.getItemCount();
        // Fewer than two items means there are no segments, so no cut ranges are set.
        if (count > 1){
            count = count - 1; // excluded the last item: add item
            List<Pair<Long, Long>> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                TrimTimeItem item = (TrimTimeItem) segmentAdapter.getItem(i);
                // Times are scaled by 1000 for the builder; for example, 3000 becomes 3000000.
                list.add(new Pair<>(item.getStartTime() * 1000, item.getEndTime() * 1000));
            }
            builder.setCutRanges(list);
        }
    }

    @Override
    public void onAddClicked() {
        // The new segment spans the whole video and is inserted at count - 1, which keeps the
        // ActionItem last.
        TrimTimeItem timeItem = new TrimTimeItem(this, 0, videoInfo.getDuration(), true);
        int count = segmentAdapter.getItemCount();
        if (count > 0) {
            segmentAdapter.addAt(timeItem, segmentAdapter.getItemCount() - 1);
        } else {
            List<BaseItem> list = new ArrayList<>();
            list.add(timeItem);
            list.add(new ActionItem(this));
            segmentAdapter.replaceAll(list, true);
            cutView.setAddVisible(false);
        }
    }

    @Override
    public void onNumChanged(int num) {
        this.cutNum = num;
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 500);
    }

    @Override
    public void onModeChanged(int mode) {
        this.cutType = mode;
        // A mode switch cancels any pending debounced rebuild and applies the new mode at once.
        handler.removeCallbacksAndMessages(null);
        applyCutMode(mode);
    }
}
