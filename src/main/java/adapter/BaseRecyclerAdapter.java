/*
 * RecyclerView adapter over a list of BaseItem rows, each naming the ViewComponent class that
 * draws it. registerItem gives each row a view-type number and creates an ItemViewFactory for it.
 * getItemViewType finds that number by the row's key or view class name. onCreateViewHolder asks
 * the matching factory for a holder, and onBindViewHolder hands the holder the index, row and
 * count. Every mutator keeps each row's stored position equal to its list index and adds rows to,
 * or removes them from, the host's callbacks. The adapter registers itself with the host in its
 * constructor, so onFinished clears its state when the host finishes.
 */
package adapter;

import android.util.Log;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.base.ActivityDelegate;
import activity.ActivityRegistry;

public class BaseRecyclerAdapter<T extends BaseItem>
        extends RecyclerView.Adapter<ItemViewFactory.ItemHolder>
        implements ActivityRegistry.Callback {

    public String tag = "BaseRecyclerAdapter";

    // use this to instantiate view holder
    private HashMap<Integer, ItemViewFactory> viewHolderFactories = new HashMap<>();
    // maps view class names to view types
    private HashMap<String, Integer> typeIdsByName = new HashMap<>();
    /**
     * Incremented once per registered row, even when an unkeyed row's class already has a type, so
     * the first row gets 1 and ids can skip values.
     */
    private AtomicInteger nextViewType = new AtomicInteger(0);

    // maps item keys to view types, used for items that distinguish themselves by key
    private Map<String, Integer> typeIdsByKey = new HashMap<>();
    private List<T> items = new ArrayList<>();
    protected ActivityDelegate host;

    public BaseRecyclerAdapter(ActivityDelegate host) {
        this.host = host;
        host.addTask(this);
    }

    /**
     * Must run before a row enters the list, or getItemViewType finds no type for it; needs host
     * to be non-null. Example with rows A(ViewX), B(ViewX), C(ViewY): the counter becomes 1 and
     * ViewX maps to 1; the counter becomes 2 and B reuses 1; the counter becomes 3 and ViewY maps
     * to 3. A keyed row always gets a fresh type and factory, and a repeated key maps to the
     * latest one.
     */
    private void registerItem(BaseItem item) {
        nextViewType.getAndIncrement();

        if (item.shouldAttach()) {
            host.addTask(item);
        }

        // give item necessary info
        item.host = host;
        item.adapter = this;

        Class itemClass = item.getViewClass();
        String name = itemClass.getName();

        if (item.usesKey()) {
            // retrieve keys
            String key = item.getKey();
            typeIdsByKey.put(key, nextViewType.intValue());
            viewHolderFactories.put(nextViewType.intValue(), new ItemViewFactory(nextViewType.intValue(), item.getViewClass()));
        } else {//不区分key的情况下，还是按照viewClass的class类来区分，即同一种view只创建一个factory
            if (!typeIdsByName.containsKey(name)) {
                typeIdsByName.put(name, nextViewType.intValue());
                viewHolderFactories.put(nextViewType.intValue(), new ItemViewFactory(nextViewType.intValue(), item.getViewClass()));
            }
        }
    }

    private void registerItems(List<T> items) {
        // A null list registers nothing.
        for (int i = 0, size = items != null ? items.size() : 0; i < size; i++) {
            registerItem(items.get(i));
        }
    }

    /**
     * Each row is removed from the host's callbacks before the list empties; the type maps and
     * factories are kept for reuse.
     */
    private void clearItems() {
        for (int i = 0, size = getItemCount(); i < size; i++) {
            host.removeTask(getItem(i));
        }
        items.clear();
    }

    public synchronized void add(T item) {
        addAt(item, items.size());
    }

    public synchronized void addAt(T item, int where) {
        insert(item, where, true);
    }

    /**
     * A null item is ignored. Rows after where move up one: inserting at 1 into a0, b1, c2 gives
     * a0, new1, b2, c3. With update false the caller must notify the RecyclerView itself.
     */
    public synchronized void insert(T item, int where, boolean update) {
        if (item == null) {
            return;
        }
        registerItem(item);
        items.add(where, item);
        item.setPosition(where);
        int size = items.size();
        for (int i = where+1; i < size; i++) {
            T data = getItem(i);
            data.setPosition(data.position+1);
        }
        if (update) {
            notifyItemInserted(where);
        }
    }

    public synchronized void addAll(List<T> data) {
        addAllAt(data, items.size());
    }

    @Override
    public void onFinished() {
        // Only key-based types are dropped; the class-name types and factories stay.
        typeIdsByKey.clear();
        items.clear();
        host = null;
    }

    public synchronized void addAllAt(List<T> data, int where) {
        insertAll(data, where, true);
    }

    public synchronized void insertAll(List<T> data, int where, boolean update) {
        if (data == null) {
            return;
        }
        registerItems(data);
        items.addAll(where, data);
        // Every row from where to the end gets its index as its position, which covers both the
        // new and the shifted rows.
        for (int i = where, size = items.size(); i < size; i++) {
            getItem(i).setPosition(i);
        }
        if (update) {
            notifyDataSetChanged();
        }
    }

    @Override
    public synchronized int getItemCount() {
        return items.size();
    }

    /**
     * 同一个item的view必须只有一套holder和factory
     *
     * @param i 是index
     * @return 该位置item对应的view类型
     */
    @Override
    public final int getItemViewType(int i) {
        // Relies on every row having gone through registerItem; a missing map entry fails when the
        // null Integer is unboxed.
        BaseItem item = items.get(i);
        if (item.usesKey()) {
            return typeIdsByKey.get(item.getKey());
        }
        return typeIdsByName.get(item.getViewClass().getName());
    }

    public synchronized void clear() {
        clearItems();
        notifyDataSetChanged();
    }

    // WARNING: don't add/remove elements from this list
    public synchronized List<T> getItems() {
        return items;
    }

    public synchronized T getItem(int i) {
        return items.get(i);
    }

    /**
     * Keeps only the last row: all earlier rows leave the host's callbacks. With zero or one row
     * it only notifies.
     */
    public synchronized void trimToLast() {
        int size = items.size();
        if (size > 1) {
            for (int i = 0, last = size - 1; i < last; i++) {
                BaseItem item = getItem(i);
                host.removeTask(item);
            }
            // items becomes a subList view backed by the previous list.
            items = items.subList(size - 1,size);
        }
        notifyDataSetChanged();
    }

    /**
     * 将position和item总数作为bind的参数一并传递进去，bind的时候当前index就是bind方法的position
     */
    @Override
    public final void onBindViewHolder(ItemViewFactory.ItemHolder itemHolder, int i) {
        try {
            // An exception while binding is printed and swallowed, so it does not leave this
            // method.
            itemHolder.bind(i, getItem(i), getItemCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final ItemViewFactory.ItemHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        ItemViewFactory factory = viewHolderFactories.get(type);
        if (factory == null) {
            return null;
        }
        return factory.createHolder(viewGroup, host);//这里会创建view
    }

    public synchronized void removeAt(int position) {
        // Positions after the removed row drop by one before the removal, so they match the
        // indexes they will have afterwards.
        for (int i = position + 1, size = getItemCount(); i < size; i++) {
            T data = getItem(i);
            data.setPosition(data.position-1);
            Log.i("zl", "===remove===" + data.getPosition());
        }
        BaseItem item = items.remove(position);
        host.removeTask(item);
        notifyItemRemoved(position);
    }

    public synchronized void remove(T t){
        // If t is absent, indexOf gives -1, remove returns false and no position changes, yet the
        // whole list is still redrawn.
        int where = items.indexOf(t);
        if (items.remove(t)) {
            host.removeTask(t);
            // After removal, index where holds the row that followed t, so the decrement starts
            // there.
            for (int i = where, size = getItemCount(); i < size; i++) {
                T data = getItem(i);
                data.setPosition(data.position-1);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Not synchronized, unlike the other mutators. Old rows leave the host's callbacks before the
     * new ones are registered.
     */
    public void replaceAll(List<T> data, boolean notify) {
        clearItems();
        registerItems(data);
        // Null data leaves the adapter empty. Each stored position starts as its list index.
        if (data != null) {
            items.addAll(data);
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setPosition(i);
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public synchronized void swap(int from, int to) {
        // Both the list entries and their stored positions are exchanged, so each row's position
        // still equals its index.
        BaseItem p1=items.get(to);
        BaseItem p2=items.get(from);
        p2.setPosition(to);
        p1.setPosition(from);

        items.set(from,(T)p1);
        items.set(to,(T)p2);

        notifyItemMoved(from, to);
    }
}
