/*
 * A ViewPager that uses reflection to replace its private scroller with a FixedScroller, so page
 * animations can have scaled or fixed durations. It also turns exceptions thrown during touch
 * handling into a false return. setCurrentItem installs scrollMode as a fixed duration only for
 * that call, then returns to scaling. If reflection fails, scroller stays null and the duration
 * methods do nothing.
 */
package cn.com.garnolio.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * @fileName: ViewPagerFixed.java
 * @description: (修复ViewPager的多方面问题)
 */
public class ViewPagerFixed extends ViewPager {
    /**
     * A duration equal to MODE_SCALE means the library's own duration is scaled; any other value
     * is a fixed duration in ms.
     */
    public static final int DEFAULT_MODE = FixedScroller.MODE_SCALE;

    private FixedScroller scroller = null;
    private int scrollMode = DEFAULT_MODE;

    public ViewPagerFixed(Context context) {
        super(context);
        initScroller();
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    private void initScroller() {
        try {
            // Reads ViewPager's private fields by name. If any step throws, the exception is
            // ignored and the pager keeps its own scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            // Reusing ViewPager's own interpolator keeps the easing unchanged; only durations
            // differ.
            scroller = new FixedScroller(getContext(),
                    (Interpolator) interpolator.get(null));
            mScroller.set(this, scroller);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // With setCustomizeScrollDuration(500), any startScroll made during the super call lasts
        // 500 ms. Afterwards the mode goes back to scaling, so user swipes use scaled durations.
        if (scrollMode != DEFAULT_MODE && null != scroller) {
            scroller.setFixedDuration(scrollMode);
        }
        super.setCurrentItem(item);
        if (null != scroller) {
            scroller.setFixedDuration(FixedScroller.MODE_SCALE);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (scrollMode != DEFAULT_MODE && null != scroller) {
            scroller.setFixedDuration(scrollMode);
        }
        super.setCurrentItem(item, smoothScroll);
        if (null != scroller) {
            scroller.setFixedDuration(FixedScroller.MODE_SCALE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any Exception makes the event count as unhandled. The intercept and touch handlers below
        // run inside this call, so exceptions they do not catch still end here.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();

        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void setCustomizeScrollDuration(int mode) {
        this.scrollMode = mode;
    }

    /**
     * The int widens to the scaling double. With factor 2, a 600 ms scroll becomes 1200 ms and an
     * 800 ms scroll is capped at 1300.
     */
    public void setScrollDurationFactor(int scrollDurationFactor) {
        if (null != scroller) {
            scroller.setDurationScale(scrollDurationFactor);
        }

    }

    private static class FixedScroller extends Scroller {
        //可以在mode里面写自定义的时间
        public static int MODE_SCALE;
        /**
         * The cap applies only in scale mode; fixed durations pass through unchanged.
         */
        public static int MAX_DURATION = 1300; // millisecond
        private double durationScale = 1.0;
        private int fixedDuration = MODE_SCALE; // millisecond

        public void setFixedDuration(int fixedDuration) {
            this.fixedDuration = fixedDuration;
        }

        public void setDurationScale(double durationScale) {
            this.durationScale = durationScale;
        }

        FixedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Each scroll the pager starts passes through here, taking either the scaled and
            // capped duration or the fixed one.
            if (fixedDuration == MODE_SCALE) {
                int scaleDuration = (int) (duration * durationScale);
                if (scaleDuration > MAX_DURATION) {
                    scaleDuration = MAX_DURATION;
                }
                super.startScroll(startX, startY, dx, dy, scaleDuration);
            } else {
                super.startScroll(startX, startY, dx, dy, fixedDuration);
            }
        }
    }
}
