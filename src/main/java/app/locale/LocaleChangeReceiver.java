/*
 * Reloads translations when the system locale changes or the app broadcasts its own switch action,
 * using the context stored at construction rather than the one passed to onReceive.
 */
package app.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

public final class LocaleChangeReceiver extends BroadcastReceiver {
    final Context appContext;

    LocaleChangeReceiver(Context ctx) {
        super();
        appContext = ctx;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Context ctx = appContext;
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()) || "ACTION_SWITCH_LOCALE_LANGUAGE".equals(intent.getAction())) {

                // The new path becomes current before the load finishes, so lookups find text at
                // once only if that locale was cached earlier.
                LocaleManager.setCurrentLocale(LocaleManager.getLocalePath(LocaleManager.INSTANCE));

                LocaleManager instance = LocaleManager.INSTANCE;
                AssetManager assets = ctx.getAssets();
                instance.loadAssetsAsync(assets, LocaleManager.getCurrentLocale());
            }
        }

    }
}
