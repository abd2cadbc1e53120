package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.lifecycle.ActivityStateListener;

/**
 * Holds the plugins of one activity and forwards its lifecycle to them in the order they were
 * added. Each dispatch walks a copy of the list, so a plugin may add or remove plugins from its
 * own callback.
 */
public class PluginHost {
    private Activity activity;
    private final List<ActivityStateListener> plugins = new ArrayList<>();

    public PluginHost(Activity activity) {
        this.activity = activity;
    }

    public synchronized void addPlugin(ActivityStateListener plugin) {
        if (plugin != null && !plugins.contains(plugin)) {
            plugins.add(plugin);
        }
    }

    public synchronized void removePlugin(ActivityStateListener plugin) {
        plugins.remove(plugin);
    }

    private synchronized List<ActivityStateListener> snapshot() {
        return new ArrayList<>(plugins);
    }

    public void restoreState(Bundle savedState) {
        for (ActivityStateListener plugin : snapshot()) {
            plugin.onRestoreState(savedState);
        }
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityStateListener plugin : snapshot()) {
            plugin.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void dispatchStart() {
        for (ActivityStateListener plugin : snapshot()) {
            plugin.onStart(activity);
        }
    }

    public void dispatchResume() {
        for (ActivityStateListener plugin : snapshot()) {
            plugin.onActivityResumed(activity);
        }
    }

    public void dispatchPause() {
        for (ActivityStateListener plugin : snapshot()) {
            plugin.onPause(activity);
        }
    }

    public void dispatchStop() {
        for (ActivityStateListener plugin : snapshot()) {
            plugin.onStop(activity);
        }
    }

    public void dispatchSaveState(Bundle outState) {
        for (ActivityStateListener plugin : snapshot()) {
            plugin.onActivitySaveInstanceState(activity, outState);
        }
    }

    public void dispatchDestroy() {
        for (ActivityStateListener plugin : snapshot()) {
            plugin.onDestroy(activity);
        }
    }

    /**
     * Drops every plugin and the activity; call after dispatchDestroy.
     */
    public synchronized void releaseResources() {
        plugins.clear();
        activity = null;
    }
}
