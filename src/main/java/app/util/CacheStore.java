package app.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Persistent cache of JSON arrays, one SharedPreferences file per cache name.
 */
public class CacheStore {
    private static final String DEFAULT_NAME = "CACHE_DEFAULT";

    private final SharedPreferences prefs;

    public static CacheStore defaultCache() {
        return open(DEFAULT_NAME);
    }

    public static CacheStore open(String name) {
        return new CacheStore(AppContext.getPrefs(name));
    }

    private CacheStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void putJsonArray(String key, JSONArray array) {
        prefs.edit().putString(key, array.toString()).apply();
    }

    /**
     * Null when nothing (or no valid array) is stored under key.
     */
    public JSONArray getJsonArray(String key) {
        String text = prefs.getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
