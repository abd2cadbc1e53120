/*
 * A tap-to-dismiss hint overlay that moves two images toward and away from each other in an
 * endless loop. Each constructor inflates the layout and starts the animation at once. A click
 * anywhere on the overlay hides it. Detaching from the window cancels the animator so it stops
 * moving the images.
 */
package cn.com.garnolio.common.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.com.garnolio.tailor.R;

public class TipsGestureScaleView extends ConstraintLayout {
    /**
     * Kept so that a restart or a detach can cancel the running loop; it is null when no animation
     * is active.
     */
    private ValueAnimator animator;
    private ImageView leftImage, rightImage;

    public TipsGestureScaleView(Context context) {
        super(context);
        initViews();
    }

    public TipsGestureScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TipsGestureScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.com_tips_gesture_scale, this, true);

        leftImage = findViewById(R.id.ivLeft);
        rightImage = findViewById(R.id.ivRight);
        leftImage.setPivotX(leftImage.getWidth() / 2);
        leftImage.setPivotY(leftImage.getHeight() / 2);
        rightImage.setPivotX(rightImage.getWidth() / 2);
        rightImage.setPivotY(rightImage.getHeight() / 2);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });

        startAnimation();
    }

    private void startAnimation() {
        // Cancels any earlier loop so that only one animator moves the images.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Values swing 0, -50, 0, 50, 0; with a 2000 ms linear duration each leg takes 500 ms, and
        // the cycle repeats without end.
        animator = ValueAnimator.ofInt(0, -50, 0, 50, 0);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newValue = (int) animation.getAnimatedValue();
                // The images move along opposite diagonals: at -50 the left image is offset by
                // (-50, 50) and the right one by (50, -50) pixels, and at 50 the offsets swap.
                leftImage.setTranslationX(newValue);
                leftImage.setTranslationY(-newValue);
                rightImage.setTranslationX(-newValue);
                rightImage.setTranslationY(newValue);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With infinite repeats this only runs after a cancel, and it clears the field.
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless updates once the view leaves the window.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
