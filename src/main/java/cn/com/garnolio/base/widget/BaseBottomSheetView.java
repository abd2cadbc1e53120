/*
 * View base class for in-layout bottom sheets that fade in and out. Each constructor calls init,
 * which takes the ActivityDelegate from AppContext and registers this view as one of its tasks.
 * init then inflates the subclass layout into this view, makes a tap hide it, and calls bindViews
 * followed by initData. Because these abstract methods run from the superclass constructor,
 * subclass field initializers have not yet run when they execute. fade runs a 150 ms alpha
 * animation and tells the presenter which sheet is showing. The animating flag keeps two fades
 * from overlapping.
 */
package cn.com.garnolio.base.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.ActivityDelegate;
import app.util.AppContext;
import activity.ActivityRegistry;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseBottomSheetView extends ConstraintLayout implements ActivityRegistry.Callback {

    public BaseBottomSheetView(Context context) {
        super(context);
        init();
    }

    @Override
    public void onFinished() {
        // Matches BaseBottomSheetDialog; presenter is null afterwards, which every fade callback
        // checks.
        this.presenter = null;
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public BaseBottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseBottomSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected ActivityDelegate presenter;

    /**
     * Because inflate is given this as its root, it returns this view, so a tap on any area not
     * consumed by a child hides the sheet.
     */
    protected View contentView;

    /**
     * Set for the duration of a fade and cleared in onAnimationEnd.
     */
    private ValueAnimator animator;

    private boolean animating;


    /**
     * 设置layout布局id
     */
    protected abstract int getContentId();

    /**
     * 绑定好所有需要使用的View资源
     */
    protected abstract void bindViews();


    /**
     * 初始化数据信息
     */
    protected abstract void initData();


    protected void init() {
        // May be null; when it is, no task is registered and the presenter calls are skipped.
        presenter = AppContext.getViewDelegate(this);
        // Released with the activity's tasks, which unregisters it from the EventBus.
        if (presenter != null) presenter.addTask(this);
        contentView = LayoutInflater.from(getContext()).inflate(getContentId(), this);
        contentView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // Views are bound before initData so the data step can fill them.
        bindViews();
        initData();
    }

    public void hide() {
        fade(false);
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isShowing() {
        // During a hide fade the view stays VISIBLE until the animation ends, so this still
        // returns true.
        return getVisibility()==VISIBLE;
    }

    public void hideIfShown() {
        if(isShowing() && !animating) {
            hide();
        }
    }

    public void show() {
        fade(true);
    }

    public void show2() {
        show();
    }

    private void fade(final boolean show) {
        // A call during a running fade is ignored, not queued; for example, show during a hide
        // leaves the sheet hidden.
        if(animating) {
            return;
        }
        // Alpha goes from 0 to 1 to show and from 1 to 0 to hide.
        ValueAnimator animator = show ? ValueAnimator.ofFloat(0, 1) : ValueAnimator.ofFloat(1, 0);
        this.animator = animator;
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float)animation.getAnimatedValue()).floatValue();
                setAlpha(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                if(show) {
                    // The view becomes visible at the start of a show so the fade-in can be seen,
                    // and the presenter learns of this sheet right away.
                    setVisibility(VISIBLE);
                    if (presenter != null) presenter.setBottomSheet(BaseBottomSheetView.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Alpha is reset to 1 after both directions, so a hidden sheet is GONE at full
                // alpha and the next show's first frame sets it back toward 0.
                setAlpha(1);
                BaseBottomSheetView.this.animator = null;
                animating = false;
                if(!show) {
                    // For a hide, the view becomes GONE and the presenter is cleared only once the
                    // fade-out has finished.
                    setVisibility(GONE);
                    if (presenter != null) presenter.setBottomSheet(null);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        animator.start();
        animating = true;
    }
}
