package com.hjq.window;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Stand-in for EasyWindow: a floating overlay window (TYPE_APPLICATION_OVERLAY) added through the
 * WindowManager, with a layout, gravity, click listeners on its views and dragging.
 */
public class EasyWindow<X> {
    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final FrameLayout decorView;
    private boolean showing;

    private EasyWindow(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.decorView = new FrameLayout(context);
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.CENTER;
    }

    /**
     * The setters in this stub return EasyWindow<X> and leave X unbounded, unlike the library,
     * where X extends EasyWindow<?> and chained setters return X itself.
     */
    public static EasyWindow<?> with(Application application) {
        return new EasyWindow<>(application);
    }

    public EasyWindow<X> setContentView(int layoutId) {
        decorView.removeAllViews();
        LayoutInflater.from(context).inflate(layoutId, decorView, true);
        return this;
    }

    public EasyWindow<X> setGravity(int gravity) {
        params.gravity = gravity;
        update();
        return this;
    }

    /** The window follows a finger that moves past the touch slop on its background. */
    @SuppressLint("ClickableViewAccessibility")
    public EasyWindow<X> setDraggable() {
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        decorView.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                    dragging |= Math.hypot(dx, dy) > touchSlop;
                    if (dragging) {
                        params.x = startX + Math.round(dx);
                        params.y = startY + Math.round(dy);
                        update();
                    }
                }
                return true;
            }
        });
        return this;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> EasyWindow<X> setOnClickListener(int id, OnClickListener<V> listener) {
        decorView.findViewById(id).setOnClickListener(view -> listener.onClick(this, (V) view));
        return this;
    }

    public EasyWindow<X> show() {
        if (!showing) {
            windowManager.addView(decorView, params);
            showing = true;
        }
        return this;
    }

    public void cancel() {
        if (showing) {
            windowManager.removeViewImmediate(decorView);
            showing = false;
        }
    }

    public <V extends View> V findViewById(int id) {
        return decorView.findViewById(id);
    }

    public boolean post(Runnable runnable) {
        return decorView.post(runnable);
    }

    private void update() {
        if (showing) {
            windowManager.updateViewLayout(decorView, params);
        }
    }

    public interface OnClickListener<V extends View> {
        void onClick(EasyWindow<?> window, V view);
    }
}
