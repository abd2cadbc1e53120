/*
 * A component that offers two frame-extraction modes in a radio group: all frames, reported as
 * mode 1, and one frame every N seconds, reported as mode 2. A slider picks N and is enabled only
 * in mode 2. Mode changes and slider changes are both forwarded to FrameExtractListener, and the
 * two radio labels are rebuilt from the frame rate, the frame count and the slider value.
 * findViews wires all the listeners, and the chainable setters drive the views from outside.
 */
package app.preview;

import android.annotation.SuppressLint;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.garnolio.tailor.R;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import app.list.ViewComponent;
import app.util.AppContext;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class FrameExtractHolder extends ViewComponent {
    private TextView title;
    private RadioGroup modeGroup;
    private RadioButton numSecButton;
    private RadioButton allFrameButton;
    private int frameRate;
    /**
     * Starts at 1, so the all-frames label shows the full frame rate until setFrameCount is
     * called.
     */
    private int frameCount = 1;
    private Slider slider;
    private FrameExtractHolder.FrameExtractListener listener;
    private LabelFormatter valueFormatter;

    /**
     * Only mode 2 maps to the seconds button; every other value, including 1, falls back to the
     * all-frames button.
     */
    private int toButtonId(int mode) {
        int buttonId = R.id.rbAllFrame;
        switch(mode) {
            case 2:
                buttonId = R.id.rbNumFrameSec;
                break;
        }
        return buttonId;
    }

    /**
     * The inverse mapping: any id other than the seconds button gives 1, so a cleared group with
     * checkedId -1 also reports mode 1.
     */
    private int toModeValue(int buttonId) {
        int modeValue = 1;
        switch(buttonId) {
            case R.id.rbNumFrameSec:
                modeValue = 2;
                break;
        }
        return modeValue;
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void findViews() {
        title = view.findViewById(R.id.title);
        modeGroup = view.findViewById(R.id.rbFrameRoot);
        slider = view.findViewById(R.id.slideNumSec);
        numSecButton = view.findViewById(R.id.rbNumFrameSec);
        allFrameButton = view.findViewById(R.id.rbAllFrame);
        valueFormatter = new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return "" + (int)value;
            }
        };
        // Slider thumb labels keep at most one decimal, rounding half up: 2.5 shows "2.5" and 3.0
        // shows "3". Separators follow the default locale.
        slider.setLabelFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(1);
                numberFormat.setRoundingMode(RoundingMode.HALF_UP);
                return numberFormat.format(value);
            }
        });

        // Fired by user taps and by selectMode. RadioGroup.check with the already checked id
        // returns without calling this listener.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                slider.setEnabled(checkedId == R.id.rbNumFrameSec);
                if(listener != null) {
                    listener.onModeChanged(toModeValue(checkedId));
                }
            }
        });

        // fromUser is ignored, so the programmatic setValue calls in setMaxSeconds and setSeconds
        // also relabel the button and notify the listener.
        slider.addOnChangeListener(new Slider.OnChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                updateSeconds(value);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_to_img;
    }

    /**
     * Uses the float's own string form, so 1.5 gives "1.5" but 2 gives "2.0", unlike the slider's
     * thumb label.
     */
    private void updateSeconds(float seconds) {
        numSecButton.setText(String.format(AppContext.getString(R.string.ta_pic_get_frame_second_format),
                "" + seconds));
        if(listener != null) {
            listener.onSecondsChanged(seconds);
        }
    }

    public FrameExtractHolder selectMode(int mode) {
        modeGroup.check(toButtonId(mode));
        return this;
    }

    public interface FrameExtractListener {
        void onSecondsChanged(float seconds);
        void onModeChanged(int mode);
    }

    public FrameExtractHolder setListener(FrameExtractHolder.FrameExtractListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Takes the video's frame rate; the all-frames button shows how many frames a second gives.
     */
    public FrameExtractHolder setFrameMode(int mode) {
        frameRate = mode;
        updateFrameCountLabel();
        return this;
    }

    /**
     * Every count-th frame is kept, e.g. 30 fps with a count of 2 shows 15 frames a second.
     */
    private void updateFrameCountLabel() {
        // Integer division truncates, so 25 fps with a count of 2 shows 12. Math.max turns a count
        // of 0 or below into 1, so the full rate shows instead of a division by zero.
        allFrameButton.setText(String.format(AppContext.getString(R.string.ta_all_frame_format),
                frameRate / Math.max(1, frameCount)));
    }

    /**
     * The range is 1 to maxSeconds in 0.5 steps, and the Material Slider rejects a range the step
     * does not divide, so maxSeconds should be something like 10 or 10.5. Resetting to 1 fires the
     * change listener, which sets the label to "1.0".
     */
    public FrameExtractHolder setMaxSeconds(float maxSeconds) {
        slider.setValueFrom(1);
        slider.setValueTo(maxSeconds);
        slider.setStepSize(0.5f);
        slider.setValue(1);
        return this;
    }

    /**
     * The value must lie within the range set by setMaxSeconds and on a 0.5 step.
     */
    public FrameExtractHolder setSeconds(float seconds) {
        slider.setValue(seconds);
        return this;
    }

    public FrameExtractHolder setFrameCount(int count) {
        frameCount = count;
        updateFrameCountLabel();
        return this;
    }
}
