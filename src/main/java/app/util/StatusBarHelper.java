package app.util;

import android.app.Activity;
import android.graphics.Color;

import androidx.core.view.WindowCompat;

public class StatusBarHelper {

    /**
     * Lets the content draw under a transparent status bar.
     */
    public static void applyBlur(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
}
