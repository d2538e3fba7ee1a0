/*
 * The client side of AccessoryService. bind() binds the service, and on connection it registers
 * listener so the service can push data back. Incoming buffers that start with "prt:" are routed
 * by a seven-digit id to the callbacks map. "connect:" and "discont" buffers are dropped, and all
 * others go to onDataReceived. When the service reports the accessory open through flush(), the
 * callback from setCallback is filed under 8080 and two frames are sent. unbind calls start() so
 * the service forgets the return binder, then unbinds.
 */
package com.fenverio.utils.Proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.fenverio.utils.ProcessCallback;
import com.fenverio.video.ftrbase.AccessoryAidlInterface;
import com.fenverio.video.ftrbase.AccessoryReturnAidlInterface;

import java.util.HashMap;

public abstract class ServiceBinder {
    boolean bound;

    ServiceConnection connection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("", "### aidl disconnected.") ;
        }
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("", "### aidl onServiceConnected.     service : " + service.getClass().getName());

            remoteService = AccessoryAidlInterface.AccessoryAidlStub.asInterface(service) ;
            try {
                // Only after this registration does the service hold a return binder, so flush()
                // and sendData reach this client.
                remoteService.registerBinder(listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            Log.d("", "### after asInterface : " + remoteService.getClass().getName());
        }
    };

    IBinder listener = new AccessoryReturnAidlInterface.AccessoryReturnAidlStub() {
        public void sendData(byte[] buffer, int size) {
            Integer id = 0;
            // check response type
            if (startsWith(buffer, "prt:")) {
                // Bytes 4 to 10 are read as a decimal id: "prt:0008080..." gives 8080. Non-digit
                // bytes throw NumberFormatException out of sendData.
                id = Integer.valueOf(new String(buffer, 4, 7));
                if (callbacks.containsKey(id)) {
                    ProcessCallback<Void> callback = callbacks.get(id);
                    if (callback != null) {
                        // The header is 12 bytes: "prt:", seven digits and one separator byte. The
                        // callback gets the whole buffer plus 0, 12 and size - 12.
                        callback.process(buffer, 0, 12, size - 12);
                    }
                }
            } else if (startsWith(buffer, "connect:") || startsWith(buffer, "discont")) {

            } else {
                onDataReceived(buffer, size);
            }
        }

        public void flush() {
            connectAndBroadcast() ;
        }
    };

    public abstract void onDataReceived(byte[] buffer, int length);

    AccessoryAidlInterface remoteService;

    public void bind(Context context) {
        // Set before binding, so unbind works even if the connection has not arrived yet.
        bound = true;
        context.bindService(new Intent(context, AccessoryService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context) {
        if (!bound)
            return;
        bound = false;
        try {
            // remoteService stays null until onServiceConnected runs, and start() clears the
            // service's return binder.
            if (remoteService != null)
                remoteService.start();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        context.unbindService(connection);
    }

    HashMap<Integer, ProcessCallback> callbacks = new HashMap<Integer, ProcessCallback>();

    boolean startsWith(byte[] data, String prefix) {
        byte[] prefixBytes = prefix.getBytes();
        int prefixLength = prefixBytes.length;
        int dataLength = data.length;
        // Compares only up to the shorter length, so a two-byte buffer "pr" matches "prt:". An
        // empty prefix always matches.
        for (int i = 0; i < prefixLength && i < dataLength; ++i) {
            if (prefixBytes[i] != data[i])
                return false;
        }
        return true;
    }

    private ProcessCallback<Void> callback;

    public void setCallback(ProcessCallback callback) {
        this.callback = callback;
    }

    private void connectAndBroadcast() {
        // Only the first call files the callback. A later setCallback does not replace the 8080
        // entry.
        if (!callbacks.containsKey(8080))
            callbacks.put(8080, callback);
        send("connect:8080".getBytes());
        // Frame layout: "prt:", the id 0008080, a NUL byte, then an HTTP GET. This matches the
        // 12-byte header parsed in sendData.
        send("prt:0008080\000GET /?action=broadme\r\n\r\n".getBytes());
    }

    public void send(byte[] data) {
        try {
            // Throws NullPointerException if called before onServiceConnected has set
            // remoteService.
            remoteService.sendBytes(data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
