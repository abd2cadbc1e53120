/*
 * Sets the display cutout mode on window layout params to the given value.
 */
package app.screencap;

import android.view.WindowManager;

public final class WindowCutoutUtils {

    public static void setCutoutMode(WindowManager.LayoutParams layoutParams, int cutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = cutoutMode;
    }
}
