package overlay;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pinch-zoom and pan of a preview view (the GL view) inside its parent. Two fingers scale the view
 * between the min and max scale, one finger moves it while it is zoomed in, a double tap puts it
 * back. The parent receives the touches the preview leaves unhandled.
 */
public class OverlayTips implements View.OnTouchListener {

    private final View target;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float minScale = 1.0f;
    private float maxScale = 3.0f;
    private boolean enabled = true;

    private OverlayTips(Activity activity, View target) {
        this.target = target;
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleTo(target.getScaleX() * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                moveTo(target.getTranslationX() - distanceX, target.getTranslationY() - distanceY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                scaleTo(minScale);
                return true;
            }
        });
    }

    /**
     * Attaches the gestures to parent, replacing any earlier ones there; target starts unscaled.
     */
    public static OverlayTips show(Activity activity, ViewGroup parent, View target) {
        OverlayTips tips = new OverlayTips(activity, target);
        parent.setOnTouchListener(tips);
        return tips;
    }

    public OverlayTips setMinScale(float minScale) {
        this.minScale = minScale;
        return this;
    }

    public OverlayTips setMaxScale(float maxScale) {
        this.maxScale = maxScale;
        return this;
    }

    public OverlayTips setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    private void scaleTo(float scale) {
        scale = Math.max(minScale, Math.min(maxScale, scale));
        target.setScaleX(scale);
        target.setScaleY(scale);
        moveTo(target.getTranslationX(), target.getTranslationY());
    }

    /**
     * Keeps the scaled view covering its own unscaled area: at scale 2 a 1000 px wide view moves
     * at most 500 px either way; at scale 1 or less it stays centred.
     */
    private void moveTo(float x, float y) {
        float maxX = Math.max(0, (target.getScaleX() - 1) * target.getWidth() / 2);
        float maxY = Math.max(0, (target.getScaleY() - 1) * target.getHeight() / 2);
        target.setTranslationX(Math.max(-maxX, Math.min(maxX, x)));
        target.setTranslationY(Math.max(-maxY, Math.min(maxY, y)));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!enabled) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
