package com.fenverio.endoscope;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fenverio.crash.CrashHandler;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.data.SourceInfo;
import com.fenverio.endoscope.device.StreamController;
import com.fenverio.endoscope.service.GlobalBroadcast;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.utils.CameraManager;
import com.fenverio.utils.ResultCallback;
import com.fenverio.video.ftrbase.BaseFTRApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The application: one instance holding the device address, the camera parameters, the camera
 * sources found, the stream controller, the Wi-Fi receiver and the background threads.
 */
public class AppContext extends BaseFTRApplication {

    /** The app's media folder, ending in a separator; holds snap/, record/, thumbnail/, batchsnap/. */
    public static String storagePath = "";

    /**
     * The board's address under the names its readers use; updateServerAddress and setServerIp
     * set all of them together, so every reader sees the same value.
     */
    public String connectIp = "";
    public String connectedIp = "";
    public String cameraAddress = "";
    public String cameraIp = "";
    public String serverIp = "";

    /** The board's fixed address: string default_host, overridden by the pref "default_host". */
    public String defaultHost;

    /**
     * 1280x720 shown as 640x480 (see StreamController.startStream): for an eye camera's yuv
     * stream, and for an mpc camera.
     */
    public boolean eyeCameraDownscaled;
    public boolean mpcCameraDownscaled;

    private PackageInfo packageInfo;
    private CameraParam cameraParam = new CameraParam();
    private HashMap<String, SourceInfo> cameras = new HashMap<String, SourceInfo>();
    private StreamController streamController;
    private GlobalBroadcast networkReceiver;
    private HandlerThread cameraThread;
    private HandlerThread workerThread;
    private ArrayList<Activity> activities = new ArrayList<Activity>();
    private String deviceCode = "0";
    private boolean deviceLinkUp;
    private int displayMode;

    public static AppContext getInstance() {
        return (AppContext) instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first, so crashes in the rest of onCreate are counted too.
        CrashHandler.getInstance().init(this);

        // Read before anything can connect, so every reader of defaultHost sees the pref.
        defaultHost = getPrefs().getString("default_host", getString(R.string.default_host));

        File dir = getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is not available; internal storage is
        // used then.
        if (dir == null) {
            dir = getFilesDir();
        }
        // Ends in a separator, so callers append "snap/" and the like directly.
        storagePath = dir.getAbsolutePath() + File.separator;
        for (String sub : new String[]{"snap", "record", "thumbnail", "batchsnap"}) {
            // The result of mkdirs is not checked; folders that already exist are fine.
            new File(storagePath + sub).mkdirs();
        }

        // Started here, before any caller can ask for their loopers, and never quit while the
        // process runs.
        cameraThread = new HandlerThread("camera");
        cameraThread.start();
        workerThread = new HandlerThread("worker");
        workerThread.start();

        streamController = new StreamController(this);

        // the manifest registers GlobalBroadcast for the Wi-Fi broadcasts
        networkReceiver = new GlobalBroadcast();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The list runs in creation order, with each resumed screen moved to the end.
                activities.add(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                // the resumed screen becomes the current one (the last in the list)
                activities.remove(activity);
                activities.add(activity);
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
                // Dropped here, so the list never keeps a destroyed screen.
                activities.remove(activity);
            }
        });

        // Called last, after the threads, the stream controller and the lifecycle callbacks exist.
        ScanDevice.getInstance(this);
    }

    public PackageInfo getPackageInfo() {
        if (packageInfo == null) {
            try {
                // Looked up once and cached; on failure an empty PackageInfo is kept, so the
                // result is never null.
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = new PackageInfo();
            }
        }
        return packageInfo;
    }

    /** The phone's id: made once and kept in the preferences. */
    public String getUniqueId() {
        SharedPreferences prefs = getPrefs();
        String id = prefs.getString("unique_id", null);
        if (id == null) {
            // A 36-character UUID without its four hyphens: 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            // Written at once, so later calls return the same id.
            prefs.edit().putString("unique_id", id).commit();
        }
        return id;
    }

    public String getMacHash() {
        // The same value as getUniqueId.
        return getUniqueId();
    }

    public void updateServerAddress(String ip) {
        connectIp = ip;
        connectedIp = ip;
        cameraAddress = ip;
        cameraIp = ip;
        serverIp = ip;
    }

    public void setServerIp(String ip) {
        updateServerAddress(ip);
    }

    public CameraParam getCameraParam() {
        return cameraParam;
    }

    /** The licence state from the vendor server's answer (ScanDevice); only "1" lets a board connect. */
    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String code) {
        deviceCode = code;
    }

    public void addCamera(SourceInfo source) {
        synchronized (cameras) {
            // Keyed by name: a source with a name already present replaces the earlier one. Both
            // accesses lock the map.
            cameras.put(source.name, source);
        }
    }

    public SourceInfo findCamera(String name) {
        synchronized (cameras) {
            return cameras.get(name);
        }
    }

    public String buildStreamUrl(String ip) {
        return "http://" + ip + ":8080/?action=stream";
    }

    public StreamController getStreamController() {
        return streamController;
    }

    public GlobalBroadcast getNetworkReceiver() {
        return networkReceiver;
    }

    public HandlerThread getCameraThread() {
        return cameraThread;
    }

    public HandlerThread getWorkerThread() {
        return workerThread;
    }

    /*
     * ScanDevice hands each device message to getScanCallback() only, so every screen's callback
     * goes through startDeviceScan.
     */
    public void setScanCallback(ResultCallback callback) {
        startDeviceScan(callback);
    }

    public void setDeviceCallback(ResultCallback callback) {
        startDeviceScan(callback);
    }

    public void setMessageProcessor(ResultCallback callback) {
        startDeviceScan(callback);
    }

    public void setCameraStatusFilter(ResultCallback callback) {
        startDeviceScan(callback);
    }

    public void setCallback(ResultCallback callback) {
        startDeviceScan(callback);
    }

    /** True while device messages arrive, false after the Wi-Fi is lost. */
    public void setDeviceLinkUp(boolean deviceLinkUp) {
        this.deviceLinkUp = deviceLinkUp;
    }

    public boolean isDeviceLinkUp() {
        return deviceLinkUp;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getWifiChannel() {
        return cameraParam.wifiChannel;
    }

    public static boolean isFeatureEnabled(String key, boolean defaultValue) {
        return getPrefBoolean(key, defaultValue);
    }

    public Activity getCurrentActivity() {
        // null before any screen is created or after all are destroyed.
        if (activities.isEmpty()) {
            return null;
        }
        return activities.get(activities.size() - 1);
    }

    public void finishAllActivities() {
        // Iterates a copy, because the lifecycle callbacks remove screens from the list.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }

    /** Stops handing device messages to the screens; the next screen that sets a callback restarts the scan. */
    public void stopBroadcast() {
        startDeviceScan(null);
    }

    /** Stops device scanning and the board's control link on the given looper's thread. */
    public void stopBackgroundServices(Looper looper) {
        // Runs later on the looper's thread; this method returns before anything is stopped.
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                stopBroadcast();
                CameraManager.destroyInstance();
            }
        });
    }

    public void startUsbService() {
        startProxy();
    }

    public void setLastCameraId(String ssid) {
        // commit() writes synchronously, before this returns.
        getPrefs().edit().putString("last_camera_id", ssid).commit();
    }

    public String getLastCameraId() {
        return getPrefs().getString("last_camera_id", null);
    }
}
