/*
 * Drives a time bar view from player messages and forwards its user actions to the player and the
 * preview bar. The Handler.Callback from getMessageCallback updates the time, progress and play
 * state. Seek, play and mute taps go to the VideoPlayer given through setEditController. The
 * preview presenter is fetched lazily from the delegate's "ARG_PREVIEW_BAR" extra and kept in step
 * with each position.
 */
package app.preview2;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.video.VideoPlayer;
import app.video.tools.VideoTimeBar;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.model.VideoInfo;

import app.panel.BasePanel;

public class TimeBarPresenter extends BasePanel implements VideoTimeBar.TimeBarListener {
    private VideoTimeBar timeBarView;
    private VideoPreviewPresenter previewBar;
    private long lastPosition;
    /**
     * dragging is set on seek start and cleared only by message 108, while scrubbing is cleared on
     * seek stop. Progress updates from message 105 are skipped while either flag is set.
     */
    private boolean dragging;
    private VideoPlayer editController;
    private boolean scrubbing;
    private Handler.Callback messageCallback;
    private VideoInfo videoInfo;

    public TimeBarPresenter(ActivityDelegate original, View rootView, VideoInfo videoInfo) {
        super(original);

        this.videoInfo = videoInfo;
        bindTimeBar(rootView);
        initMessageCallback();
    }

    private void initMessageCallback() {
        messageCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 105: // progress update
                        // The message object must be a boxed Long; any other type makes this cast
                        // throw.
                        long position = (long) msg.obj;

                        // near the start, reset the last position
                        if (position < 50) {
                            lastPosition = 0;
                        }

                        VideoPreviewPresenter previewBar = findPreviewBar();
                        if (previewBar != null) {
                            // match timeline with preview
                            previewBar.seekTo(position * 1000, false);
                        }

                        // show the time
                        timeBarView.setTime(position);

                        // while not dragging, update the progress
                        if (!dragging && !scrubbing) {
                            timeBarView.setProgress(position);
                        }
                        break;

                    case 109:
                    case 110:
                        timeBarView.setPlaying(true);
                        break;

                    case 111:
                        timeBarView.setPlaying(false);
                        break;

                    case 108:
                        lastPosition = 0;
                        dragging = false;
                        break;
                }
                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        };
    }

    private void bindTimeBar(View rootView) {
        View timeBar = rootView.findViewById(R.id.timeBar);
        timeBarView = ViewComponent.createForView(VideoTimeBar.class, timeBar, delegate);
        timeBarView.setListener(this);

        // The total time and the progress maximum both equal the duration, so progress values are
        // positions on the same scale.
        timeBarView.setTotalTime(videoInfo.getDuration())
                .setProgressMax(videoInfo.getDuration());
    }

    @Override
    public void onVoiceClick() {
        // Without a player set by setEditController, taps do nothing.
        if (editController != null) {
            boolean isMute = editController.isMuted();
            // The icon is given the new mute state, which is the inverse of the one just read.
            timeBarView.setVoiceSelected(!isMute);
            editController.setMuted(!isMute);
        }
    }

    @Override
    public void onPlayClick() {
        if (editController != null) {
            if (editController.isPlaying()) {
                editController.pause();
                VideoPreviewPresenter previewBar = findPreviewBar();
                if (previewBar != null) {
                    previewBar.refreshAdapter();
                }
            } else {
                editController.play();
            }
        }
    }

    @Override
    public void onSeekStart(float progress) {
        dragging = true;
        scrubbing = true;
    }

    @Override
    public void onSeekStop(float progress) {
        // The float progress is truncated to a whole position. It is then sent to the player as
        // is, and to the preview times 1000 with true as the second argument, unlike the false
        // used for playback updates.
        long position = (long) progress;
        if (editController != null) {
            editController.seekTo(position);
        }

        VideoPreviewPresenter previewBar = findPreviewBar();
        if (previewBar != null) {
            previewBar.seekTo(position * 1000, true);
        }

        scrubbing = false;
    }

    private VideoPreviewPresenter findPreviewBar() {
        // The delegate extra is read until it is non-null, then cached. A failed cast is printed
        // and null is returned, so callers must check for null.
        try {
            if (previewBar == null && delegate != null) {
                Object extra = delegate.getExtra("ARG_PREVIEW_BAR");
                if (extra != null) {
                    previewBar = (VideoPreviewPresenter) extra;
                }
            }

            return previewBar;
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    public Handler.Callback getMessageCallback() {
        return messageCallback;
    }

    /**
     * Binds the time bar to a new layout.
     *
     * @param rootView the new layout
     */
    public void rebindTimeBar(View rootView) {
        bindTimeBar(rootView);
    }

    public void updatePosition(long position) {
        // Unlike message 105, this sets the progress even during a drag.
        timeBarView.setProgress( position);
        timeBarView.setTime(position);
    }

    public void setEditController(VideoPlayer editController) {
        this.editController = editController;
    }
}
