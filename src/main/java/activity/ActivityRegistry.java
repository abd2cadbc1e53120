/*
 * Holds one process-wide registry, reached through getInstance, that keeps the last Activity
 * passed to setActivity, a map from each registered delegate's Activity to that delegate, and a
 * string key-value store read and written through getValue and putValue.
 */
package activity;

import android.app.Activity;
import android.util.ArrayMap;

import app.base.ActivityDelegate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityRegistry {

    public interface Callback {
        public void onFinished();
    }

    /**
     * 最后设置的activity
     */
    private Activity activity;

    /**
     * 监听列表
     */
    private Map<String, List<Callback>> listenersByKey;

    /**
     * 记录已注册的ActivityDelegate
     */
    private Map<Activity, ActivityDelegate> registeredByActivity;

    /**
     * 动态设置的键值
     */
    private Map<String, String> stringStore;

    private static volatile ActivityRegistry instance = null;

    /**
     * Lazily creates the single instance on the first call; making the static method synchronized
     * keeps two concurrent first calls from building two instances.
     */
    public synchronized static ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }

    private ActivityRegistry() {
        listenersByKey = new LinkedHashMap<String, List<Callback>>();
        registeredByActivity = new ArrayMap<Activity, ActivityDelegate>();
        stringStore = new HashMap<String, String>();
    }

    /**
     * Returns null for a key that was never stored.
     */
    public String getValue(String key) {
        return stringStore.get(key);
    }

    public void putValue(String key, String val) {
        stringStore.put(key, val);
    }

    public void unregister(ActivityDelegate delegate) {
        registeredByActivity.remove(delegate.getActivity());
    }

    public void setActivity(Activity a) {
        activity = a;
    }

    /**
     * Keyed by delegate.getActivity(), so a second delegate for the same Activity replaces the
     * first, and unregister removes whichever delegate is stored for that Activity.
     */
    public void register(ActivityDelegate delegate) {
        registeredByActivity.put(delegate.getActivity(), delegate);
    }

    public void dispatchEvent(Object evt) {
        dispatchEventTo(evt, null);
    }

    public void dispatchEventTo(final Object evt, String sourceKey) {
        // 空实现
    }
}
