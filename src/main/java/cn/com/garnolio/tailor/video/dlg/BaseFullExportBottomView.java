/*
 * Base for full-screen export panels inflated from ta_video_export_bottom_dlg. bindViews finds the
 * shared views, makes the work area swallow clicks and lets the tips card show the encoder's max
 * width and height from VideoUtils. When rotation is allowed, show2 locks the activity to its
 * current orientation family and hide restores a value stored under sp_orientation.
 */
package cn.com.garnolio.tailor.video.dlg;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.garnolio.base.widget.BaseBottomSheetView;
import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.video.VideoUtils;

import app.util.AppContext;

public abstract class BaseFullExportBottomView extends BaseBottomSheetView {

    protected MaterialCardView tipsCard;
    protected ViewGroup cardBack;
    protected ViewGroup workRoot;
    protected LinearLayout itemRoot, llRoot;
    protected View scrollView;
    protected Button confirmButton;
    /**
     * Read in show2 and applied in hide, only while allowsRotation returns true.
     */
    private int savedOrientation;

    public BaseFullExportBottomView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void bindViews() {
        workRoot = findViewById(R.id.workRoot);
        cardBack = findViewById(R.id.cardBack);
        confirmButton = findViewById(R.id.btnConfirm);
        scrollView = findViewById(R.id.itemScroll);
        itemRoot = findViewById(R.id.itemRoot);
        llRoot = findViewById(R.id.llRoot);
        tipsCard = findViewById(R.id.cardTips);

        // Consume clicks on the work area
        workRoot.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
            }
        });

        // The message joins the localized label with VideoUtils.maxWidth and maxHeight as they are
        // at the moment of the tap.
        tipsCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                new MaterialAlertDialogBuilder(presenter.getActivity())
                        .setTitle(R.string.base_tips)
                        .setMessage(AppContext.getString(R.string.ta_video_encoding_wh) + " : " + VideoUtils.maxWidth + " * " + VideoUtils.maxHeight)
                        .setPositiveButton(AppContext.getString(R.string.base_ok), null)
                        .show();
            }
        });
    }

    @Override
    public void hide() {
        super.hide();
        if (allowsRotation()) {
            presenter.getActivity().setRequestedOrientation(savedOrientation);
        }
    }

    @Override
    public void hideIfShown() {
        // Hides by clicking cardBack, so whatever its click listener does is the hide path.
        cardBack.performClick();
    }

    @Override
    public void show2() {
        super.show2();
        if (allowsRotation()) {
            // Stored preference under orientation in sp_orientation, defaulting to
            // SCREEN_ORIENTATION_USER, not the activity's current request.
            savedOrientation = AppContext.getPrefs("sp_orientation").getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_USER);
            // USER_PORTRAIT and USER_LANDSCAPE keep the current orientation while still allowing
            // its reversed form where the user's settings permit.
            presenter.getActivity().setRequestedOrientation(AppContext.isPortrait() ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
    }

    /**
     * Subclasses return false to leave the activity's orientation alone in both show2 and hide.
     */
    protected boolean allowsRotation() {
        return true;
    }

    public BaseFullExportBottomView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFullExportBottomView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getContentId() {
        return R.layout.ta_video_export_bottom_dlg;
    }
}
