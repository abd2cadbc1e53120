package df;

import android.os.Build;

/**
 * Stand-in for the media picker's SDK version checks.
 */
public final class SdkVersionUtils {
    private SdkVersionUtils() {
    }

    /** Android 10 (Q) or later. */
    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
