package com.fenverio.endoscope.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class GlobalBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ScanDevice scanDevice = ScanDevice.getInstance(context);
         if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)){

        }
        else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
             scanDevice = ScanDevice.getInstance(context);
             if (scanDevice != null) {
                 scanDevice.handleWifiEvent(context, intent);
             }
        }
    }
}
