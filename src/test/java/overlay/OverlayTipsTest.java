/*
 * Tests that OverlayTips scales a preview by pinch within its set limits and ignores pinches once
 * disabled, by building two-finger MotionEvents by hand and dispatching them to the preview's
 * parent.
 */
package overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Pinch-zoom of the editors' preview inside its parent, kept between the min and max scale. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OverlayTipsTest {

    /**
     * One down time shared by every event of a gesture; pinch sets it at the first touch.
     */
    private long downTime;

    /**
     * One pointer per x value, with pointer id equal to its index, all at y 250; the trailing
     * arguments of obtain are metaState 0, buttonState 0, precision 1 by 1, and zero device, edge
     * flags, source and flags.
     */
    private MotionEvent event(int action, float... xs) {
        int n = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 250;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers start 200 px apart at the centre and end {@code endSpan} apart. */
    private void pinch(View parent, float endSpan) {
        downTime = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 400));
        // The pointer index 1 is encoded in the action bits, marking the second finger going down.
        parent.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 600));
        for (int step = 1; step <= 10; step++) {
            // Interpolates the span linearly over ten moves around x 500; for endSpan 400 at step
            // 5, half is (200 + 200 × 0.5) / 2 = 150, placing the fingers at 350 and 650.
            float half = (200 + (endSpan - 200) * step / 10f) / 2;
            // The sleep moves the event times forward between moves.
            SystemClock.sleep(10);
            parent.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 500 - half, 500 + half));
        }
        // The second finger lifts first, then the first finger ends the gesture.
        parent.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500 - endSpan / 2, 500 + endSpan / 2));
        parent.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 500 - endSpan / 2));
    }

    @Test
    public void pinchScalesThePreviewWithinItsLimits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        View preview = new View(activity);
        parent.addView(preview, 1000, 500);
        // Laid out by hand because the parent is never attached to a window.
        parent.layout(0, 0, 1000, 500);
        preview.layout(0, 0, 1000, 500);
        OverlayTips tips = OverlayTips.show(activity, parent, preview).setMinScale(1.0f).setMaxScale(3.0f).setEnabled(true);

        // Spread from 200 to 400 px; the detector starts once the spread passes its touch slop.
        pinch(parent, 400);
        // A spread from 200 to 400 px gives a ratio of 2, which is the upper bound here.
        assertTrue(preview.getScaleX() > 1.5f && preview.getScaleX() <= 2.0f);

        pinch(parent, 800);
        // The further spread would take the scale past 3.0, so it is clamped to the maximum.
        assertEquals(3.0f, preview.getScaleX(), 0f);

        tips.setEnabled(false);
        pinch(parent, 50);
        // Once disabled, a pinch down to 50 px leaves the scale at 3.0.
        assertEquals(3.0f, preview.getScaleX(), 0f);
    }
}
