/*
 * Holds the GIF playback settings (frame delay, frame step and direction), applies each change
 * from GifSpeedController to the player at once, and writes them into the export builder when
 * FrameExportPanel collects settings. The values survive recreation through the state bundle, and
 * the play toggle starts or ends a preview export over the trim panel's frame times.
 */
package app.video.tool;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import cn.com.garnolio.tailor.model.VideoInfo;

import app.base.ActivityDelegate;
import app.list.ViewComponent;
import app.media.ProcessorListener;
import app.media.VideoEditParam;
import app.preview.GifSpeedController;
import app.preview2.TrimPanel;
import app.preview2.VideoPreviewPresenter;
import app.util.ResultTask;
import app.video.VideoPlayer;

import app.panel.BasePanel;

import app.lifecycle.ActivityStateListener;

public class GifSpeedPanel extends BasePanel implements GifSpeedController.GifSpeedListener, ProcessorListener {
    private GifSpeedController gifController;
    private VideoInfo videoInfo;
    private int speedValue;
    private int fps;
    private boolean backward;
    private int baseFrameDelay=20;
    private VideoPlayer editor;
    // Set when the player resets the play toggle, so the resulting callback is skipped.
    private boolean ignoreCallback;

    public GifSpeedPanel(ActivityDelegate delegate, ViewGroup toolsRoot, VideoPlayer editor, VideoInfo videoInfo) {
        super(delegate);
        this.videoInfo = videoInfo;
        this.editor = editor;

        fps = 0;
        speedValue = 20;
        // Work type 108 starts from the source GIF's own frame delay; other types derive it from
        // the capture frame rate.
        if (delegate.getInt("ARG_WORK_TYPE") == 108) {
            speedValue = (int) videoInfo.getGifFrameDelay();
        } else {
            computeSpeedFromFrameRate();
        }
        initGifController(toolsRoot);
        editor.setReadyCallback(new ResultTask() {
            @Override
            public void execute() {
                ignoreCallback = true;
                gifController.setEnabled(false);
            }
        });
        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outstate) {
                outstate.putInt("ARG_gif_curSpeedValue", speedValue);
                outstate.putInt("ARG_gif_fps", fps);
                outstate.putBoolean("ARG_isGifBackward", backward);
                return false;
            }
        });
        if (delegate.getSavedState() != null) {
            // The default argument calls computeSpeedFromFrameRate eagerly, which overwrites
            // speedValue before the saved value replaces it.
            speedValue = delegate.getSavedState().getInt("ARG_gif_curSpeedValue", computeSpeedFromFrameRate());
            fps = delegate.getSavedState().getInt("ARG_gif_fps", 0);
            backward = delegate.getSavedState().getBoolean("ARG_isGifBackward", false);
            gifController.setCaptureFrameRate(videoInfo.getCaptureFrameRate()).setFps(fps).setFrameDelay(speedValue).setBackward(backward);
        }
        // The listener is attached last, so no callback from the setters above can reach this
        // panel.
        gifController.setListener(this);
    }

    // Frame delay in ms from the capture frame rate, rounded to the nearest 10 (at least 10).
    private int computeSpeedFromFrameRate() {

        // This also stores the result in speedValue. For 30 fps, 1000/30 truncates to 33, so
        // highBit is 3 and lowNum is 3, giving 30; 15 fps gives 66, which rounds up to 70; above
        // 100 fps the delay is under 10 and the floor of 10 applies.
        int speed = (int) (1000f / videoInfo.getCaptureFrameRate());
        int highBit = speed / 10;
        int lowNum = speed % 10;
        if (highBit <= 0) {
            speedValue = 10;
        } else {
            speedValue = highBit * 10 + (lowNum >= 5 ? 10 : 0);
        }

        return speedValue;
    }


    private void initGifController(ViewGroup toolsRoot) {
        gifController = ViewComponent.createAndAddView(GifSpeedController.class, toolsRoot, true, delegate);
        gifController.setCaptureFrameRate(videoInfo.getCaptureFrameRate()).setFps(fps).setFrameDelay(speedValue);
    }

    @Override
    public void onSpeedChanged(int speed) {
        speedValue = speed;
        // The player's list delay follows the controller immediately, so the preview matches the
        // chosen speed.
        editor.getPlayer().setListDelay(this.speedValue);
    }

    public void rebind(ViewGroup toolsRoot) {
        initGifController(toolsRoot);
        // The controller is created again in the new root, and all three kept values plus the
        // listener are applied to it.
        gifController.setFps(fps).setFrameDelay(speedValue).setBackward(backward).setListener(this);
    }

    @Override
    public void onBackwardChanged(boolean backward) {
        this.backward = backward;
        editor.getPlayer().setListReversed(this.backward);
    }

    @Override
    public void onConfigured(VideoEditParam.VideoEditParamBuilder builder) {
        // For this panel, the builder's cropX and cropY carry the frame delay and the frame step.
        builder
                .setReverse(backward)
                .setCropX(speedValue)
                .setCropY(fps);
    }

    @Override
    public void onFpsChanged(int fps) {
        this.fps = fps;
        // A step of 0 uses the base 20 ms delay; otherwise the delay grows with the step, so step
        // 3 gives 60 ms.
        if(fps==0){
            gifController.setFrameDelay(baseFrameDelay);
        }else {
            gifController.setFrameDelay(baseFrameDelay*fps);
        }
        editor.getPlayer().setStep(this.fps);
    }

    @Override
    public void onPlayToggled(boolean checked) {
        if(ignoreCallback){
            ignoreCallback=false;
            return;
        }
        if (checked) {
            TrimPanel timeSplit = (TrimPanel) delegate.getExtra("ARG_TIME_SPLIT");
            // ARG_TIME_SPLIT is the TrimPanel that ToolPanelHost stores for every work type except
            // 106, which covers types 102 and 108, the ones that create this panel.
            editor.startExport(timeSplit.getFrameTimesInRange(), fps, speedValue, backward);
            editor.play();
        } else {
            // Stopping ends the preview export before pausing, then refreshes the preview bar if
            // one was registered.
            editor.finishExport();
            editor.pause();
            VideoPreviewPresenter timeBar = (VideoPreviewPresenter) delegate.getExtra("ARG_PREVIEW_BAR");
            if(timeBar!=null){
                timeBar.refreshAdapter();
            }
        }
    }


}
