package app.preview;

import android.annotation.SuppressLint;
import android.widget.CompoundButton;

import cn.com.garnolio.tailor.R;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import app.list.ViewComponent;

/**
 * GIF preview controls: frame delay in ms, frame step (0 = every frame), playing backward, and a
 * play toggle. Every change is reported to the listener, including values set from code once a
 * listener is attached.
 */
public class GifSpeedController extends ViewComponent {
    private static final int MIN_DELAY = 10;
    private static final int MAX_DELAY = 1000;

    private Slider delaySlider;
    private Slider stepSlider;
    private MaterialSwitch backwardSwitch;
    private MaterialSwitch playSwitch;
    private GifSpeedListener listener;
    // Set while setEnabled moves the play toggle, so that it reports exactly once itself.
    private boolean silentToggle;

    @Override
    protected void setupViews() {
        delaySlider.setValueFrom(MIN_DELAY);
        delaySlider.setValueTo(MAX_DELAY);
        delaySlider.setStepSize(MIN_DELAY);
        delaySlider.setValue(MIN_DELAY);
        stepSlider.setValueFrom(0);
        stepSlider.setValueTo(1);
        stepSlider.setStepSize(1);
        delaySlider.addOnChangeListener(new Slider.OnChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                if (listener != null) {
                    listener.onSpeedChanged((int) value);
                }
            }
        });
        stepSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                if (listener != null) {
                    listener.onFpsChanged((int) value);
                }
            }
        });
        backwardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onBackwardChanged(isChecked);
                }
            }
        });
        playSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null && !silentToggle) {
                    listener.onPlayToggled(isChecked);
                }
            }
        });
    }

    @Override
    protected void findViews() {
        delaySlider = view.findViewById(R.id.sliderDelay);
        stepSlider = view.findViewById(R.id.sliderStep);
        backwardSwitch = view.findViewById(R.id.swBackward);
        playSwitch = view.findViewById(R.id.swPlay);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_gif_speed;
    }

    /**
     * The frame step runs from 0 to the frame rate, so the largest step keeps one frame a second.
     */
    public GifSpeedController setCaptureFrameRate(int frameRate) {
        stepSlider.setValueTo(Math.max(1, frameRate));
        if (stepSlider.getValue() > stepSlider.getValueTo()) {
            stepSlider.setValue(stepSlider.getValueTo());
        }
        return this;
    }

    public GifSpeedController setFps(int fps) {
        stepSlider.setValue(Math.max(0, Math.min(fps, (int) stepSlider.getValueTo())));
        return this;
    }

    /**
     * The slider shows the delay in steps of 10 ms between 10 and 1000, e.g. 33 shows as 30.
     */
    public GifSpeedController setFrameDelay(int delayMs) {
        int snapped = Math.round(delayMs / (float) MIN_DELAY) * MIN_DELAY;
        delaySlider.setValue(Math.max(MIN_DELAY, Math.min(snapped, MAX_DELAY)));
        return this;
    }

    public GifSpeedController setBackward(boolean backward) {
        backwardSwitch.setChecked(backward);
        return this;
    }

    public GifSpeedController setListener(GifSpeedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sets the play toggle and reports onPlayToggled exactly once, even if the toggle already
     * showed that state.
     */
    public void setEnabled(boolean enabled) {
        silentToggle = true;
        playSwitch.setChecked(enabled);
        silentToggle = false;
        if (listener != null) {
            listener.onPlayToggled(enabled);
        }
    }

    public interface GifSpeedListener {
        void onSpeedChanged(int speed);

        void onBackwardChanged(boolean backward);

        void onFpsChanged(int fps);

        void onPlayToggled(boolean checked);
    }
}
