package app.startup;

import android.app.Application;
import android.content.Context;

/**
 * Start-up hooks of the application: attach runs in attachBaseContext (before AppContext exists,
 * so it must not use it), init in onCreate of the main process. Nothing needs preparing there
 * today; both are kept as the places for such work.
 */
public class AppInit {

    public static void attach(Context base) {
    }

    public static void init(Application application) {
    }
}
