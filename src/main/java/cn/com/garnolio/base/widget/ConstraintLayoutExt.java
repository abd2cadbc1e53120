/*
 * An abstract ConstraintLayout base. In every constructor it fetches a delegate from AppContext
 * for this view, inflates the subclass's layout into itself, and then calls initViews followed by
 * initData. When ActivityRegistry reports that the activity finished, it drops the delegate and
 * unsubscribes from the default EventBus.
 */
package cn.com.garnolio.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import activity.ActivityRegistry;

import app.base.ActivityDelegate;

import app.util.AppContext;

import org.greenrobot.eventbus.EventBus;

/**
 * @fileName: ConstraintLayoutExt.java
 * @description: (包含Presenter)
 */
public abstract class ConstraintLayoutExt extends ConstraintLayout implements ActivityRegistry.Callback {
    protected ActivityDelegate presenter;
    protected View contentView;

    public ConstraintLayoutExt(Context context) {
        super(context);
        initLayout();
    }

    public ConstraintLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public ConstraintLayoutExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    protected void initLayout(){
        presenter = AppContext.getViewDelegate(this);
        // The subclass hooks run inside the superclass constructor, before the subclass's own
        // field initializers. A subclass field set in initViews can therefore be overwritten by
        // its initializer.
        contentView = LayoutInflater.from(getContext()).inflate(getContentId(), this);
        initViews();
        initData();
    }

    protected abstract int getContentId();
    protected abstract void initViews();
    protected abstract void initData();

    @Override
    public void onFinished() {
        // After this, presenter is null, so any subclass code that runs later must check it.
        presenter=null;
        // The check makes this step do nothing for layouts that never subscribed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
