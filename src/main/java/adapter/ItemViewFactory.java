/*
 * Builds RecyclerView holders for one view type. createHolder makes a ViewComponent of the stored
 * class through ViewComponent.createView with the container and host, and wraps it in an
 * ItemHolder carrying the type. The holder links itself back into the component with
 * setViewHolder. On bind it tags the root view with the index and passes the component, index and
 * count to the row's bind.
 */
package adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.base.ActivityDelegate;
import activity.ActivityRegistry;
import app.list.ViewComponent;

/**
 * 为一种view类型创建ViewHolder
 */
public class ItemViewFactory<V extends ViewComponent> implements ActivityRegistry.Callback {

    protected final Class<V> holderClass;
    protected final int viewType;

    @Override
    public void onFinished() {

    }

    public ItemViewFactory(int viewType, Class<V> holderClass) {
        this.viewType = viewType;
        this.holderClass = holderClass;
    }

    public ItemHolder createHolder(ViewGroup viewGroup, ActivityDelegate activity) {
        ViewComponent view = ViewComponent.createView(holderClass, viewGroup, activity);
        return new ItemHolder(view, viewType);
    }

    public static class ItemHolder<V extends ViewComponent> extends RecyclerView.ViewHolder {
        V view;
        int viewType;

        public ItemHolder(V view, int viewType) {
            // The component's root view becomes the holder's itemView.
            super(view.getView());
            this.view = view;
            this.viewType = viewType;
            view.setViewHolder(this);
        }

        public void bind(int index, BaseItem<V> item, int count) {
            // The index is stored as an Integer tag on the root view.
            view.getView().setTag(index);
            item.bind(view, index, count);
        }
    }
}
