/*
 * A pull-to-refresh header that inflates a layout holding a tip text and an arrow image, then
 * updates them from the PtrUIHandler callbacks of a PtrFrameLayout. Reset and complete hide the
 * arrow; prepare shows it with the pull-down tip; begin hides it again and shows the refreshing
 * tip. While the finger drags across the frame's refresh offset, onUIPositionChange swaps the tip
 * and flips the arrow with one of two 150 ms rotations. Every constructor runs initViews, which
 * builds the animations before inflating, so the callbacks can use both at any time.
 */
package cn.com.garnolio.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import app.res.ids.ActionLabelIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;

import app.locale.LocaleManager;

import in.srain.cube.views.ptr.PtrUIHandler;

import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * @fileName: BaseRefreshLoadingHeader.java
 * @description: (列表下拉刷新控件)
 */
public class BaseRefreshLoadingHeader extends FrameLayout implements PtrUIHandler {
    private View        contentView;
    private ImageView   arrowImage;
    private TextView    tipText;
    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;
    /**
     * Field initializers run before the constructor body, so this value is in place when
     * initAnimations reads it. Changing it later does not affect animations that already exist.
     */
    private int         animDuration = 150;

    public BaseRefreshLoadingHeader(Context context) {
        super(context);
        initViews();
    }

    public BaseRefreshLoadingHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BaseRefreshLoadingHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initAnimations() {
        // Rotates the arrow from 0 to -180 degrees about its own centre. fillAfter keeps it
        // pointing the other way once the rotation ends.
        flipUpAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(animDuration);
        flipUpAnimation.setFillAfter(true);

        // Mirror of the up flip: it starts at -180 and returns to 0, so it continues from where a
        // finished up flip left the arrow.
        flipDownAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(animDuration);
        flipDownAnimation.setFillAfter(true);
    }

    private void showPullDownTip(PtrFrameLayout frame) {
        LocaleManager.INSTANCE.setTextAlways(tipText, ActionLabelIds.pullDownTip);
    }

    private void showReleaseTip(PtrFrameLayout frame) {
        // The release tip is set only when the frame's isPullToRefresh() is false; otherwise the
        // tip text is left unchanged.
        if(!frame.isPullToRefresh()){
            LocaleManager.INSTANCE.setTextAlways(tipText, ActionLabelIds.releaseTip);
        }
    }

    private void hideArrow() {
        // Clearing the animation drops the rotation that fillAfter kept, so the arrow starts
        // upright the next time it is shown.
        arrowImage.clearAnimation();
        arrowImage.setVisibility(View.INVISIBLE);
    }


    private void initViews() {
        initAnimations();
        contentView = LayoutInflater.from(getContext())
                .inflate(LayoutIds.refreshHeader, this);
        tipText     = contentView.findViewById(ViewIds.refreshTip);
        arrowImage  = contentView.findViewById(ViewIds.refreshArrow);
        resetViews();
    }

    private void resetViews() {
        hideArrow();
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        hideArrow();
        LocaleManager.INSTANCE.setTextAlways(tipText, ActionLabelIds.resetTip);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        LocaleManager.INSTANCE.setTextAlways(tipText, ActionLabelIds.pullDownTip);
        // Only visibility changes here; hideArrow already cleared any rotation, so the arrow
        // appears at 0 degrees.
        arrowImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        hideArrow();
        LocaleManager.INSTANCE.setTextAlways(tipText, ActionLabelIds.refreshingTip);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        resetViews();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        final int mOffsetToRefresh = frame.getOffsetToRefresh();
        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();
        // Fires only on the move that crosses the offset. With an offset of 100, going from 90 to
        // 105 takes this branch and flips up; going from 110 to 95 takes the next branch and flips
        // down. Moves that stay on one side change nothing.
        if (lastPos < mOffsetToRefresh && currentPos >= mOffsetToRefresh) {
            // Both branches react only while a finger is down and status equals 2.
            if(isUnderTouch && status == 2){
                showReleaseTip(frame);
                if(arrowImage==null) return;
                // Any running flip is cleared first, so a quick back-and-forth restarts the
                // rotation instead of stacking it.
                arrowImage.clearAnimation();
                arrowImage.startAnimation(flipUpAnimation);
            }
        } else if (lastPos > mOffsetToRefresh && currentPos <= mOffsetToRefresh) {
            if(isUnderTouch && status == 2){
                showPullDownTip(frame);
                if(arrowImage==null) return;
                arrowImage.clearAnimation();
                arrowImage.startAnimation(flipDownAnimation);
            }
        }
    }

    /**
     * Because contentView is this view, the colour fills the whole header's background.
     */
    public void setHeadColor(int color){
        contentView.setBackgroundColor(color);
    }
}
