package pb;

import android.content.Context;

/**
 * Stand-in for the Firebase app options: there are no keys to read, so it only carries the
 * application context.
 */
public class ServiceConfig {
    final Context context;

    private ServiceConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ServiceConfig create(Context context) {
        return new ServiceConfig(context);
    }
}
