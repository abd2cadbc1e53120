// Stand-in for the engine's logger: writes to android.util.Log (level 0 error, 1 warning, 2 message, 3 debug).
package app.model;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Engine";

    public static void log(String msg, int level) {
        if (level <= 0) {
            Log.e(TAG, msg);
        } else if (level == 1) {
            Log.w(TAG, msg);
        } else if (level == 2) {
            Log.i(TAG, msg);
        } else if (isDebug()) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        log(msg, 2);
    }

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isDebugEnabled() {
        return isDebug();
    }

    public static void exception(Throwable e, int level) {
        Log.e(TAG, "level " + level, e);
    }
}
