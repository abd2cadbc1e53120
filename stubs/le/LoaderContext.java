package le;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the media picker's entry point (PictureSelector's PictureSelector.create): only
 * holds the activity the picker was opened from.
 */
public final class LoaderContext {
    private final WeakReference<Activity> activity;

    private LoaderContext(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public static LoaderContext from(Activity activity) {
        return new LoaderContext(activity);
    }
}
