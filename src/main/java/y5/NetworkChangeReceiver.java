/*
 * Turns connectivity broadcasts into a WifiChangedEvent on the default EventBus, so subscribers
 * learn of a network change without registering a receiver of their own.
 */
package y5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.data.model.WifiChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered for CONNECTIVITY_ACTION; tells the Wi-Fi transfer screen that the network changed.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is dropped, so only connectivity changes post the
        // event.
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            EventBus.getDefault().post(new WifiChangedEvent());
        }
    }
}
