/*
 * Application subclass that keeps static handles to itself, its context and its resources, stores
 * a scan callback and an active flag, and manages a service-binder proxy tied to USB state.
 * onCreate must run before the static accessors are used. It sets the instance, context and
 * resources, creates a proxy that drops received data, and registers a receiver for USB state
 * broadcasts. startProxy binds that proxy; the receiver unbinds it when the connected extra goes
 * from true to false, and onTerminate unbinds it too. startDeviceScan stores the callback under
 * the object lock and then broadcasts a scan action; getScanCallback reads the callback under the
 * same lock.
 */
package com.fenverio.video.ftrbase;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import com.fenverio.utils.ResultCallback;

import java.text.SimpleDateFormat;

@SuppressLint("InflateParams")
public class BaseFTRApplication extends Application {

    public String label = "";
    private static boolean sdk9OrLater = false;
    static {
        // Set once at class load from the running platform's API level.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            sdk9OrLater=true;
        }
    }
    /**
     * Typed as Object and cast on read, so getInstance returns null until onCreate has run.
     */
    protected static Object instance = null;
    static Context appContext = null;
    static Resources resources = null;
    /**
     * Every preference read in this class goes through this one file name.
     */
    private static String prefFileName = "creativelocker.pref";
    private ResultCallback<Boolean> scanCallback;
    private boolean active;

    private boolean usbConnected = false;
    private com.fenverio.utils.Proxy.ServiceBinder proxy;

    public static BaseFTRApplication getInstance() {
        return (BaseFTRApplication) instance;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created on that
     * thread's first get.
     */
    private final static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        protected SimpleDateFormat createDateFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    public void startDeviceScan(ResultCallback scanCallback) {
        // The lock pairs with getScanCallback so a reader on another thread sees the latest
        // callback.
        synchronized (this) {
            this.scanCallback = scanCallback;
        }

        Intent scanIntent = new Intent();
        scanIntent
                .setAction("com.fenverio.endoscope.service.ScanDevice");
        // The broadcast goes out after the callback is stored, so anything handling it can already
        // fetch the callback.
        sendBroadcast(scanIntent);
    }

    public ResultCallback<Boolean> getScanCallback() {
        synchronized (this) {
            return scanCallback;
        }
    }

    public com.fenverio.utils.Proxy.ServiceBinder getProxy() {
        return proxy;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        resources = appContext.getResources();

        // The anonymous proxy overrides only onDataReceived and drops the bytes it receives.
        proxy = new com.fenverio.utils.Proxy.ServiceBinder() {
            @Override
            public void onDataReceived(byte[] buf, int readMax) {
                // do nothing
            }
        };

        IntentFilter filter = new IntentFilter(
                "android.hardware.usb.action.USB_STATE");

        registerReceiver(usbReceiver, filter);

    }




    public boolean isUsbConnected() {

        return usbConnected;
    }

    public void startProxy() {

        // Binds with the application as context; the proxy exists only after onCreate.
        proxy.bind(this);

    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                // A broadcast without the extra counts as disconnected.
                boolean connected = intent.getBooleanExtra(
                        "connected", false);

                // stop the proxy when the USB connection goes away
                if (usbConnected != connected && !connected) {

                    // Unbinds only on a true-to-false change, so repeated disconnect broadcasts do
                    // not unbind twice. Reconnecting does not rebind; startProxy has to be called
                    // again.
                    proxy.unbind(BaseFTRApplication.this);

                }

                // Stored after the comparison so the next broadcast is compared against this
                // state.
                usbConnected = connected;
            }

        }

    };
    /**
     * Stores the active flag and notifies the observer only when the flag changed.
     */
    public void setActiveAndNotify(boolean aActive, ResultCallback<Void> observer) {
        // Example: with active false, a call with true and an observer sets changed to true,
        // stores true and runs process(true, 0, 0, 0). A second call with true stores it again but
        // skips the observer.
        boolean changed = aActive != active;
        active = aActive;
        if (observer == null || !changed) {
            return;
        }
        observer.process(active, 0, 0, 0);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        proxy.unbind(this);
    }


    public static synchronized BaseFTRApplication getContext() {
        // Null until onCreate stores the context; the cast expects that context to be this
        // Application.
        return (BaseFTRApplication) appContext;
    }

    public static boolean getPrefBoolean(String key, boolean defaultValue) {


        // Each read goes through getPrefs, so it needs onCreate to have run.
        return getPrefs().getBoolean(key, defaultValue);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static SharedPreferences getPrefs(){
        // MODE_MULTI_PROCESS asks the framework to check the file for changes made by other
        // processes when it is opened; the flag needs API 11, hence TargetApi.
        return getContext().getSharedPreferences(prefFileName, Context.MODE_MULTI_PROCESS);
    }
}
