/*
 * Logs a named analytics event with no parameters through Firebase Analytics, using the shared
 * application context.
 */
package app.util;

import android.annotation.SuppressLint;

import com.google.firebase.analytics.FirebaseAnalytics;

@SuppressLint("MissingPermission")
public class AnalyticsHelper
{
    public static void logEvent(String msg)
    {
        FirebaseAnalytics.getInstance(AppContext.getContext()).logEvent(msg, null);
    }
}
