package app.session;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.router.core.Router;
import app.util.AppContext;

import cn.com.garnolio.common.push.model.FcmMsgData;

/**
 * Tracks whether the main screen is alive and carries push routes to it. A tapped push opens the
 * splash screen with the route in EXTRA_ROUTE: handleIntent navigates at once when the main screen
 * already runs, otherwise the route waits until start() is called by the main screen.
 */
public class AppSession implements Application.ActivityLifecycleCallbacks {
    public static final String EXTRA_ROUTE = "route";
    private static final String PUSH_CHANNEL_ID = "push_channel_id";
    private static final int PUSH_NOTIFICATION_ID = 20;

    private static volatile AppSession instance;

    private String mainActivityName;
    private String splashActivityName;
    private int iconRes;
    private int mainAliveCount;
    private String pendingRoute;

    public static class Builder {
        private String mainActivityName;
        private String splashActivityName;
        private int iconRes;

        public Builder setMainActivityName(String name) {
            this.mainActivityName = name;
            return this;
        }

        public Builder setSplashActivityName(String name) {
            this.splashActivityName = name;
            return this;
        }

        public Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }
    }

    public static void init() {
        getInstance();
    }

    public static AppSession getInstance() {
        if (instance == null) {
            synchronized (AppSession.class) {
                if (instance == null) {
                    instance = new AppSession();
                }
            }
        }
        return instance;
    }

    private AppSession() {
    }

    public void configure(Builder builder) {
        mainActivityName = builder.mainActivityName;
        splashActivityName = builder.splashActivityName;
        iconRes = builder.iconRes;
    }

    /**
     * True while the main screen exists.
     */
    public boolean isLoggedIn() {
        return mainAliveCount > 0;
    }

    /**
     * Returns true when the intent's route was handled here (the caller then just closes). Without
     * a route, or while the main screen is not up yet, returns false; a route is kept for start().
     */
    public static boolean handleIntent(Intent intent, Activity activity) {
        String route = intent != null ? intent.getStringExtra(EXTRA_ROUTE) : null;
        if (TextUtils.isEmpty(route)) {
            return false;
        }
        AppSession session = getInstance();
        if (session.isLoggedIn()) {
            return Router.getInstance().navigate(activity, route);
        }
        session.pendingRoute = route;
        return false;
    }

    /**
     * Called by the main screen once it is shown: follows a route left by handleIntent.
     */
    public void start(Activity activity) {
        String route = pendingRoute;
        pendingRoute = null;
        if (!TextUtils.isEmpty(route)) {
            Router.getInstance().navigate(activity, route);
        }
    }

    /**
     * Shows the push as a notification that opens the splash screen with its route.
     */
    public static void handlePushMessage(FcmMsgData data) {
        AppSession session = getInstance();
        Context context = AppContext.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(PUSH_CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, session.splashActivityName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(data.getRoute())) {
            intent.putExtra(EXTRA_ROUTE, data.getRoute());
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
                .setSmallIcon(session.iconRes)
                .setContentTitle(data.getTitle())
                .setContentText(data.getBody())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(PUSH_NOTIFICATION_ID, builder.build());
    }

    private boolean isMain(Activity activity) {
        return TextUtils.equals(activity.getClass().getName(), mainActivityName);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isMain(activity)) {
            mainAliveCount++;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isMain(activity)) {
            mainAliveCount--;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
