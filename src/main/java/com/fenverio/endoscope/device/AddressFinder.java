/*
 * Scans the device's network interfaces for a usable address and runs a delayed poll that notifies
 * a callback. isOnHotspotSubnet tests each non-loopback, non-link-local address against a fixed
 * prefix and, on a match, restarts a five-second poll. When the poll fires, the callback set
 * through setCallback receives null data and zero arguments.
 */
package com.fenverio.endoscope.device;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fenverio.utils.ResultCallback;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class AddressFinder {
    private Context context;
    private ResultCallback callback = null;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread
     * constructing this object, which must have one.
     */
    private Handler handler = new Handler();

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (callback != null) callback.process(null, 0, 0,0);
        }
    };

    public AddressFinder(Context context) {
        this.context = context;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Removing first means repeated calls restart the 5000 ms delay instead of queueing several
     * polls.
     */
    public void schedulePoll() {
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 5000);
    }

    /**
     * True when any address passes the prefix test; that match also schedules a poll as a side
     * effect.
     */
    public boolean isOnHotspotSubnet() {
        return findAddress(new ResultCallback() {
            @Override
            public Object process(Object data, int arg1, int arg2,int arg3) {
                return isHotspotAddress(data, arg1, arg2,arg3);
            }

            public Boolean isHotspotAddress(Object data, int arg1, int arg2,int arg3) {
                InetAddress address = (InetAddress) data;
                String value = address.getHostAddress();
                if (value.startsWith("192.168.4")) {
                    schedulePoll();
                    return true;
                }
                return false;
            }
        }) != null;
    }

    /**
     * Returns the first address the callback accepts as text, or null when none is accepted or
     * enumeration throws SocketException; loopback and link-local addresses never reach the
     * callback.
     */
    public static String findAddress(ResultCallback<Boolean> callback) {
        try {
            Enumeration en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                for (Enumeration enumIpAddr = ((NetworkInterface) en.nextElement()).getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress addr = (InetAddress) enumIpAddr.nextElement();
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress() &&
                            callback.process(addr, 0, 0, 0)) {
                        return addr.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("MediaServer", e.toString());
        }
        return null;
    }

}
