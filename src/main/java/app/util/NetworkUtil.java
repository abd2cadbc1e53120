/*
 * Reports the active network and whether Wi-Fi is connected with an IPv4 address assigned.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class NetworkUtil {

    /**
     * 获取当前的网络信息
     */
    public static NetworkInfo getActiveNetworkInfo() {
        // Returns null when no network is active, so callers must handle that case.
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info;
    }

    /**
     * WifiManager packs the address into an int with the first octet in the lowest byte, so
     * shifting right by 0, 8, 16 and 24 prints the octets in dotted order.
     */
    public static String getIpAddressString() {
        WifiManager wifiManager = (WifiManager)AppContext.getSystemServiceByName(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }

    /**
     * 判断是否已连接到Wifi网络
     */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        if(info == null){
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
            return !TextUtils.equals("0.0.0.0", getIpAddressString());
        }

        return false;
    }

}
