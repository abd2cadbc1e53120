package pb;

import android.content.Context;

/**
 * Stand-in for the Firebase app initialisation: starts no service, only keeps the application
 * context for the other Firebase stand-ins (remote-config defaults are read from its resources).
 */
public class ServiceInitializer {
    private static Context appContext;

    public static void init(Context context, ServiceConfig config) {
        appContext = config != null ? config.context : context.getApplicationContext();
    }

    public static Context getContext() {
        if (appContext == null) {
            throw new IllegalStateException("ServiceInitializer.init has not run");
        }
        return appContext;
    }
}
