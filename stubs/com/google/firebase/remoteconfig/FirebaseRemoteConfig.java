package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pb.ServiceInitializer;

/**
 * Stand-in for Firebase Remote Config: no network; values are the defaults parsed from the
 * app's defaults XML (defaultsMap/entry/key/value), and a fetch activates nothing.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The default for the key, or "" when there is none (as the real SDK answers). */
    public String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return new Task<>(null);
    }

    public Task<Void> setDefaultsAsync(int xmlResId) {
        try (XmlResourceParser parser = ServiceInitializer.getContext().getResources().getXml(xmlResId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key.trim(), value != null ? value : "");
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.w("FirebaseRemoteConfig", "defaults not read", e);
        }
        return new Task<>(null);
    }

    /** Nothing is fetched, so nothing new is activated: a completed task with false. */
    public Task<Boolean> fetchAndActivate() {
        return new Task<>(Boolean.FALSE);
    }
}
