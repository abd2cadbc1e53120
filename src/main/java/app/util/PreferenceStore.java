/*
 * Caches one store per preference name, so every getInstance call with the same name returns the
 * same wrapper around that SharedPreferences file.
 */
package app.util;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Named string store backed by SharedPreferences.
 */
public class PreferenceStore {
    /**
     * Only getInstance touches this map, and it is synchronized, which keeps concurrent first
     * calls from creating two stores.
     */
    private static final Map<String, PreferenceStore> stores = new HashMap<>();

    private final SharedPreferences prefs;

    public static synchronized PreferenceStore getInstance(String name) {
        PreferenceStore store = stores.get(name);
        if (store == null) {
            store = new PreferenceStore(AppContext.getPrefs(name));
            stores.put(name, store);
        }
        return store;
    }

    private PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void put(String key, String value) {
        // apply() updates memory at once and writes to disk in the background.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Null when nothing is stored under key.
     */
    public String getString(String key) {
        return prefs.getString(key, null);
    }
}
