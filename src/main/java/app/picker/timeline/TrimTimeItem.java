/*
 * Editable trim segment in the cut list, holding a start and end time. It lets the user set either
 * end from the player's current position, toggle the segment's playing state, or remove it. The
 * start and end handlers keep start strictly before end by rejecting a position that would break
 * that order.
 */
package app.picker.timeline;

import adapter.BaseItem;

import cn.com.garnolio.tailor.R;

import app.preview2.CutPresenter;
import app.util.AppContext;
import app.video.tools.CutItemPanel;

public class TrimTimeItem extends BaseItem<CutItemPanel> implements CutItemPanel.ItemListener {
    private long startTime;
    private long endTime;
    private CutPresenter cutPresenter;
    private boolean playing;

    public TrimTimeItem(CutPresenter cutPresenter, long startTime, long endTime) {
        this(cutPresenter, startTime, endTime, false);
    }

    public TrimTimeItem(CutPresenter cutPresenter, long startTime, long endTime, boolean playing) {
        super(CutItemPanel.class);
        this.startTime = startTime;
        this.endTime = endTime;
        this.cutPresenter = cutPresenter;
        this.playing = playing;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public void onRemoveClicked() {
        // Removes by the item's own position in the adapter.
        adapter.removeAt(this.position);
    }

    @Override
    public void onEditClicked() {
        // Each tap flips the state; turning it off also highlights the card.
        playing = !playing;
        data.setEnabledState(playing);
        if (!playing) {
            data.highlightCard();
        }
    }

    @Override
    public void onEndClicked() {
        // The player position is divided by 1000 so it matches the unit of the stored times; a
        // position at or before the start is refused with a message.
        long currentTime = cutPresenter.getPlayer().getCurrentPosition() / 1000;
        if (currentTime <= startTime) {
            host.showMessage(AppContext.getString(R.string.ta_end_time_must_gt_start_time));
            return;
        }
        endTime = currentTime;
        data.setEndTime(currentTime);
    }

    @Override
    public void onStartClicked() {
        long currentTime = cutPresenter.getPlayer().getCurrentPosition() / 1000;
        // A position at or after the end is refused, so start stays strictly below end.
        if (currentTime >= endTime) {
            host.showMessage(AppContext.getString(R.string.ta_start_time_must_lt_end_time));
            return;
        }
        startTime = currentTime;
        data.setStartTime(currentTime);
    }

    @Override
    public void bind(CutItemPanel x, int p, int count) {
        super.bind(x, p, count);
        x.setStartTime(startTime).setEndTime(endTime).setEnabledState(playing).setListener(this);
    }
}
