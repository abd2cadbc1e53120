package com.hjq.permissions;

import android.Manifest;

/**
 * Stand-in for XXPermissions' permission names.
 */
public final class Permission {
    public static final String SYSTEM_ALERT_WINDOW = Manifest.permission.SYSTEM_ALERT_WINDOW;

    private Permission() {
    }
}
