package com.fenverio.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The phone's own address on the Wi-Fi network the board is on.
 */
public class NetUtils {

    /** The Wi-Fi address in dotted form ("0.0.0.0" when not connected). */
    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
