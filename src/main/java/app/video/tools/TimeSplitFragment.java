/*
 * Lets the user pick a clip's start and end points with buttons, shows the chosen times and frame
 * images, and offers a switch; all three controls report to TimeSplitListener. A tips card opens
 * an overlay with a pulsing gesture hint, and tapping the overlay background hides it again. On
 * the first setup only, the overlay is opened automatically and a preference records that it has
 * been shown. The animator field is shared by the show, hide, attach and detach paths, so at most
 * one pulse runs and it is stopped whenever the hint leaves the window.
 */
package app.video.tools;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.list.ViewComponent;
import app.util.AppContext;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.base.widget.TimeFormatter;
import cn.com.garnolio.tailor.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.File;

/**
 * 视频裁剪截取功能fragment
 */
public class TimeSplitFragment extends ViewComponent {
    private TextView startTimeText;
    private TextView endTimeText;
    private ImageView startImage;
    private ImageView endImage;
    private Button startButton;
    private Button endButton;
    private MaterialSwitch toggleSwitch;
    private TextView titleView;
    private TimeSplitListener listener;
    private TimeFormatter timeFormatter;
    private MaterialCardView tipsCard;
    private View tipsBackground;
    private ImageView gestureHint;
    private TextView tipsText;
    /**
     * Null when no pulse is running; onAnimationEnd sets it back to null, and it is also cleared
     * before a new pulse starts.
     */
    private ValueAnimator animator;


    @Override
    protected void setupViews() {
        timeFormatter = new TimeFormatter();
        startButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onStartClick();
                }
            }
        });
        endButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (listener != null) {
                    listener.onEndClick();
                }
            }
        });
        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onSwitchChanged(isChecked);
                }
            }
        });
        tipsCard.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                tipsBackground.setVisibility(View.VISIBLE);
                // The hint and the text are shown together with the background, and the background
                // click hides all three, so they stay in step.
                gestureHint.setVisibility(View.VISIBLE);
                tipsText.setVisibility(View.VISIBLE);
                startPulseAnimation(gestureHint);
            }
        });
        tipsBackground.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (tipsBackground.getVisibility() == View.VISIBLE) {
                    tipsBackground.setVisibility(View.GONE);
                    gestureHint.setVisibility(View.GONE);
                    tipsText.setVisibility(View.GONE);
                    if (animator != null) {
                        // Cancelling also ends the animator, which resets the hint's scale to 1
                        // and clears the field.
                        animator.cancel();
                    }
                }
            }
        });
        gestureHint.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Restarts the pulse when a visible hint comes back to the window. The null check
                // avoids stacking a second animator on one that is still running.
                if (gestureHint.getVisibility() == View.VISIBLE && animator == null) {
                    startPulseAnimation(gestureHint);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (animator != null) {
                    // Detaching stops the infinite repeat so it does not keep running for a view
                    // that is off screen.
                    animator.cancel();
                }
            }
        });
        boolean split = AppContext.getCommonPrefs().getBoolean("time_split_tips_show", false);
        if (!split) {
            // Runs the tips card's own click handler to open the overlay, then stores true so
            // later setups skip this.
            tipsCard.performClick();
            AppContext.getCommonPrefs().edit().putBoolean("time_split_tips_show", true).apply();
        }
    }

    private void startPulseAnimation(View target) {
        // Cancelling triggers the old animator's end callback, which resets scale and nulls the
        // field before the new animator is assigned.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // The pivot is the view centre, using integer division. Before layout, width and height
        // are 0, so the pivot is set again on each frame.
        target.setPivotX(target.getWidth() / 2);
        target.setPivotY(target.getHeight() / 2);
        // 无限循环的缩放动画：1.0 -> 0.7 -> 1.0
        animator = ValueAnimator.ofFloat(1.0f, 0.7f, 1.0f);
        // One cycle of 800 ms shrinks to 0.7 at the midpoint and grows back to 1.0, repeating
        // until cancelled.
        animator.setDuration(800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                target.setPivotX(target.getWidth() / 2);
                target.setPivotY(target.getHeight() / 2);
                target.setScaleX(value);
                target.setScaleY(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                target.setScaleX(1f);
                target.setScaleY(1f);
                // Runs on cancel as well, since an infinite animator only ends when cancelled, so
                // this is how the shared field is cleared after a cancel.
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
    protected void findViews() {
        titleView = view.findViewById(R.id.title);
        startTimeText = view.findViewById(R.id.tvStart);
        endTimeText = view.findViewById(R.id.tvEnd);
        startImage = view.findViewById(R.id.ivStart);
        endImage = view.findViewById(R.id.ivEnd);
        startButton = view.findViewById(R.id.btnStart);
        endButton = view.findViewById(R.id.btnEnd);
        toggleSwitch = view.findViewById(R.id.smRadio);
        tipsCard = view.findViewById(R.id.cardTips);
        tipsBackground = view.findViewById(R.id.vTipsBg);
        gestureHint = view.findViewById(R.id.ivGestureClick);
        tipsText = view.findViewById(R.id.tvTips);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.ta_video_tools_time_split;
    }

    /**
     * 加载结束时间图片
     */
    public TimeSplitFragment loadEndImage(File file) {
        ((RequestBuilder) Glide.with(endImage.getContext()).load(file)
                .placeholder(R.drawable.ta_base_ic_img_holder)).into(endImage);
        // Glide loads in the background, so the image may appear after this returns, with the
        // placeholder shown until it does.
        return this;
    }

    public TimeSplitFragment setListener(TimeSplitListener listener) {
        this.listener = listener;
        return this;
    }

    public TimeSplitFragment setSwitchChecked(boolean checked) {
        // If the checked state changes, this calls the switch listener, so the TimeSplitListener
        // hears about changes made from code.
        toggleSwitch.setChecked(checked);
        return this;
    }

    /**
     * 加载开始时间图片
     */
    public TimeSplitFragment loadStartImage(File file) {
        ((RequestBuilder) Glide.with(startImage.getContext()).load(file)
                .placeholder(R.drawable.ta_base_ic_img_holder)).into(startImage);
        return this;
    }

    public TimeSplitFragment setEndTime(long timestamp) {
        // The timestamp is divided by 1000 before it is formatted, so 2,500,000 is passed to the
        // formatter as 2,500. Callers must pass a unit 1000 times finer than formatTimeWithMs
        // takes.
        endTimeText.setText(timeFormatter.formatTimeWithMs(timestamp / 1000));
        return this;
    }

    public TimeSplitFragment setStartTime(long timestamp) {
        // Same scaling as setEndTime; integer division drops the remainder, so 2,500,999 also
        // becomes 2,500.
        startTimeText.setText(timeFormatter.formatTimeWithMs(timestamp / 1000));
        return this;
    }

    public interface TimeSplitListener {
        void onStartClick();

        void onEndClick();

        void onSwitchChanged(boolean checked);
    }

}
