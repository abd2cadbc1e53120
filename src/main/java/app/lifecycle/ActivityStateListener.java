package app.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity lifecycle hooks a panel registers through ActivityDelegate.addPlugin. Every hook does
 * nothing by default; override the ones needed. PluginHost calls each plugin in turn and does not
 * stop on a true result.
 */
public abstract class ActivityStateListener {

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean onActivityResumed(Activity activity) {
        return false;
    }

    public boolean onActivitySaveInstanceState(Activity activity, Bundle outState) {
        return false;
    }

    public void onStart(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onRestoreState(Bundle savedState) {
    }
}
