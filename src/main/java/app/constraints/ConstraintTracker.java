/*
 * Tracks one value of type T for a set of listeners: tracking starts when the first listener is
 * added and stops when the last one is removed. Subclasses supply readState, onTrackingStart and
 * onTrackingStop. addListener seeds the state with readState before calling onTrackingStart, and
 * setState pushes later changes. Listener-set and state updates happen under one lock, while
 * change notifications run on the task executor's background executor.
 */
package app.constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public abstract class ConstraintTracker<T> {
    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");

    protected final Context appContext;
    protected final TaskExecutor taskExecutor;

    private final Object lock = new Object();

    /**
     * Insertion-ordered and duplicate-free, so adding a listener that is already present does
     * nothing: it is neither notified again nor counted twice.
     */
    private final Set<ConstraintListener<T>> mListeners = new LinkedHashSet<>();

    T mCurrentState;

    ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        // Keeps the application context, so the tracker holds no reference to a shorter-lived
        // context that was passed in.
        appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    /**
     * Adds the given listener to the list.
     *
     * @param listener The listener to add
     * @see #removeListener(ConstraintListener)
     */
    public void addListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // 首次添加监控才触发初始化
            if (mListeners.add(listener)) {
                // A size of 1 right after a successful add means the set was empty, so the state
                // is read and tracking started only on that empty-to-nonempty transition.
                if (mListeners.size() == 1) {
                    // 初始化当前状态
                    mCurrentState = readState();
                    // 记录初始状态
                    Logger.get().debug(TAG, String.format("%s: initial state = %s", getClass().getSimpleName(), mCurrentState));

                    onTrackingStart();
                }

                // 将当前状态通知新添加的监听器
                listener.onConstraintChanged(mCurrentState);
            }
        }
    }

    /**
     * Removes the given listener from the list.
     *
     * @param listener The listener to remove
     * @see #addListener(ConstraintListener)
     */
    public void removeListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // 移除监控后，如果监控列表为空，则停止监控
            if (mListeners.remove(listener) && mListeners.isEmpty()) {
                onTrackingStop();
            }
        }
    }

    /**
     * Sets the latest state and dispatches it to the listeners if it changed.
     *
     * @param newState The new state
     */
    public void setState(final T newState) {
        synchronized (lock) {
            // The identity check covers two nulls, otherwise equals decides, so setting an equal
            // value dispatches nothing.
            if (mCurrentState == newState
                    || (mCurrentState != null && mCurrentState.equals(newState))) {
                return;
            }
            mCurrentState = newState;
            // The snapshot is taken under the lock, so later add or remove calls do not affect
            // this dispatch.
            final List<ConstraintListener<T>> listenersList = new ArrayList<>(mListeners);
            taskExecutor.getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // 重新分发状态
                    for (ConstraintListener<T> listener : listenersList) {
                        // Reads the field when the task runs rather than newState, so if another
                        // setState ran first, listeners receive the newer value.
                        listener.onConstraintChanged(mCurrentState);
                    }
                }
            });
        }
    }

    public abstract T readState();

    public abstract void onTrackingStart();

    public abstract void onTrackingStop();
}
