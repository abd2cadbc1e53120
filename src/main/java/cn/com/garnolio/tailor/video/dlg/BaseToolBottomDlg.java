/*
 * Sizes and places tool dialogs: portrait keeps the parent's gravity, width and offset with 65% of
 * the long side as height, while landscape uses bottom-left gravity, half the long side as width
 * and 90% of the short side as height, dimming behind by half.
 */
package cn.com.garnolio.tailor.video.dlg;

import android.content.Context;
import android.view.Gravity;

import androidx.annotation.NonNull;

import cn.com.garnolio.base.widget.BaseBottomSheetDialog;
import cn.com.garnolio.tailor.model.VideoInfo;

import app.util.AppContext;

public abstract class BaseToolBottomDlg extends BaseBottomSheetDialog {

    protected int fixedHeight;
    protected VideoInfo videoInfo;

    public BaseToolBottomDlg(@NonNull Context context) {
        super(context);
    }

    @Override
    protected float getDimAmount() {
        return 0.5f;
    }

    @Override
    public int getGravity() {
        return AppContext.isPortrait() ? super.getGravity() : Gravity.BOTTOM | Gravity.LEFT;
    }

    @Override
    public int getHeight() {
        if (AppContext.isPortrait()) {
            return (int) (AppContext.getLongerSide() * 0.65);
        } else {
            return (int) (AppContext.getShorterSide() * 0.9);
        }
    }

    @Override
    public int getWidth() {
        if (AppContext.isPortrait()) {
            return super.getWidth();
        } else {
            return AppContext.getLongerSide() / 2;
        }
    }

    public BaseToolBottomDlg(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public int getOffsetX() {
        if (AppContext.isPortrait()) {
            return super.getOffsetX();
        } else {
            // fixedHeight, when positive, sets the landscape x offset; otherwise half the long
            // side, e.g. 1200 on a 2400-wide screen, puts the dialog in the right half.
            return fixedHeight > 0 ? fixedHeight : AppContext.getLongerSide() / 2;
        }
    }
}
