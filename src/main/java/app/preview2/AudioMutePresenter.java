/*
 * Adds an audio toggle bar to a container, forwards each toggle to the player's mute setting and
 * keeps the latest toggle value in audioMuted. That value is written to the saved instance state
 * under "isAudioClose" and read back on creation. When the edit parameters are assembled,
 * onConfigured passes the bar's current enabled state to the builder as pass-through.
 */
package app.preview2;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.media.ProcessorListener;
import app.media.VideoEditParam;
import app.video.VideoPlayer;
import app.video.tools.AudioToolsBar;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.panel.BasePanel;

import app.lifecycle.ActivityStateListener;

public class AudioMutePresenter extends BasePanel implements AudioToolsBar.AudioToggleListener, ProcessorListener {
    private AudioToolsBar audioMuteView;
    private VideoPlayer editController;
    private boolean audioMuted;

    public AudioMutePresenter(ActivityDelegate original, ViewGroup parent, VideoPlayer editController, VideoInfo videoInfo) {
        super(original);

        // The view is built before the saved flag is read, because setAudioEnabled needs
        // audioMuteView to exist.
        bindAudioMute(parent);
        // Read once; a rebind keeps the flag set since.
        if (delegate.getSavedState() != null) {
            audioMuted = delegate.getSavedState().getBoolean("isAudioClose", false);
            audioMuteView.setAudioEnabled(audioMuted);
        }
        this.editController = editController;
        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                outState.putBoolean("isAudioClose", audioMuted);
                return false;
            }
        });
    }

    private void bindAudioMute(ViewGroup parent) {
        audioMuteView = ViewComponent.createAndAddView(AudioToolsBar.class, parent, true, delegate);
        audioMuteView.setListener(this);
    }
    /**
     * Binds the audio mute UI to a new container.
     *
     * @param parent the container
     */
    public void rebindAudioMute(ViewGroup parent) {
        // A fresh bar is created in the new parent and given the remembered flag, so the toggle
        // carries over to the new layout.
        bindAudioMute(parent);
        audioMuteView.setAudioEnabled(audioMuted);
    }

    @Override
    public void onConfigured(VideoEditParam.VideoEditParamBuilder builder) {
        builder.setPassThrough(audioMuteView.isAudioEnabled());
    }

    @Override
    public void onAudioToggled(boolean isEnable) {
        // The null check lets the flag update even when no player is set.
        if (editController != null){
            editController.setMuted(isEnable);
        }
        this.audioMuted = isEnable;
    }
}
