/*
 * Wraps an audio on/off switch and two text views in a ViewComponent. Callers read or set the
 * switch through isAudioEnabled and setAudioEnabled, and receive changes through one
 * AudioToggleListener. findViews must run before any of these, because they dereference
 * audioSwitch.
 */
package app.video.tools;

import android.widget.CompoundButton;
import android.widget.TextView;

import app.list.ViewComponent;
import cn.com.garnolio.tailor.R;

import com.google.android.material.materialswitch.MaterialSwitch;

public class AudioToolsBar extends ViewComponent {
    public interface AudioToggleListener {
        void onAudioToggled(boolean isChecked);
    }

    private TextView titleText, audioSaveText;
    private MaterialSwitch audioSwitch;
    private AudioToggleListener listener;

    @Override
    protected void setupViews() {

    }

    @Override
    protected void findViews() {
        titleText = view.findViewById(R.id.title);
        audioSaveText = view.findViewById(R.id.tvAudioSave);

        audioSwitch = view.findViewById(R.id.cbAudio);
        // The listener field is read at each change, so setListener can be called before or after
        // the views are found, and a null listener drops the event. CompoundButton reports changes
        // made by setChecked too, so setAudioEnabled also notifies the listener when it flips the
        // state.
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onAudioToggled(isChecked);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_audio;
    }

    public boolean isAudioEnabled() {
        return audioSwitch.isChecked();
    }

    public AudioToolsBar setAudioEnabled(boolean enabled) {
        audioSwitch.setChecked(enabled);
        return this;
    }

    public AudioToolsBar setListener(AudioToggleListener listener) {
        this.listener = listener;
        return this;
    }
}
