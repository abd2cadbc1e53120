/*
 * A PtrFrameLayout that, once setMoveEnabled(true) is called, chooses per gesture where each touch
 * event goes: to the library's dispatchTouchEventSupper or to the normal pull handling in
 * super.dispatchTouchEvent. ACTION_DOWN records the start point and unlocks the direction. The
 * first moves beyond the touch slop lock it: horizontal gestures keep going to
 * dispatchTouchEventSupper, vertical ones go to super. ACTION_UP and ACTION_CANCEL unlock it
 * again. moveEnabled starts false, and until it is set every event goes straight to super.
 */
package cn.com.garnolio.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * @fileName: DisableHorizontalMovePtrFrameLayout.java
 * @description: (PtrFrameLayout的增强，按滑动方向分发触摸事件)
 */
public class DisableHorizontalMovePtrFrameLayout extends PtrFrameLayout {
    private boolean moveEnabled, directionLocked, consumeTouch;
    private float lastDownX, lastDownY;
    /**
     * The platform's scaled touch slop in pixels, used as the distance a finger must travel before
     * a direction is chosen.
     */
    private int touchSlop;

    public DisableHorizontalMovePtrFrameLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DisableHorizontalMovePtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DisableHorizontalMovePtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMoveEnabled(boolean moveEnabled) {
        this.moveEnabled = moveEnabled;
    }

    /*
   * @description:
   * 对手势的方向进行判断，横向滑动时交给 dispatchTouchEventSupper(e) 处理，否则使用原来的处理方式
   */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!moveEnabled) {
            return super.dispatchTouchEvent(e);
        }
        int action = e.getAction();
        // getAction is compared raw, so any other action value falls through untouched and is
        // routed by the current consumeTouch.
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (!directionLocked) {
                    // Until a direction locks, moves go to dispatchTouchEventSupper. With a slop
                    // of 8: dx 12 and dy 3 lock horizontal; dx 3 and dy 12 lock vertical; dx 5 and
                    // dy 4 stay unlocked.
                    consumeTouch = true;
                    float currentX = e.getX();
                    float currentY = e.getY();
                    float dx = Math.abs(currentX - lastDownX);
                    float dy = Math.abs(currentY - lastDownY);
                    // Equal dx and dy leave the direction unlocked and the move still goes to
                    // dispatchTouchEventSupper(e).
                    if (dx == dy) {
                    } else if (dx > touchSlop && dx > dy) {
                        consumeTouch = true;
                        directionLocked = true;
                    } else if (dy > touchSlop) {
                        consumeTouch = false;
                        directionLocked = true;
                    }
                }
                break;
            }
            // A new gesture starts unlocked with consumeTouch false, so the down event itself
            // always goes to super.
            case MotionEvent.ACTION_DOWN: {
                lastDownX = e.getX();
                lastDownY = e.getY();
                consumeTouch = false;
                directionLocked = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                consumeTouch = false;
                directionLocked = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                consumeTouch = false;
                directionLocked = false;
                break;
            }
        }
        // A locked direction holds until up or cancel, so every later move keeps this route.
        if (consumeTouch) {
            return dispatchTouchEventSupper(e);
        } else {
            return super.dispatchTouchEvent(e);
        }
    }
}
