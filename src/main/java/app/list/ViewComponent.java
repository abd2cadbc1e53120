/*
 * Base for view components created by reflection. The static factories build an instance through
 * its public no-argument constructor, register it with an ActivityDelegate, and inflate or adopt a
 * view; attachView then runs findViews before setupViews. Subclasses supply the layout id and
 * those two hooks, and may read context inside them because it is assigned before attaching. The
 * factories differ in whether a parent is used, whether the view is added to it, and whether
 * clicks are intercepted.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import activity.ActivityRegistry;

import app.base.ActivityDelegate;
import app.util.ViewUtils;

public abstract class ViewComponent implements ActivityRegistry.Callback {
    /**
     * Set only through setViewHolder; this class never fills it itself.
     */
    protected RecyclerView.ViewHolder viewHolder;
    protected View view;

    public static <T extends ViewComponent> T createView(Class<T> component, ViewGroup parent, ActivityDelegate context) {
        // Uses the parent only for layout parameters, does not add the view to it, and intercepts
        // clicks.
        return inflateView(component, parent, context, true);
    }

    public static <T extends ViewComponent> T inflateView(Class<T> component, ViewGroup parent, ActivityDelegate context, boolean withAction) {
        if (component == null) {
            throw new IllegalArgumentException("clazz must not be null");
        }
        if (context == null) {
            throw new RuntimeException("ActivityContext can not be null!");
        }
        try {
            T item = (T) component.newInstance();
            //注册到context
            context.addTask(item);
            // context must be assigned before attachView, because subclasses build adapters from
            // it in findViews and setupViews.
            item.context = context;
            // Inflated with attachToRoot false, so the parent only supplies layout parameters and
            // adding the view is left to the caller.
            View content = LayoutInflater.from(context.getActivity()).inflate(item.getLayoutId(), parent, false);
            //移交Tag
            Object tag = parent != null ? parent.getTag() : null;
            if (tag != null) {
                content.setTag(tag);
                parent.setTag(null);
            }
            item.attachView(content, withAction);
            return item;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only after reflection failed and the cause was printed, e.g. for an abstract
        // class or one without an accessible no-argument constructor.
        throw new RuntimeException("can not get a new instance, is class and parameterless constructor public?");
    }

    /**
     * 创建（带View操作）
     */
    public static <T extends ViewComponent> T createAndAddView(Class<T> component, ViewGroup parent, boolean attach, ActivityDelegate context) {
        return createAndAddViewWithAttach(component, parent, attach, context, true);
    }

    public static <T extends ViewComponent> T createAndAddViewWithAttach(Class<T> component, ViewGroup parent, boolean attach, ActivityDelegate context, boolean withAction) {
        T item = ViewComponent.inflateView(component, parent, context, withAction);
        // With attach true the parent must be non-null, because the view is added to it.
        if (attach) {
            parent.addView(item.getView());
        }
        return item;
    }

    //仅new，不和parent关联，仅用View和Adapter等关联
    public static <T extends ViewComponent> T createDetached(Class<T> component, ActivityDelegate context) {
        // No parent and no click interceptor, for views that are handed to adapters.
        return inflateView(component, null, context, false);
    }

    public static <T extends ViewComponent> T createForView(Class<T> component, View view, ActivityDelegate context) {
        return createForViewWithAttach(component, view, context, true);
    }

    //不用指定布局
    public static <T extends ViewComponent> T createForViewWithAttach(Class<T> clazz, View content, ActivityDelegate context, boolean withAction) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz must not be null");
        }
        if (context == null) {
            throw new RuntimeException("ActivityContext can not be null!");
        }
        try {
            T item = clazz.newInstance();
            //注册到context
            context.addTask(item);
            item.context = context;
            // Wraps the given view as it is; getLayoutId is not consulted on this path.
            item.attachView(content, withAction);
            return item;
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("can not get a new instance, is class and parameterless constructor public?");
    }

    protected ActivityDelegate context;

    @Override
    public void onFinished() {
        // Clears the delegate once finished; later getContext calls return null.
        context = null;
    }

    protected void attachView(View content, boolean withAction) {
        this.view = content;
        //点击事件阻止
        if (withAction) {
            // An empty listener consumes clicks on this view so they do not fall through to views
            // behind it.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        // findViews must run before setupViews, which uses the views it found.
        findViews();
        setupViews();
    }

    public ActivityDelegate getContext() {
        return this.context;
    }

    public RecyclerView.ViewHolder getViewHolder() {
        return viewHolder;
    }

    public View getView() {
        return view;
    }

    /**
     * 设置View大小
     */
    public void setSize(int width, int height) {
        ViewUtils.setSize(view, width, height);
    }

    protected abstract void setupViews();

    protected abstract void findViews();

    protected abstract int getLayoutId();

    public void setViewHolder(RecyclerView.ViewHolder holder) {
        viewHolder = holder;
    }
}
