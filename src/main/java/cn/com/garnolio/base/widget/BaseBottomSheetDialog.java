/*
 * Base for Material bottom sheet dialogs. onCreate copies window geometry from overridable
 * getters: gravity, offsets, width, height and dim amount. A subclass changes placement by
 * overriding those getters. ActivityRegistry calls onFinished, which drops the presenter and
 * leaves the EventBus. onSaveInstanceState returns null, so the dialog saves no state.
 */
package cn.com.garnolio.base.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.base.ActivityDelegate;
import activity.ActivityRegistry;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseBottomSheetDialog extends BottomSheetDialog implements ActivityRegistry.Callback {

    public BaseBottomSheetDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Unregisters from the EventBus only if this is registered. presenter is null from here
     * on.
     */
    @Override
    public void onFinished() {
        presenter = null;
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public BaseBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
    }

    /**
     * Nulled in onFinished, so any use after that point must check for null.
     */
    protected ActivityDelegate presenter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate so the window attributes are changed on the dialog's own
        // window.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = getGravity();
        // The offsets are in pixels, measured from the edge chosen by the gravity; with the
        // defaults (BOTTOM, 0, 0) the sheet sits flush at the bottom.
        lp.x = getOffsetX();
        lp.y = getOffsetY();
        lp.width = getWidth();
        lp.height = getHeight();
        lp.dimAmount = getDimAmount();
        window.setAttributes(lp);
        // setLayout writes the width and height again through the window, using the same getter
        // values.
        window.setLayout(getWidth(), getHeight());
    }

    /**
     * The default of 0.7 dims the content behind the sheet to 70 percent.
     */
    protected float getDimAmount() {
        return 0.7f;
    }

    public int getGravity() {
        return Gravity.BOTTOM;
    }

    /**
     * The width and height both default to MATCH_PARENT, so unless a subclass overrides them the
     * sheet fills the window.
     */
    public int getWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public int getHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Returning null means there is nothing to restore, so onRestoreInstanceState only defers
        // to super.
        return null;
    }
}
