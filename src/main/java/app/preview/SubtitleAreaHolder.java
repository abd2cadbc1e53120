/*
 * Controls for subtitle capture settings: a range slider for the subtitle band, a slider for
 * seconds between sampled frames, and a toggle group for bottom or right alignment. findViews
 * builds the two nested slider holders, sets their ranges and defaults, and attaches change
 * listeners that forward to SubtitleAreaListener. setupViews uses alignGroup, which findViews
 * assigns. The chainable setters move the controls from outside, and those moves reach the
 * listener the same way user changes do.
 */
package app.preview;

import android.annotation.SuppressLint;
import android.widget.TextView;

import cn.com.garnolio.tailor.R;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;

import app.list.ViewComponent;
import app.util.AppContext;
import app.video.tools.RangeSliderHolder;
import app.video.tools.SliderHolder;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class SubtitleAreaHolder extends ViewComponent {
    private TextView title;
    private SliderHolder frameHolder;
    private RangeSliderHolder subtitleHolder;
    private SubtitleAreaListener listener;
    private LabelFormatter valueFormatter;
    private MaterialButtonToggleGroup alignGroup;

    /**
     * The formatter forces at least one decimal, so 1 reads "1.0" and 2.5 reads "2.5".
     */
    private void updateLabel(float seconds) {
        frameHolder.setLabelText(String.format(AppContext.getString(R.string.ta_pic_get_frame_second_format),
                "" + valueFormatter.getFormattedValue(seconds)));
    }

    @Override
    protected void setupViews() {
        alignGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Only the bottom button's events are forwarded: checking it gives true and
                // unchecking it gives false. The right button's own events are ignored, so right
                // alignment is reported only through the bottom button being unchecked.
                if(listener != null && checkedId == R.id.btnBottom) {
                    listener.onAlignChanged(isChecked);
                }
            }
        });
    }

    @Override
    protected void findViews() {
        title = view.findViewById(R.id.title);
        frameHolder = ViewComponent.createForView(SliderHolder.class,
                view.findViewById(R.id.numFrameHolder), getContext());
        subtitleHolder = ViewComponent.createForView(RangeSliderHolder.class,
                view.findViewById(R.id.subtitleHolder), getContext());
        alignGroup = view.findViewById(R.id.alignGroup);
        valueFormatter = new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMinimumFractionDigits(1);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                return numberFormat.format(value);
            }
        };
        frameHolder.setFormatter(valueFormatter);

        // Range values are stored in tenths of a percent
        subtitleHolder.setFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // 800 becomes "80.0%" and 10 becomes "1.0%".
                return valueFormatter.getFormattedValue(value / 10) + "%";
            }
        });

        // The range 10 to 1000 covers 1% to 100%, and the default band 800 to 900 is 80% to 90%.
        subtitleHolder.setRange(10, 1000, 1)
                .setValues(800, 900)
                .setStep(1)
                .setLabelRes(R.string.ta_video_subtitles_area);

        // Frame seconds run from 1 to 60 in half-second steps.
        frameHolder.setRange(1, 60, 0.5f)
                .setValue(1)
                .setStepRootVisible(false);
        // Needed because the frame change listener is attached further down, so the setValue(1)
        // above did not set the label.
        updateLabel(1);
        subtitleHolder.addChangeListener(new RangeSlider.OnChangeListener() {

            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                if(listener != null) {
                    // Casts truncate, but with a step of 1 the values are whole. Either thumb
                    // moving reports both ends.
                    int min = (int) (slider.getValues().get(0) + 0);
                    int max = (int) (slider.getValues().get(1) + 0);
                    listener.onSubtitleAreaChanged(min, max);
                }
            }
        });

        frameHolder.setChangeListener(new Slider.OnChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                // Runs for programmatic setFrameValue calls too, so the label and the listener
                // always follow the slider.
                updateLabel(value);
                if(listener != null) {
                    listener.onFrameSecondsChanged(value);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_img_subtitle;
    }

    public SubtitleAreaHolder setAlignBottom(boolean alignBottom) {
        // check fires the toggle listener when the bottom button's state changes, so the listener
        // hears about this call as well.
        alignGroup.check(alignBottom ? R.id.btnBottom : R.id.btnRight);
        return this;
    }

    public interface SubtitleAreaListener {
        void onSubtitleAreaChanged(int min, int max);
        void onAlignChanged(boolean alignBottom);
        void onFrameSecondsChanged(float seconds);
    }

    public SubtitleAreaHolder setFrameValue(float secondValue) {
        frameHolder.setValue(secondValue);
        return this;
    }

    public SubtitleAreaHolder setSubtitleArea(int min, int max) {
        // Takes the same tenths-of-a-percent units as the slider, such as 800 and 900.
        subtitleHolder.setValues(min, max);
        return this;
    }

    public SubtitleAreaHolder setListener(SubtitleAreaHolder.SubtitleAreaListener listener) {
        this.listener = listener;
        return this;
    }
}
