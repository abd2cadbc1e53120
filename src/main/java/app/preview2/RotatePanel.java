/*
 * Keeps the rotation and flip settings used by the preview and the export. Rotation starts from
 * the video's own rotation and steps by 90 degrees per click, while flips come through the
 * RotateFlipFragment listener. Each change goes to the player's frame renderer, or is queued on
 * the player until a renderer exists. onConfigured copies the current values into the export
 * builder. The values are also written to the saved-state bundle so a recreated activity can
 * replay the difference.
 */
package app.preview2;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import app.anim.AnimationCallback;
import app.base.ActivityDelegate;
import app.event.RotateEvent;
import org.greenrobot.eventbus.EventBus;
import app.lifecycle.ActivityStateListener;
import app.list.ViewComponent;
import app.media.ProcessorListener;
import app.media.VideoEditParam;
import app.panel.BasePanel;
import app.util.ResultTask;
import app.video.VideoPlayer;
import app.video.tools.RotateFlipFragment;

import cn.com.garnolio.tailor.model.VideoInfo;

public class RotatePanel extends BasePanel implements RotateFlipFragment.RotateFlipListener, ProcessorListener {

    private RotateFlipFragment rotatePanel;
    private int rotation;
    private boolean horFlipped;
    private boolean verFlipped;
    private VideoPlayer host;
    private VideoInfo videoInfo;

    public RotatePanel(ActivityDelegate delegate, ViewGroup rootView, VideoPlayer host, VideoInfo videoInfo) {
        super(delegate);
        this.host = host;
        this.videoInfo = videoInfo;
        rotation = videoInfo.getRotation();
        bindViews(rootView);
        if (delegate.getSavedState() != null) {
            Bundle bundle = delegate.getSavedState();
            horFlipped = bundle.getBoolean("isHorChecked", false);
            verFlipped = bundle.getBoolean("isVerChecked", false);
            int nRotate = bundle.getInt("curRotate", 0);
            rotatePanel.setFlipState(horFlipped, verFlipped);

            // The overlay turns by a delta, not to an absolute angle, so the replay uses the saved
            // value minus the starting rotation: source 90 and saved 180 give 90, and source 270
            // and saved 0 give -270.
            int diff = nRotate - rotation;
            rotation = nRotate;

            if (diff != 0) {
                //不等于0才可能有旋转，等于0，则不会触发旋转
                //渲染器未就绪时，等就绪后再旋转
                if (host.getFrameRenderer() == null) {
                    // Without a renderer the rotation is deferred until the player runs its
                    // pending tasks.
                    host.addPendingTask(new ResultTask() {
                        @Override
                        public void execute() {
                            rotateBy(diff);
                        }
                    });
                } else {
                    rotateBy(diff);
                }

            }
        }

        delegate.addPlugin(new ActivityStateListener() {
            @Override
            public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
                outState.putBoolean("isHorChecked", horFlipped);
                outState.putBoolean("isVerChecked", verFlipped);
                outState.putInt("curRotate", rotation);

                return false;
            }
        });
    }

    /**
     * Animates the overlay by diff degrees. The rotate control is disabled while it runs and
     * re-enabled at the end with the angle read back from the overlay.
     */
    private void rotateBy(int diff) {
        host.getFrameRenderer().getOverlay().rotateBy(diff, new AnimationCallback() {
            @Override
            public void onAnimationStart() {
                rotatePanel.setRotateEnabled(false);
                // Posts the field value, which the caller has already updated before the animation
                // starts.
                EventBus.getDefault().post(new RotateEvent(rotation));
            }

            @Override
            public void onAnimationEnd() {
                int n = host.getFrameRenderer().getOverlay().getRotation();
                rotatePanel.setRotationDegrees(n)
                        .setRotateEnabled(true);
            }
        });
    }

    private void bindViews(ViewGroup rootView) {
        rotatePanel = ViewComponent.createAndAddView(RotateFlipFragment.class, rootView, true, delegate);
        // The rotate control is hidden only when ARG_WORK_TYPE is 106; ToolPanel stores 105 before
        // it creates this panel.
        rotatePanel.setListener(this)
                .setRotationDegrees(videoInfo.getRotation())
                .setRotateVisible(106 != delegate.getInt("ARG_WORK_TYPE"));

    }

    @Override
    public void onRotateClick() {
        // Kept within 0 to 359: 270 plus 90 wraps to 0, while the overlay still turns a further 90
        // degrees.
        rotation += 90;
        rotation = rotation % 360;

        if (host.getFrameRenderer() == null) {
            host.addPendingTask(new ResultTask() {
                @Override
                public void execute() {
                    rotateBy(90);
                }
            });
        } else {
            rotateBy(90);
        }
    }

    /**
     * bindViews shows the source rotation, so the current flips and angle are applied again
     * afterwards.
     */
    public void refresh(ViewGroup rootView) {
        bindViews(rootView);

        rotatePanel.setFlipState(horFlipped, verFlipped);
        rotatePanel.setRotationDegrees(rotation);
    }

    @Override
    public void onConfigured(VideoEditParam.VideoEditParamBuilder builder) {
        builder.setFlipHorizontal(horFlipped)
                .setFlipVertical(verFlipped)
                .setRotation(rotation);
    }

    @Override
    public void onFlipChanged(boolean flipH, boolean flipV) {
        // Stored first so onConfigured and the saved state see the change even while the renderer
        // call is still pending.
        horFlipped = flipH;
        verFlipped = flipV;

        if (host.getFrameRenderer() == null) {
            host.addPendingTask(new ResultTask() {
                @Override
                public void execute() {
                    host.getFrameRenderer().queueFlipUv(flipH, flipV);
                }
            });
        } else {
            host.getFrameRenderer().queueFlipUv(flipH, flipV);
        }
    }
}
