/*
 * Sizes export dialogs to nearly fill the screen: height is the current vertical extent minus 72
 * dp, and in landscape the width is the whole long side from x = 0. dismiss reapplies
 * savedOrientation.
 */
package cn.com.garnolio.tailor.video.dlg;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.util.AppContext;

public abstract class BaseFullExportBottomDlg extends BaseToolBottomDlg {

    protected ViewGroup contentRoot;
    private int savedOrientation;

    public BaseFullExportBottomDlg(@NonNull Context context) {
        super(context);
    }

    @Override
    public int getHeight() {
        // Long side in portrait, short side in landscape; e.g. a 1080 x 2400 portrait screen at
        // density 3 gives 2400 - 216 = 2184.
        int longerSide = AppContext.isPortrait() ? AppContext.getLongerSide() : AppContext.getShorterSide();
        int buttonHeight = AppContext.dpToPx(72.0F);
        return longerSide - buttonHeight;
    }

    @Override
    public int getWidth() {
        if (AppContext.isPortrait()) {
            return super.getWidth();
        } else {
            return AppContext.getLongerSide();
        }
    }

    @Override
    public int getOffsetX() {
        // Landscape spans the full long side, so it starts at the left edge, not halfway across.
        return AppContext.isPortrait() ? super.getOffsetX() : 0;
    }

    public BaseFullExportBottomDlg(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        presenter.getActivity().setRequestedOrientation(savedOrientation);
    }

    @Override
    public void onBackPressed() {
        // contentRoot must be set by a subclass before back is pressed; its click handler then
        // decides what back does.
        contentRoot.performClick();
    }
}
