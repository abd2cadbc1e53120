/*
 * A click listener that forwards a click to onDebouncedClick only when more than 200 ms have
 * passed since the last forwarded click; onClick is final, so subclasses cannot skip the check.
 */
package cn.com.garnolio.base.widget;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public final void onClick(View view) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // lastClickTime moves only on accepted clicks. Clicks at 1000, 1150 and 1250 ms pass the
        // first, drop the second (150 ms later) and pass the third (250 ms later).
        if (currentTime - lastClickTime > 200) {
            lastClickTime = currentTime;
            onDebouncedClick(view);
        }
    }

    /**
     * 在View的单机事件中不再实现onClick方法，而是使用该方法
     *
     * @param view 被点击的View
     */
    public abstract void onDebouncedClick(View view);
}
