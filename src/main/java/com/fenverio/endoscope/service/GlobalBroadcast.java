/*
 * Receives Wi-Fi broadcasts, passes each intent first to the listeners registered on the app's
 * receiver instance, then hands network state changes to ScanDevice. The CopyOnWriteArrayList lets
 * listeners be added or removed while a dispatch iterates its snapshot.
 */
package com.fenverio.endoscope.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.fenverio.endoscope.AppContext;
import com.fenverio.utils.ResultCallback;

import java.util.concurrent.CopyOnWriteArrayList;

public class GlobalBroadcast extends BroadcastReceiver {
    // the screens that also hear each Wi-Fi broadcast (AppContext.getNetworkReceiver())
    private final CopyOnWriteArrayList<ResultCallback> listeners = new CopyOnWriteArrayList<ResultCallback>();

    public void addListener(ResultCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(ResultCallback listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the manifest's receiver is another object than the app's one that holds the listeners
        for (ResultCallback listener : AppContext.getInstance().getNetworkReceiver().listeners) {
            listener.process(intent, 0, 0, 0);
        }
        // getInstance starts the service when none exists and can still return null because
        // onCreate runs later, which is why the second lookup below is null-checked.
        ScanDevice scanDevice = ScanDevice.getInstance(context);
         // The intent's action must not be null; signal-strength changes are ignored.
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
