/*
 * findViews binds the label, slider and radio buttons, setupViews attaches listeners to them, and
 * the chained setters then fill in range, mode and editability.
 */
package d5;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.garnolio.tailor.R;

import app.list.ViewComponent;
import app.util.AppContext;

import com.google.android.material.slider.Slider;

/**
 * How a folder is split into zips: files per zip (slider) and whether the zips are cut from the
 * head (1) or the tail (2) of the list.
 */
public class SplitSettingView extends ViewComponent {

    private TextView sizeView;
    private Slider sizeSlider;
    private RadioGroup modeGroup;
    private RadioButton headButton, tailButton;
    private OnSplitChangeListener listener;

    @Override
    protected void setupViews() {
        // fromUser tells a drag from setValue in setRange, so programmatic changes update the
        // label without reaching the listener.
        sizeSlider.addOnChangeListener((slider, value, fromUser) -> {
            showSize((int) value);
            if (fromUser && listener != null) {
                listener.onSplitSizeChanged((int) value);
            }
        });
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (listener != null) {
                // Any id other than rbHead maps to 2, including -1 when the group is cleared.
                listener.onSplitModeChanged(checkedId == R.id.rbHead ? 1 : 2);
            }
        });
    }

    @Override
    protected void findViews() {
        sizeView = view.findViewById(R.id.tvSplitSize);
        sizeSlider = view.findViewById(R.id.sliderSplit);
        modeGroup = view.findViewById(R.id.rgSplitMode);
        headButton = view.findViewById(R.id.rbHead);
        tailButton = view.findViewById(R.id.rbTail);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_split_setting;
    }

    private void showSize(int size) {
        // web_split_size needs one integer placeholder; size is the slider float cast to int, e.g.
        // 12.0 becomes 12.
        sizeView.setText(String.format(AppContext.getString(R.string.web_split_size), size));
    }

    public SplitSettingView setRange(int min, int max, int step, int value) {
        // value must lie in min..max on a step from min, e.g. min 1 step 5 allows 6 but not 7;
        // otherwise the Slider rejects it.
        sizeSlider.setValueFrom(min);
        sizeSlider.setValueTo(max);
        sizeSlider.setStepSize(step);
        sizeSlider.setValue(value);
        showSize(value);
        return this;
    }

    public SplitSettingView setMode(int mode) {
        // When the checked button changes, the group listener fires, so setMode also reports the
        // mode to a listener already set.
        modeGroup.check(mode == 1 ? R.id.rbHead : R.id.rbTail);
        return this;
    }

    public SplitSettingView setEditable(boolean editable) {
        // Only the slider and two buttons are toggled; the radio group itself stays enabled.
        sizeSlider.setEnabled(editable);
        headButton.setEnabled(editable);
        tailButton.setEnabled(editable);
        return this;
    }

    public SplitSettingView setOnSplitChangeListener(OnSplitChangeListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnSplitChangeListener {
        void onSplitSizeChanged(int size);

        void onSplitModeChanged(int mode);
    }
}
