/*
 * Drives a two-thumb Material RangeSlider with plus and minus buttons for each end, two value
 * texts and two end labels. The slider is the source of truth: a change listener copies both thumb
 * values into fromValue and toValue and refreshes the texts. The buttons move those fields by
 * step, clamp them and push them back with setValues. setRange must run before the buttons or
 * resetRange do anything useful, since it fills minValue and maxValue.
 */
package app.video.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.list.ViewComponent;
import app.locale.LocaleManager;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.RangeSlider;

import android.annotation.SuppressLint;

public class RangeSliderHolder extends ViewComponent {

    private ViewGroup addFromButton;
    private TextView fromValueText;
    private ViewGroup minusFromButton;
    private ViewGroup addToButton;
    private TextView toValueText;
    private ViewGroup minusToButton;
    private TextView startLabel;
    private TextView endLabel;
    private RangeSlider slider;
    private TextView labelText;
    private ViewGroup labelRoot;

    /**
     * Mirror of the slider's lower thumb, kept current by the listener in setupViews and used as
     * the starting point of each button press; toValue does the same for the upper thumb.
     */
    private float fromValue;
    private float toValue;
    /**
     * Button increment only. It is separate from the slider's own step size and starts at 0, so
     * the buttons change nothing until setStep is called.
     */
    private float step;
    private float minValue, maxValue;

    private LabelFormatter formatter;

    /**
     * Lazily creates a fallback formatter that prints the raw float, so 2.5f becomes "2.5". It
     * stores that formatter in the formatter field, so later calls and setFormatter share one
     * field.
     */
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

    public RangeSliderHolder addChangeListener(RangeSlider.OnChangeListener listener) {
        slider.addOnChangeListener(listener);
        return this;
    }

    /**
     * Moves both thumbs back to the bounds recorded by the last setRange; before any setRange both
     * bounds are 0.
     */
    public RangeSliderHolder resetRange() {
        setValues(minValue, maxValue);
        return this;
    }

    public RangeSliderHolder setLabelRes(int labelRes) {
        LocaleManager.INSTANCE.setTextAlways(labelText, labelRes);
        return this;
    }

    /**
     * Call this before setRange if the end labels should use it. setRange formats those labels
     * once and does not redo them.
     */
    public RangeSliderHolder setFormatter(LabelFormatter formatter) {
        this.formatter = formatter;
        slider.setLabelFormatter(formatter);
        return this;
    }

    public RangeSliderHolder setStep(float step) {
        this.step = step;
        return this;
    }

    /**
     * Sets the slider's step size before its bounds, then places the thumbs at both ends and
     * writes the end labels with the current formatter. The step argument only affects dragging;
     * the button increment comes from setStep.
     */
    public RangeSliderHolder setRange(float from, float to, float step) {
        this.fromValue = from;
        this.toValue = to;
        this.minValue = from;
        this.maxValue = to;
        slider.setStepSize(step);
        slider.setValueFrom(from);
        slider.setValueTo(to);
        slider.setValues(from, to);
        String fromLabel = defaultFormatter().getFormattedValue(from);
        String toLabel = defaultFormatter().getFormattedValue(to);
        startLabel.setText(fromLabel);
        endLabel.setText(toLabel);
        setValues(fromValue, toValue);
        return this;
    }

    public RangeSliderHolder setValues(float from, float to) {
        slider.setValues(from, to);
        return this;
    }

    @Override
    protected void setupViews() {
        // Reads both thumbs on every change, so the fields and value texts follow drags, button
        // presses and setValues alike. Index 0 is the lower thumb and index 1 the upper.
        slider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                fromValue = slider.getValues().get(0);
                toValue = slider.getValues().get(1);
                String fromLabel = defaultFormatter().getFormattedValue(fromValue);
                String toLabel = defaultFormatter().getFormattedValue(toValue);
                fromValueText.setText(fromLabel);
                toValueText.setText(toLabel);
            }
        });
        addFromButton.setOnClickListener(new DebouncedClickListener() {
                                             @Override
                                             public void onDebouncedClick(View v) {
                                                 // The lower value may rise only as far as the upper
                                                 // one, so the thumbs can meet but not cross. For
                                                 // example, with from 4.5, to 5 and step 1, a press
                                                 // lands on 5.
                                                 fromValue += step;
                                                 if (fromValue > toValue) {
                                                     fromValue = toValue;
                                                 }
                                                 slider.setValues(fromValue, toValue);
                                             }
                                         }
        );
        addToButton.setOnClickListener(new DebouncedClickListener() {
                                           @Override
                                           public void onDebouncedClick(View v) {
                                               // The upper value is capped at maxValue. For
                                               // example, with range 0 to 10 and step 3, a press at
                                               // 9 gives 12, which is clamped to 10.
                                               toValue += step;
                                               if (toValue > maxValue) {
                                                   toValue = maxValue;
                                               }
                                               slider.setValues(fromValue, toValue);
                                           }
                                       }

        );
        minusFromButton.setOnClickListener(new DebouncedClickListener() {
                                               @Override
                                               public void onDebouncedClick(View v) {
                                                   // The lower value is floored at the minValue
                                                   // recorded by setRange.
                                                   fromValue -= step;
                                                   if (fromValue < minValue) {
                                                       fromValue = minValue;
                                                   }
                                                   slider.setValues(fromValue, toValue);
                                               }
                                           }

        );
        minusToButton.setOnClickListener(new DebouncedClickListener() {
                                             @Override
                                             public void onDebouncedClick(View v) {
                                                 // The upper value may fall only as far as the lower
                                                 // one, the same rule as the add-from button in
                                                 // reverse.
                                                 toValue -= step;
                                                 if (toValue < fromValue) {
                                                     toValue = fromValue;
                                                 }
                                                 slider.setValues(fromValue, toValue);
                                             }
                                         }

        );
    }

    @Override
    protected void findViews() {
        addFromButton = view.findViewById(R.id.btnAddFrom);
        fromValueText = view.findViewById(R.id.tvFromValue);
        minusFromButton = view.findViewById(R.id.btnMinFrom);
        addToButton = view.findViewById(R.id.btnAddTo);
        toValueText = view.findViewById(R.id.tvToValue);
        minusToButton = view.findViewById(R.id.btnMinTo);
        startLabel = view.findViewById(R.id.tvStart);
        endLabel = view.findViewById(R.id.tvEnd);
        slider = view.findViewById(R.id.slider);
        labelText = view.findViewById(R.id.tvLabel);
        labelRoot = view.findViewById(R.id.labelRoot);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_rangeslide_holder;
    }
}
