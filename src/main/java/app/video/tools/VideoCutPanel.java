/*
 * Chooses how a video is split: by a fixed time per piece, into an equal number of pieces, or into
 * custom segments listed in a RecyclerView with an add card. A radio group selects the mode,
 * enables only that mode's control and reports the mode to the optional CutListener as 1, 2 or 3.
 * The number slider, the time slider and the add card report their own changes. findViews binds
 * the views and creates the time formatter before setupViews wires the listeners, and callers fill
 * the list through getRecyclerView.
 */
package app.video.tools;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.list.ViewComponent;
import app.util.AppContext;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

public class VideoCutPanel extends ViewComponent {

    /**
     * onModeChanged receives the mode code from countFromCheckedId rather than a radio id;
     * onTimeChanged receives the slider value truncated to a long.
     */
    public interface CutListener {
        void onModeChanged(int count);

        void onNumChanged(int num);

        void onTimeChanged(long time);

        void onAddClicked();
    }

    private MaterialCardView addCard;
    private RecyclerView recyclerView;
    private TextView titleView;
    private RadioButton cutTimeRadio;
    private RadioButton numRadio;
    private Slider numSlider;
    private RadioButton customRadio;
    private TimeFormatter timeFormatter;
    private RadioGroup modeGroup;
    private SliderHolder timeSliderHolder;
    @Nullable private CutListener cutListener;

    /**
     * Maps the checked radio id to the mode code; any other id, including -1 from a cleared group,
     * falls back to 3.
     */
    private int countFromCheckedId(@IdRes int checkedId) {
        switch (checkedId) {
            case R.id.rbCutTime:
                return 1;
            case R.id.rbNum:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Inverse of countFromCheckedId; any count other than 1 or 2 selects the custom radio, so 0
     * and 4 both mean custom.
     */
    private int checkedIdForCount(int count) {
        switch (count) {
            case 1:
                return R.id.rbCutTime;
            case 2:
                return R.id.rbNum;
            default:
                return R.id.rbCustom;
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Only changes visibility; the mode handler overrides it on the next mode change.
     */
    public VideoCutPanel setAddVisible(boolean visible) {
        addCard.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public VideoCutPanel setCutListener(CutListener cutListener) {
        this.cutListener = cutListener;
        return this;
    }

    public VideoCutPanel setNumValue(int numValue) {
        numSlider.setValue(numValue);
        return this;
    }

    /**
     * The value is reset to start after the bounds are set so that it lies inside the new range,
     * and the step is fixed at 1 so counts stay whole.
     */
    public VideoCutPanel setNumRange(float start, float end) {
        numSlider.setValueFrom(start);
        numSlider.setValueTo(end);
        numSlider.setStepSize(1.0f);
        numSlider.setValue(start);
        return this;
    }

    public VideoCutPanel setTimeRange(float start, float end) {
        timeSliderHolder.setRange(start, end, 1.0f);
        return this;
    }

    public VideoCutPanel setTimeValue(long time) {
        timeSliderHolder.setValue(time);
        return this;
    }

    public VideoCutPanel checkMode(int mode) {
        modeGroup.check(checkedIdForCount(mode));
        return this;
    }

    @Override
    protected void setupViews() {
        timeSliderHolder.setFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return timeFormatter.formatFloatTime(value, true);
            }
        });
        timeSliderHolder.setStep(1.0f);

        numSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                // Truncates the count to an int and shows it inside the equal-split radio label
                // through the ta_split_equally format string before reporting it.
                int v = (int) value;
                numRadio.setText(String.format(AppContext.getString(R.string.ta_split_equally), v));
                if (cutListener != null) {
                    cutListener.onNumChanged(v);
                }
            }
        });

        timeSliderHolder.setLabelRes(R.string.ta_split_time_each);
        timeSliderHolder.setChangeListener(new Slider.OnChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                if (cutListener != null) {
                    cutListener.onTimeChanged((long) value);
                }
            }
        });

        // Tapping the time slider area selects the cut-time mode, which the mode handler then
        // enables.
        timeSliderHolder.getView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                modeGroup.check(R.id.rbCutTime);
            }
        });

        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Only the control for the checked mode is enabled: the number slider for equal
                // split, the time slider for cut time, and the add card for custom, which is also
                // hidden in the other modes.
                numSlider.setEnabled(checkedId == R.id.rbNum);
                addCard.setEnabled(checkedId == R.id.rbCustom);
                timeSliderHolder.setControlsEnabled(checkedId == R.id.rbCutTime);
                addCard.setVisibility(checkedId == R.id.rbCustom ? View.VISIBLE : View.GONE);
                if (cutListener != null) {
                    cutListener.onModeChanged(countFromCheckedId(checkedId));
                }
            }
        });

        addCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (cutListener != null) {
                    cutListener.onAddClicked();
                }
            }
        });
    }

    @Override
    protected void findViews() {
        // Created here rather than in setupViews, so it exists before the time label formatter set
        // in setupViews can run.
        timeFormatter = new TimeFormatter();
        titleView = view.findViewById(R.id.title);
        cutTimeRadio = view.findViewById(R.id.rbCutTime);
        numRadio = view.findViewById(R.id.rbNum);
        numSlider = view.findViewById(R.id.slideNum);
        customRadio = view.findViewById(R.id.rbCustom);
        recyclerView = view.findViewById(R.id.recyclerview);
        modeGroup = view.findViewById(R.id.rbFrameRoot);
        addCard = view.findViewById(R.id.cardAdd);
        timeSliderHolder = createForView(SliderHolder.class, view.findViewById(R.id.slideHolderTime), context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tool_cut;
    }
}
