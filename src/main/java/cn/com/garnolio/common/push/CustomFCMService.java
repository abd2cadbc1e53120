/*
 * Receives Firebase Cloud Messaging callbacks and turns a RemoteMessage into an FcmMsgData holding
 * route, title, body and message id. onMessageReceived builds that object and passes it to
 * AppSession.handlePushMessage. handleIntent builds the same object from the raw intent extras but
 * only logs it. The other overrides only delegate to the Firebase base class.
 */
package cn.com.garnolio.common.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.session.AppSession;

import cn.com.garnolio.common.push.model.FcmMsgData;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CustomFCMService extends FirebaseMessagingService {
    /**
     * A field stays unset when its source is absent. The route needs a non-empty route entry in
     * the data map, and title and body need a notification payload. The message id is copied as
     * is, even when it is null.
     */
    private FcmMsgData buildMsgData(RemoteMessage remoteMessage) {
        FcmMsgData fcmMsgData = new FcmMsgData();
        Map<String, String> map = remoteMessage.getData();
        if (map != null && map.size() > 0) {
            String route = map.get("route");
            if (!TextUtils.isEmpty(route)) {
                fcmMsgData.setRoute(route);
            }
        }
        if (remoteMessage.getNotification() != null) {
            fcmMsgData.setTitle(remoteMessage.getNotification().getTitle());
            fcmMsgData.setBody(remoteMessage.getNotification().getBody());
        }
        fcmMsgData.setMessageId(remoteMessage.getMessageId());
        return fcmMsgData;
    }

    @Override
    protected Intent getStartCommandIntent(Intent intent) {
        return super.getStartCommandIntent(intent);
    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Runs after the base class has processed the intent and wraps the intent extras in a new
        // RemoteMessage; the built object is only logged here.
        Bundle bundle = intent.getExtras();
        RemoteMessage remoteMessage = new RemoteMessage(bundle);
        FcmMsgData fcmMsgData = buildMsgData(remoteMessage);

        Log.i("zl", "=handleIntent=" + "fcmMsgData====" + fcmMsgData);
    }

    @Override
    public boolean handleIntentOnMainThread(Intent intent) {
        return super.handleIntentOnMainThread(intent);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        FcmMsgData fcmMsgData = buildMsgData(remoteMessage);
        // The log shows the raw data map rather than the built FcmMsgData.
        Log.i("zl", "=onMessageReceived=" + "=fcmMsgData==" + remoteMessage.getData());
        AppSession.handlePushMessage(fcmMsgData);
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }
}
