/*
 * Model for one list row: it stores the value handed to bind (the holder passes its view
 * component), the row's index and row count, and the ViewComponent class from which the adapter
 * derives its view type. When the adapter registers the row it sets host and adapter. It also adds
 * the row to the host's callbacks when shouldAttach returns true, so onFinished runs onRecycle and
 * then drops both references. Subclasses choose a key-based view type through usesKey and getKey,
 * and a grid span through spanSize.
 */
package adapter;

import app.base.ActivityDelegate;
import activity.ActivityRegistry;
import app.list.ViewComponent;

public abstract class BaseItem<T> implements ActivityRegistry.Callback {

    /**
     * Simple name of the runtime subclass, not of BaseItem.
     */
    public String name = getClass().getSimpleName();
    protected ActivityDelegate host;
    protected BaseRecyclerAdapter adapter;
    protected Class<? extends ViewComponent> viewClass;
    protected T data;
    /**
     * position is kept equal to the row's list index by the adapter's insert, remove and swap
     * methods; total is only refreshed on bind.
     */
    protected int position, total;
    protected String key;
    /**
     * Defaults to one cell; the two-argument constructor overrides it.
     */
    protected int spanSize = 1;

    @Override
    public void onFinished() {
        // onRecycle runs first so subclasses can still reach host and adapter while releasing.
        onRecycle();
        host = null;
        adapter = null;
    }

    /**
     * Runs when the row is released (removed or its host finished); release what it registered.
     */
    public void onRecycle() {
    }

    public void bind(T data, int iOffset, int iCount) {
        this.data = data;
        this.position = iOffset;
        this.total = iCount;
    }

    public boolean shouldAttach() {
        return true;
    }

    public String getKey() {
        return key;
    }

    public boolean usesKey() {
        // When a subclass returns true, the adapter gives every registered instance its own view
        // type, stored under getKey().
        return false;
    }

    public Class<? extends ViewComponent> getViewClass() {
        return viewClass;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSpanSize() {
        return spanSize;
    }

    public void setSpanSize(int spanSize) {
        this.spanSize = spanSize;
    }

    public BaseItem(Class<? extends ViewComponent> viewClass) {
        this.viewClass = viewClass;
    }

    public BaseItem(Class<? extends ViewComponent> viewClass, int spanSize) {
        this.viewClass = viewClass;
        this.spanSize = spanSize;
    }
}
