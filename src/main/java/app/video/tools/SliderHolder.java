/*
 * Drives a single-value Material Slider with plus and minus buttons, a value text and min/max
 * labels. A change listener registered in setupViews copies each slider value into the value field
 * and the text. The buttons step that field, clamp it to the range from setRange, tell the
 * optional external change listener and then move the slider. setRange must come before the
 * buttons are used, since it sets the bounds and the starting value.
 */
package app.video.tools;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.list.ViewComponent;
import app.locale.LocaleManager;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

public class SliderHolder extends ViewComponent {

    private ViewGroup addButton;
    private TextView valueText;
    private ViewGroup minusButton;
    private TextView minLabel;
    private TextView maxLabel;
    private Slider slider;
    private TextView labelText;
    private ViewGroup stepRoot;
    /**
     * Last known slider value, returned by getCurrentValue. It starts at the lower bound in
     * setRange and then follows the slider and the buttons.
     */
    private float value;
    private float step;
    private float minValue, maxValue;
    private LabelFormatter formatter;
    private Slider.OnChangeListener changeListener;
    private ImageView iconMin, iconAdd;

    private LabelFormatter defaultFormatter() {
        if (formatter == null) {
            formatter = new LabelFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return "" + value;
                }
            };
        }
        return formatter;
    }

    /**
     * Passing the listener already stored is ignored. A different one is added to the slider
     * without removing the earlier one, and it also becomes the listener the buttons call
     * directly.
     */
    public SliderHolder setChangeListener(Slider.OnChangeListener listener) {
        if (listener == changeListener) {
            return this;
        }
        this.changeListener = listener;
        slider.addOnChangeListener(changeListener);
        return this;
    }


    public float getCurrentValue() {
        return value;
    }

    /**
     * Applies one enabled state to the slider, both buttons and both icons, so all five show the
     * same state.
     */
    public SliderHolder setControlsEnabled(boolean enabled) {
        slider.setEnabled(enabled);
        addButton.setEnabled(enabled);
        minusButton.setEnabled(enabled);
        iconAdd.setEnabled(enabled);
        iconMin.setEnabled(enabled);
        return this;
    }


    public SliderHolder setLabelRes(int labelRes) {
        LocaleManager.INSTANCE.setTextAlways(labelText, labelRes);
        return this;
    }

    public SliderHolder setLabelText(String text) {
        labelText.setText(text);
        return this;
    }

    public SliderHolder setFormatter(LabelFormatter formatter) {
        this.formatter = formatter;
        slider.setLabelFormatter(formatter);
        return this;
    }

    public SliderHolder setStep(float step) {
        this.step = step;
        return this;
    }

    public SliderHolder setStepRootVisible(boolean visible) {
        stepRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public SliderHolder setValue(float value) {
        slider.setValue(value);
        return this;
    }

    /**
     * Records the bounds and sets the slider step before its from and to. It then writes the range
     * labels and the value text with the current formatter, so a formatter set later does not
     * reach these labels until the next setRange. The step argument governs dragging only; button
     * steps come from setStep.
     */
    public SliderHolder setRange(float from, float to, float step) {
        this.value = from;
        minValue = from;
        maxValue = to;
        slider.setStepSize(step);
        slider.setValueFrom(from);
        slider.setValueTo(to);
        slider.setValue(value);
        String fromLabel = defaultFormatter().getFormattedValue(from);
        String toLabel = defaultFormatter().getFormattedValue(to);
        minLabel.setText(fromLabel);
        maxLabel.setText(toLabel);
        valueText.setText(fromLabel);
        return this;
    }

    @Override
    protected void setupViews() {
        slider.addOnChangeListener(new Slider.OnChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(Slider slider, float value2, boolean fromUser) {
                value = value2;
                String valueStr = defaultFormatter().getFormattedValue(value);
                valueText.setText(valueStr);
            }
        });
        addButton.setOnClickListener(new DebouncedClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onDebouncedClick(View v) {
                // Clamped at maxValue. For example, with range 0 to 1 and step 0.3, a value of 0.9
                // becomes 1.2 and then 1.0. The external listener receives the clamped value with
                // fromUser true before the slider itself is moved.
                value += step;
                if (value > maxValue) {
                    value = maxValue;
                }
                if (changeListener != null) {
                    changeListener.onValueChange(slider, value, true);
                }
                slider.setValue(value);
            }
        });
        minusButton.setOnClickListener(new DebouncedClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onDebouncedClick(View v) {
                // Floored at minValue the same way, before the listener is notified and the slider
                // is moved.
                value -= step;
                if (value < minValue) {
                    value = minValue;
                }
                if (changeListener != null) {
                    changeListener.onValueChange(slider, value, true);
                }
                slider.setValue(value);
            }
        });

    }

    @Override
    protected void findViews() {
        addButton = view.findViewById(R.id.btnAddFrom);
        valueText = view.findViewById(R.id.tvFromValue);
        minusButton = view.findViewById(R.id.btnMinFrom);
        minLabel = view.findViewById(R.id.tvStart);
        maxLabel = view.findViewById(R.id.tvEnd);
        slider = view.findViewById(R.id.slider);
        labelText = view.findViewById(R.id.tvLabel);
        stepRoot = view.findViewById(R.id.stepRoot);
        iconMin = view.findViewById(R.id.iconMin);
        iconAdd = view.findViewById(R.id.iconAdd);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_slide_holder;
    }
}
