/*
 * Foreground service that keeps screen recording running and turns numbered commands into
 * ScreenRecordManager calls. Commands arrive as the ARG_MSG extra of start intents and pass
 * through a Handler on the main looper. Command 0 builds a MediaProjection from the consent result
 * intent; 1 starts, 2 pauses and 4 resumes recording, and 3 stops recording and then the service.
 * Each command also rewrites the text of the single notification, id 12, which is built in
 * onCreate and first shown by startForeground. On Android 10 and later a projection must come from
 * a foreground service of the media projection type, so the service must be started before command
 * 0 is sent.
 */
package cn.com.garnolio.tailor.video.screencap;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.screencap.ScreenRecordManager;
import app.util.AppContext;

import cn.com.garnolio.tailor.R;

public class ScreenCaptureService extends Service {
    /**
     * Handles every command on the main thread, so commands run one at a time in arrival order.
     */
    private Handler messageHandler;
    /**
     * Built once in onCreate and reused, so each state change only replaces the content text.
     */
    private NotificationCompat.Builder notificationBuilder;


    private static void notifyRecording(ScreenCaptureService service) {
        service.showRecordingNotification();
    }

    private static void notifyPaused(ScreenCaptureService service) {
        service.showPausedNotification();
    }

    private static void notifyEnded(ScreenCaptureService service) {
        service.showEndNotification();
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        String CHANNEL_ID = "ta_cap_channel_id";
        String CHANNEL_NAME = "ta_cap_channel";
        Context context = AppContext.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);

        int ver = Build.VERSION.SDK_INT;
        // Notification channels exist from API 26; creating one whose id already exists keeps the
        // user's settings for it.
        if (ver >= 26) {
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(2131165596);
        builder.setContentTitle(AppContext.getString(R.string.ta_tools_screen_cap));
        builder.setContentText(AppContext.getString(R.string.ta_tools_screen_cap_ready));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        return builder;
    }

    private void showRecordingNotification() {
        NotificationManager notificationManager = (NotificationManager) AppContext.getSystemServiceByName(Service.NOTIFICATION_SERVICE);
        notificationBuilder.setContentText(AppContext.getString(R.string.ta_tools_screen_cap_ing));
        // Same id as the foreground notification, so this replaces its text instead of adding a
        // second notification.
        final int NOTIFICATION_ID = 12;
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void showPausedNotification() {
        NotificationManager notificationManager = (NotificationManager) AppContext.getSystemServiceByName(Service.NOTIFICATION_SERVICE);
        notificationBuilder.setContentText(AppContext.getString(R.string.ta_tools_screen_cap_pause));
        final int NOTIFICATION_ID = 12;
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void showEndNotification() {
        NotificationManager notificationManager = (NotificationManager) AppContext.getSystemServiceByName(Service.NOTIFICATION_SERVICE);
        notificationBuilder.setContentText(AppContext.getString(R.string.ta_tools_screen_cap_end));
        final int NOTIFICATION_ID = 12;
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                try {
                    // 0: projection granted, 1: start, 2: pause, 3: stop, 4: resume
                    switch (msg.what) {
                        case 0: {
                            // msg.obj holds the consent activity's result intent; the result code
                            // is always passed as RESULT_OK.
                            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                            MediaProjection mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) msg.obj);
                            ScreenRecordManager manager = ScreenRecordManager.getInstance();
                            manager.setProjection(mediaProjection);
                            break;
                        }
                        case 1: {
                            // The notification is updated before the recorder call, so it shows
                            // the new state even if that call throws.
                            ScreenCaptureService.notifyRecording(ScreenCaptureService.this);
                            ScreenRecordManager.getInstance().startRecording();
                            break;
                        }
                        case 4: {
                            ScreenCaptureService.notifyRecording(ScreenCaptureService.this);
                            ScreenRecordManager.getInstance().resumeRecording();
                            break;
                        }
                        case 3: {
                            ScreenCaptureService.notifyEnded(ScreenCaptureService.this);
                            ScreenRecordManager.getInstance().stopRecording();
                            // Stops itself once recording ends; onDestroy then removes the
                            // notification.
                            AppContext.stopServiceByClass(ScreenCaptureService.class);
                            break;
                        }
                        case 2: {
                            ScreenCaptureService.notifyPaused(ScreenCaptureService.this);
                            ScreenRecordManager.getInstance().pauseRecording();
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Any failure is printed and swallowed, so a bad command cannot crash the main
                    // thread.
                    e.printStackTrace();
                }
            }
        };

        // The builder must exist before startForeground, which needs a notification, and before
        // any command updates it.
        notificationBuilder = createNotificationBuilder();
        final int NOTIFICATION_ID = 12;
        Notification notification = notificationBuilder.build();
        try {
            // From Android 10 the foreground type must be given for media projection use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type2 = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                startForeground(NOTIFICATION_ID, notification, type2);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // If entering the foreground fails, the error is only printed and the service keeps
            // running.
            e.printStackTrace();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // true removes the notification together with the foreground state.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("zl", "===onStartCommand==" + intent);
        // A null intent, as on a system restart, sends no command.
        if (intent != null) {
            // A missing ARG_MSG gives -1, which the handler's default case ignores.
            int msgId = intent.getIntExtra("ARG_MSG", -1);
            if (msgId == 0) {
                Message msg = Message.obtain();
                msg.what = msgId;
                Intent projectionIntent = (Intent) intent.getParcelableExtra("cap_result_intent");
                msg.obj = projectionIntent;
                messageHandler.sendMessage(msg);
            } else {
                messageHandler.sendEmptyMessage(msgId);
            }
        }
        // The default return asks the system to restart the service if it is killed.
        return super.onStartCommand(intent, flags, startId);
    }
}
