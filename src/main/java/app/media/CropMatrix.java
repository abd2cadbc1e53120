package app.media;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

import app.anim.AnimationCallback;
import app.model.RenderTarget;
import app.video.VideoFrameRenderer;

/**
 * Edit overlay of a renderer: crop range ("uCropRect": left, right, top, bottom as UV), subtitle
 * area ("uArea") and rotation in degrees ("uRotation"). Each change is applied on the renderer's
 * GL task queue and a redraw is asked for.
 */
public class CropMatrix {

    private static final long ROTATE_DURATION_MS = 300;

    private final VideoFrameRenderer renderer;
    private final float[] cropRect = {0f, 1f, 0f, 1f};
    private int rotation;
    private ValueAnimator rotateAnimator;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CropMatrix(VideoFrameRenderer renderer) {
        this.renderer = renderer;
    }

    /** The visible UV range: u start, u end, v start, v end. */
    public void setUvCoords(float[] uv) {
        if (uv == null) {
            return;
        }
        System.arraycopy(uv, 0, cropRect, 0, 4);
        apply("uCropRect", cropRect.clone());
    }

    public void setHorizontalRange(float left, float right) {
        cropRect[0] = left;
        cropRect[1] = right;
        apply("uCropRect", cropRect.clone());
    }

    public void setVerticalRange(float top, float bottom) {
        cropRect[2] = top;
        cropRect[3] = bottom;
        apply("uCropRect", cropRect.clone());
    }

    /** Subtitle area: band start, band end, aligned to the bottom (1) or right (0), quarter turns. */
    public void setTransformMatrix(float[] area) {
        if (area == null) {
            return;
        }
        apply("uArea", area.clone());
    }

    public void setRotation(int degrees) {
        rotation = ((degrees % 360) + 360) % 360;
        apply("uRotation", new float[] {rotation});
    }

    public int getRotation() {
        return rotation;
    }

    /** Turns the picture by degrees in a short animation; getRotation() holds the end angle once it ends. */
    public void rotateBy(final int degrees, final AnimationCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (rotateAnimator != null && rotateAnimator.isStarted()) {
                    rotateAnimator.end();
                }
                final int from = rotation;
                ValueAnimator animator = ValueAnimator.ofFloat(from, from + degrees);
                rotateAnimator = animator;
                animator.setDuration(ROTATE_DURATION_MS);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        apply("uRotation", new float[] {(Float) animation.getAnimatedValue()});
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (callback != null) {
                            callback.onAnimationStart();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setRotation(from + degrees);
                        if (callback != null) {
                            callback.onAnimationEnd();
                        }
                    }
                });
                animator.start();
            }
        });
    }

    private void apply(final String uniform, final float[] value) {
        renderer.getTaskQueue().post(new Runnable() {
            @Override
            public void run() {
                if (renderer.getRenderTarget() == null || renderer.getRenderTarget().getMesh() == null) {
                    return;
                }
                RenderTarget program = renderer.getRenderTarget().getMesh().getRenderTarget();
                if (program != null) {
                    program.setUniform(uniform, value);
                }
            }
        });
        if (renderer.getListener() != null) {
            renderer.getListener().onWait(100);
        }
    }
}
