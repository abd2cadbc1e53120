package com.hjq.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for XXPermissions, for the overlay permission: granted when the app may draw
 * overlays, else opens the system overlay setting for this package and checks again when the
 * activity resumes. Other permissions are only checked with checkSelfPermission.
 */
public final class XXPermissions {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        permissions.add(permission);
        return this;
    }

    /**
     * Without the overlay permission in the list nothing is requested from the user: a runtime
     * permission not yet held is reported denied at once, where XXPermissions would show the
     * system prompt.
     */
    public void request(OnPermissionCallback callback) {
        if (!permissions.contains(Permission.SYSTEM_ALERT_WINDOW) || Settings.canDrawOverlays(activity)) {
            report(callback);
            return;
        }
        Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    report(callback);
                }
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // If the activity is destroyed before it resumes, the callback is never called.
                if (destroyed == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }
        });
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /** Reports the granted part (all = nothing denied), then the denied part. */
    private void report(OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            (isGranted(permission) ? granted : denied).add(permission);
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            // never is always false here, whereas XXPermissions sets it when the user chose not to
            // be asked again.
            callback.onDenied(denied, false);
        }
    }

    private boolean isGranted(String permission) {
        return Permission.SYSTEM_ALERT_WINDOW.equals(permission) ? Settings.canDrawOverlays(activity)
                : activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
