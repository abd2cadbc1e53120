/*
 * Keeps the DownloadManager server running inside an Android foreground service that is driven by
 * integer commands. onStartCommand reads the "ARG_MSG" extra of each start intent and passes it to
 * a main-looper Handler. The handler starts the server, posts the notification, or stops the
 * server and the service. The notification from createNotificationBuilder is first shown through
 * startForeground in onCreate, then reposted or cancelled under the same id 10, so there is only
 * ever one notification. onCreate must create the handler before onStartCommand uses it.
 */
package cn.com.garnolio.tailor.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.home.MainActivity;

import app.util.AppContext;

import app.task.DownloadManager;

public class HttpForgroundService extends Service {

    /**
     * Created in onCreate on the main looper. Both onStartCommand and the handler itself post
     * command codes to it, so commands run one at a time in the order they arrive.
     */
    private Handler handler;
    int count = 0;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Builds the notification used both by startForeground and by the later notify call. On
     * Android O and later it first registers the "http_server_channel_id" channel, because the
     * builder's channel id only takes effect there. Tapping the notification opens MainActivity
     * through a PendingIntent with request code 1.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        NotificationManager notificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "http_server_channel_id";
        String channelName = "http_server_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(2131165590);
        builder.setContentTitle(AppContext.getString(R.string.ta_local_service));
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        Intent intent = new Intent(this, MainActivity.class);
        int flag = 0;
        // Android S and later require a PendingIntent to declare its mutability, so FLAG_IMMUTABLE
        // is used there. Older releases get FLAG_UPDATE_CURRENT, which refreshes the extras of an
        // existing matching PendingIntent.
        if (AppContext.isSOrLater()) {
            flag = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, flag);
        builder.setContentIntent(pendingIntent);
        return builder;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs on the main looper, so the server starts and stops on the main thread. Any
        // exception is printed and swallowed; if case 1 fails to start, message 2 is never sent
        // and the service stops.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                try {
                    // 1: start the server, 2: show the notification, 3: stop the server and this service
                    switch (msg.what) {
                        case 1:
                            DownloadManager.getInstance().start();
                            // start() returns without a server when it cannot listen.
                            if (!DownloadManager.getInstance().isRunning()) {
                                stopSelf();
                                break;
                            }
                            // The notification is posted as a separate message, and only after
                            // isRunning() confirms the start.
                            handler.sendEmptyMessage(2);
                            break;
                        case 2:
                            NotificationManager notificationManager = (NotificationManager) AppContext.getSystemServiceByName(Context.NOTIFICATION_SERVICE);
                            // This uses id 10, the same id as startForeground, so it replaces the
                            // foreground notification instead of adding a second one.
                            notificationManager.notify(10, createNotificationBuilder().build());
                            break;
                        case 3:
                            DownloadManager.getInstance().stop();
                            // Drops any message 2 still in the queue, so it cannot repost
                            // notification 10 after the cancel below.
                            handler.removeMessages(2);
                            NotificationManager manager = (NotificationManager) AppContext.getSystemServiceByName(Context.NOTIFICATION_SERVICE);
                            manager.cancel(10);
                            stopSelf();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (msg.what == 1) {
                        stopSelf();
                    }
                }
            }
        };
        // Going foreground happens in onCreate, before any command is handled. This means a
        // service started with startForegroundService promotes itself before the server starts.
        notificationBuilder = createNotificationBuilder();
        Notification notification = notificationBuilder.build();
        // API 29 added the startForeground overload that also takes a foreground service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(10, notification, 1);
        } else {
            startForeground(10, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing extra gives -1, which matches no case and is ignored. A null intent, as on
            // a sticky restart, sends message 1, so the server is started again.
            int msg = intent.getIntExtra("ARG_MSG", -1);
            handler.sendEmptyMessage(msg);
        } else {
            handler.sendEmptyMessage(1);
        }
        return START_STICKY;
    }


}
