/*
 * Lets the user place a subtitle band on the video preview and carries that placement into export.
 * A four-float area array is the shared state: start and end as fractions, a bottom-alignment
 * flag, and a rotation step from 0 to 3. View callbacks and EventBus rotation events edit the
 * array and push it to the player's overlay. When no frame renderer exists yet, the push is
 * deferred as a pending task. onConfigured copies the speed value and the array into the edit
 * parameters, and the array is saved and restored with the activity state.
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
import app.preview.SubtitleAreaHolder;
import app.util.ResultTask;
import app.video.VideoPlayer;

import app.panel.BasePanel;
import app.event.RotateEvent;
import app.lifecycle.ActivityStateListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubtitleAreaTool extends BasePanel implements SubtitleAreaHolder.SubtitleAreaListener, ProcessorListener {

    /**
     * Start 0.8, end 0.9, bottom-aligned, rotation step 0; the same values are the fallback when
     * no saved array is found.
     */
    public static final float[] DEFAULT_AREA = new float[]{0.8f, 0.9f, 1f, 0f};
    private SubtitleAreaHolder areaView;
    private float slideSecValue = 1.0f;
    private VideoInfo videoInfo;
    private VideoPlayer player;
    private float[] area;

    public SubtitleAreaTool(ActivityDelegate delegate, ViewGroup viewGroup, VideoPlayer player, VideoInfo videoInfo) {
        super(delegate);
        this.videoInfo = videoInfo;
        this.player = player;
        // Copied element by element, so edits to the field never change the shared static default.
        area = new float[4];
        area[0] = DEFAULT_AREA[0];
        area[1] = DEFAULT_AREA[1];
        area[2] = DEFAULT_AREA[2];
        area[3] = DEFAULT_AREA[3];
        bindView(viewGroup);
        // Paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        restoreState();
    }

    private void bindView(ViewGroup viewGroup) {
        areaView = ViewComponent.createAndAddView(SubtitleAreaHolder.class, viewGroup, true, delegate);
        areaView.setListener(this);
    }

    private void restoreState() {
        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                outState.putFloatArray("ARG_sub_stArea", area);
                outState.putFloat("ARG_sub_curSlideSecValue", slideSecValue);
                return false;
            }
        });
        if (delegate.getSavedState() != null) {
            Bundle savedInstanceState = delegate.getSavedState();
            slideSecValue = savedInstanceState.getFloat("ARG_sub_curSlideSecValue", 1f);
            // The restored array drives the view first, whose callbacks edit the field; the field
            // then takes the restored array, so alignment and rotation survive recreation.
            float[] area = savedInstanceState.getFloatArray("ARG_sub_stArea");
            if (area == null) {
                area = new float[]{0.8f, 0.9f, 1f, 0f};
            }
            areaView.setFrameValue(slideSecValue).setAlignBottom(area[2] > 0)
                    .setSubtitleArea((int) (area[0] * 1000), (int) (area[1] * 1000));
            this.area = area;
        }
    }

    @Override
    public void onSubtitleAreaChanged(int start, int end) {
        // Positions arrive in thousandths, so 800 and 900 become 0.8 and 0.9; this is the inverse
        // of the times-1000 used when feeding the view.
        area[0] = start / 1000f;
        area[1] = end / 1000f;
        // Without a renderer the update is queued, and the queued task reads the area field when
        // it runs, so it applies the latest values rather than those of this call.
        if (player.getFrameRenderer() == null) {
            player.addPendingTask(new ResultTask() {
                @Override
                public void execute() {
                    player.getFrameRenderer().getOverlay().setTransformMatrix(area);
                }
            });
        } else {
            player.getFrameRenderer().getOverlay().setTransformMatrix(area);
        }

    }

    public void rebind(ViewGroup viewGroup) {
        bindView(viewGroup);
        areaView.setFrameValue(slideSecValue).setAlignBottom(area[2] > 0)
                .setSubtitleArea((int) (area[0] * 1000), (int) (area[1] * 1000));
    }

    @Override
    public void onAlignChanged(boolean isBottom){
        area[2] = isBottom?1:0;
        // Switching to bottom steps the rotation down and switching to top steps it up, with
        // wrapping below: 0 going to -1 becomes 3, and 3 going to 4 becomes 0.
        area[3] = isBottom?area[3]-1:area[3]+1;
        // keep the rotation step within 0..3
        if (area[3]>3.5){
            area[3]= 0;
        }
        if (area[3]<-0.5){
            area[3]= 3;
        }
        if (player.getFrameRenderer() == null) {
            player.addPendingTask(new ResultTask() {
                @Override
                public void execute() {
                    player.getFrameRenderer().getOverlay().setTransformMatrix(area);
                }
            });
        } else {
            player.getFrameRenderer().getOverlay().setTransformMatrix(area);
        }
    }

    @Override
    public void onConfigured(VideoEditParam.VideoEditParamBuilder paramBuilder) {
        paramBuilder.setSpeed(slideSecValue)
                .setTransformMatrix(area)
        ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFrameSecondsChanged(float slideSecValue) {
        this.slideSecValue = slideSecValue;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoRotateEvent(RotateEvent event){
        float isBottom = area[2];
        int rotateValue = event.getRotation();
        // A top-aligned band adds a quarter turn: a rotation of 270 gives 360, which the modulo
        // turns into step 0, while a bottom-aligned 270 gives step 3.
        if(!(isBottom>0)){
            rotateValue += 90;
        }
        // The division is integer division, so a rotation that is not a multiple of 90 rounds down
        // to the step below.
        area[3] = (rotateValue % 360)/90;
        player.getFrameRenderer().getOverlay().setTransformMatrix(area);
    }
}
