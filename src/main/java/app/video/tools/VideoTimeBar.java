/*
 * Builds the playback bar: a play button, a voice button, a progress Slider, and current and total
 * time texts. setupViews creates the shared TimeFormatter and wires clicks and slider touches to
 * one optional TimeBarListener. For that reason setTime, setTotalTime and the slider label all
 * need setupViews to have run first. Progress values are longs in whatever unit the caller uses
 * for setProgressMax, and the label formatter passes them to formatTime as timeMs.
 */
package app.video.tools;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.list.ViewComponent;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

public class VideoTimeBar extends ViewComponent {

    public interface TimeBarListener {
        void onVoiceClick();

        void onSeekStart(float process);

        void onSeekStop(float process);

        void onPlayClick();
    }

    private ImageView playButton, voiceButton;
    private Slider progressSlider;
    private TextView timeText, totalTimeText;
    private TimeFormatter timeFormatter;
    private TimeBarListener listener;

    /**
     * The range starts at 0 with a step of 1, so the slider takes only whole values up to max.
     */
    public VideoTimeBar setProgressMax(long max) {
        progressSlider.setValueFrom(0);
        progressSlider.setValueTo(max);
        progressSlider.setStepSize(1);
        return this;
    }

    public VideoTimeBar setTotalTime(long timeMs) {
        totalTimeText.setText(timeFormatter.formatTime(timeMs, false));
        return this;
    }

    public VideoTimeBar setVoiceSelected(boolean isSelected) {
        voiceButton.setSelected(isSelected);
        return this;
    }

    @Override
    protected void setupViews() {
        timeFormatter = new TimeFormatter();
        // Play clicks go straight to the listener, while voice clicks pass through the debounced
        // listener.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlayClick();
                }
            }
        });
        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onVoiceClick();
                }
            }
        });
        // Touch start and stop forward to seekStart and seekStop. These report the slider value
        // at that moment to the listener.
        progressSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onStartTrackingTouch(Slider o) {
                seekStart((Slider) o);
            }

            @SuppressLint("RestrictedApi")
            @Override
            public void onStopTrackingTouch(Slider o) {
                seekStop((Slider) o);
            }

            @SuppressLint("RestrictedApi")
            public void seekStart(Slider slider) {
                if (listener != null) {
                    listener.onSeekStart(slider.getValue());
                }
            }

            @SuppressLint("RestrictedApi")
            public void seekStop(Slider slider) {
                if (listener != null) {
                    listener.onSeekStop(slider.getValue());
                }
            }
        });
        // The float value is truncated to a long before formatting, so 1500.9 becomes 1500. The
        // label passes true to formatTime, where the two time texts pass false.
        progressSlider.setLabelFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                long timeMs = (long) value;
                return timeFormatter.formatTime(timeMs, true);
            }
        });
    }

    @Override
    protected void findViews() {
        timeText = view.findViewById(R.id.tvTime);
        totalTimeText = view.findViewById(R.id.tvTotalTime);
        playButton = view.findViewById(R.id.imgPlay);
        progressSlider = view.findViewById(R.id.sliderProgress);
        voiceButton = view.findViewById(R.id.imgVoice);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_time_bar;
    }

    /**
     * Uses the same formatter and false flag as setTotalTime, so both texts are formatted alike.
     */
    public VideoTimeBar setTime(long timeMs) {
        timeText.setText(timeFormatter.formatTime(timeMs, false));
        return this;
    }

    /**
     * Unlike the other setters, this one returns nothing, so it cannot be chained.
     */
    public void setListener(TimeBarListener listener) {
        this.listener = listener;
    }

    public VideoTimeBar setPlaying(boolean isPlaying) {
        playButton.setSelected(isPlaying);
        return this;
    }

    /**
     * Values above the slider's upper bound are cut to that bound, so progress 7000 with max 6000
     * sets 6000. Values below 0 are passed through unchanged.
     */
    public VideoTimeBar setProgress(long progress) {
        long value = progress > progressSlider.getValueTo() ? (long) progressSlider.getValueTo() : progress;
        progressSlider.setValue(value);
        return this;
    }
}
