/*
 * Holds the frame-extraction settings chosen on a FrameExtractHolder slider and hands them to the
 * export parameter builder. The constructor builds the slider and registers a save-state hook. It
 * then reapplies any saved values to the slider, so the fields and the view agree after the
 * activity is recreated. Slider callbacks keep the seconds value and the mode current, and
 * onConfigured reads them when the edit parameters are put together. rebind repeats the slider
 * setup for a new container and pushes the current fields back into it.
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
import app.preview.FrameExtractHolder;
import app.video.VideoPlayer;

import app.panel.BasePanel;
import app.lifecycle.ActivityStateListener;

public class SlidePanel extends BasePanel implements FrameExtractHolder.FrameExtractListener, ProcessorListener {

    private FrameExtractHolder slider;
    private int slideValue = 1;
    private float slideSecValue = 1.0f;
    private int frameType;
    private VideoInfo videoInfo;
    private VideoPlayer player;

    public SlidePanel(ActivityDelegate delegate, ViewGroup viewGroup, VideoPlayer player, VideoInfo videoInfo) {
        super(delegate);
        this.videoInfo = videoInfo;
        this.player = player;
        // Mode 1 is the default and matches the fallback used when restoring; onConfigured adds
        // nothing to the builder for it.
        frameType = 1;

        bindSlider(viewGroup);

        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                outState.putInt("ARG_curSlideValue", slideValue);
                outState.putInt("ARG_frameType", frameType);
                outState.putFloat("ARG_curSlideSecValue", slideSecValue);
                return false;
            }
        });
        if (delegate.getSavedState() != null) {
            Bundle savedInstanceState = delegate.getSavedState();
            slideValue = savedInstanceState.getInt("ARG_curSlideValue", 1);
            slideSecValue = savedInstanceState.getFloat("ARG_curSlideSecValue", 1f);
            frameType = savedInstanceState.getInt("ARG_frameType", 1);
            slider.setFrameCount(slideValue).setSeconds(slideSecValue).selectMode(frameType);
        }
    }

    private void bindSlider(ViewGroup viewGroup) {
        slider = ViewComponent.createAndAddView(FrameExtractHolder.class, viewGroup, true, delegate);
        // The slider is capped at 60 seconds and set up from the video's capture frame rate, and
        // this panel receives its seconds and mode callbacks.
        slider.setMaxSeconds(60f).setFrameMode(videoInfo.getCaptureFrameRate()).setListener(this);

    }

    @Override
    public void onSecondsChanged(float sc) {
        slideSecValue = sc;
    }

    public void rebind(ViewGroup viewGroup) {
        bindSlider(viewGroup);
        slider.setFrameCount(slideValue).setSeconds(slideSecValue).selectMode(frameType);
    }

    @Override
    public void onConfigured(VideoEditParam.VideoEditParamBuilder paramBuilder) {
        // Only modes 3 and 2 touch the builder: mode 3 sets a frame step from slideValue, mode 2
        // sets a speed from slideSecValue, and any other mode leaves both unset.
        if (frameType == 3) {
            paramBuilder.setFrameStep(slideValue);
        }
        else if(frameType==2){
            paramBuilder.setSpeed(slideSecValue);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        this.frameType = mode;
    }

}
