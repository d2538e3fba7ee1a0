/*
 * Runs as a started Android service that discovers the camera board. startScanning binds a UDP
 * socket on port 8866 with broadcast enabled and starts a reader thread. Each datagram, and each
 * chunk the USB proxy delivers, goes through onPacketReceived, which parses framed
 * MediaDeviceMessages, copies their settings into the shared CameraParam, points CameraManager at
 * the board's ip, marks the device link up and notifies the scan callback. Wi-Fi events from
 * GlobalBroadcast start and stop scanning, while queryTask separately waits for a BSSID and board
 * code name before asking the licence server for a device code.
 */
package com.fenverio.endoscope.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.fenverio.a.net.FramedMatcher;
import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.utils.CameraManager;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.BroadVersion;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.CustomerINfo;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.InputFormat;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.InputSource;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.PicResolution;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.Picture;
import com.fenverio.utils.ProcessCallback;
import com.fenverio.utils.ResultCallback;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import okhttp3.Call;

import static com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.PicFormat.PIC_FORMAT_MJPEG;
import static com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.PicSource.PIC_SOURCE_IPC;

public class ScanDevice extends Service {
    /**
     * Set in initScanner and cleared in onDestroy; it is null before the service has been created.
     */
    private static ScanDevice instance;
    private String tag = ScanDevice.class.getSimpleName();
    private Handler handler;
    private final String actionName = "com.fenverio.endoscope.service.ScanDevice";
    private InetAddress broadcastAddress;

    private DatagramSocket socket;
    private WifiManager wifiManager;
    private WifiManager.MulticastLock locker;
    private String broadcastIp = "";
    /**
     * Written by the reader thread on each datagram and read by queryTask on the handler's thread.
     */
    private String bssid;
    /**
     * Written whenever a frame parses, before its settings are applied.
     */
    private String broadCodeName;
    private String urlTemplate = "https://www.vendor.example/Home/Equip/index/id/%@/ap/%s";
    private Runnable queryTask;

    public ScanDevice() {
        // Polls every 2000 ms until both values are known, then sends one query; an error retries
        // after 60000 ms, while a response does not reschedule, so a single successful query ends
        // the cycle.
        queryTask = new Runnable() {
            @Override
            public void run() {
                String apmac = bssid;
                String name = broadCodeName;
                if (apmac == null || apmac.equals("") ||
                        name == null || name.equals("")) {
                    handler.postDelayed(queryTask, 2000);
                    return;
                }

                String url = buildQueryUrl(apmac, name);
                OkHttpUtils.get().url(url).build().execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        handleResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        handler.postDelayed(queryTask, 60000);
                    }

                    public void handleResponse(String response, int id) {
                        // A missing code key yields null, which is stored as it is.
                        JSONObject jsonObject = JSONObject.parseObject(response);
                        String code = jsonObject.getString("code");
                        AppContext.getInstance().setDeviceCode(code);
                    }
                });
            }
        };
    }

    /**
     * The base comes from the licence_server_url preference or its resource default, giving base +
     * /Home/Equip/index/id/<bssid>/ap/BROAD_CODE_RT for an RT board.
     */
    private String buildQueryUrl(String bssid, String name) {
        return AppContext.getPrefs().getString("licence_server_url", getString(R.string.licence_server_url))
                + "/Home/Equip/index/id/" + bssid + "/ap/" + name;
    }

    /**
     * Registered only for this service's own action; it closes and rebinds the socket, but only
     * while a scan callback is set.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppContext.getInstance().getScanCallback() == null) return;
            stopScanning();
            startScanning();
        }
    };

    /**
     * Only network state changes act: DISCONNECTED marks the link down, stops scanning and drops
     * CameraManager, CONNECTED starts scanning, other states change nothing; the intent must carry
     * network info.
     */
    public void handleWifiEvent(Context context, Intent intent) {
        Log.d(tag, "onReceive, action: " + intent.getAction());
        if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)){

        }
        else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                AppContext app = AppContext.getInstance();
                if (app != null) app.setDeviceLinkUp(false);
                stopScanning();
                CameraManager.destroyInstance();
            } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                startScanning();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initScanner();
    }

    /**
     * Order matters: instance is published first so getInstance stops starting the service, the
     * Handler exists before queryTask is posted, and the multicast lock must exist before
     * startScanning calls acquireLock; onCreate runs on the main thread, so queryTask and its
     * retries run there too.
     */
    private void initScanner() {
        instance = this;
        handler = new Handler();
        handler.post(queryTask);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        locker = wifiManager.createMulticastLock("test wifi");

        IntentFilter filter = new IntentFilter();
        filter.addAction(actionName);
        this.registerReceiver(wifiReceiver, filter);
        // Over USB the board answers the proxy's broadcast request (reply id 8080) with the same
        // framed device message it broadcasts over UDP: it goes through the same discovery.
        AppContext.getInstance().getProxy().setCallback(new ProcessCallback<Void>() {
            @Override
            public Void process(Object data, int arg1, int offset, int length) {
                onPacketReceived((byte[]) data, offset, length);
                return null;
            }
        });

        startScanning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(wifiReceiver);
        stopScanning();
        instance = null;
    }

    /**
     * Starting the service does not create it synchronously, so the first call usually returns
     * null and callers must check the result.
     */
    public static ScanDevice getInstance(Context context) {
        if (instance == null && context != null) {
            Intent intent = new Intent(context, ScanDevice.class);
            intent.setAction("com.fenverio.ScanDevice");
            context.startService(intent);
        }
        return instance;
    }

    /**
     * Only IPv4 addresses report a broadcast address, so the first non-loopback interface with one
     * decides; the address's toString starts with a slash, which substring(1) drops, and null
     * comes back when no interface has one.
     */
    private String getBroadcastAddress() throws SocketException {
        System.setProperty("java.net.preferIPv4Stack", "true");
        for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
            NetworkInterface ni = niEnum.nextElement();
            if (!ni.isLoopback()) {
                for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                    if (interfaceAddress.getBroadcast() != null) {
                        String address = interfaceAddress.getBroadcast().toString();
                        return address.substring(1);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tracks whether the multicast lock is held, so repeated starts take it once and a stop
     * releases it only when taken; the lock is reference-counted by default, so unmatched acquires
     * would keep it held.
     */
    private Boolean locked = false;

    public void acquireLock() {
        synchronized (locked) {
            if (!locked) {
                locker.acquire();
                locked = true;
            }
        }
    }

    public void releaseLock()
    {
        synchronized (locked) {
            if (locked) {
                locker.release();
                locked = false;
            }
        }
    }

    /**
     * Any previous socket is closed first so port 8866 can be bound again.
     */
    private void startScanning() {
        int DISCOVERY_PORT = 8866;
        if (socket != null) {
            Log.e(ScanDevice.class.toString(), "startDevice close sock first");
            if (!socket.isClosed()) {
                socket.close();
            }
            socket.disconnect();
            socket = null;
        }

        try {
            broadcastIp = getBroadcastAddress();
            // Without a broadcast address the method returns here, before the multicast lock is
            // acquired.
            if (StringUtils.isEmpty(broadcastIp)) return;
            // Created unbound so SO_REUSEADDR can be set before bind.
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(DISCOVERY_PORT));
            socket.setBroadcast(true);
            this.socket = socket;
            broadcastAddress = InetAddress.getByName(broadcastIp);
            // The thread is given this local socket, so it keeps reading that socket until it is
            // closed, even after the field is replaced.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(socket);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also runs after a failed bind, since exceptions above are only printed.
        acquireLock();
    }

    /**
     * Releases the lock before closing; closing makes the reader's blocked receive fail, after
     * which its loop sees the closed socket and ends.
     */
    private void stopScanning() {
        releaseLock();
        if (socket != null) {
            Log.e(ScanDevice.class.toString(), "stopScanDevice close sock");
            if (!socket.isClosed()) {
                socket.close();
            }
            socket.disconnect();
            socket = null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reuses one 1024-byte buffer, so longer datagrams are truncated and only packet.getLength()
     * bytes are passed on; errors on an open socket are printed and reading continues.
     */
    private void receive(DatagramSocket socket) {
        byte[] data = new byte[1024];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        while (true) {
            try {
                if (socket == null || socket.isClosed()) return;
                socket.receive(packet);
                // A blocked Wi-Fi drops the datagram before the BSSID is recorded.
                if (AppContext.getInstance().getStreamController().isWifiBlocked()) continue;
                bssid = wifiManager.getConnectionInfo().getBSSID();
                onPacketReceived(data, 0, packet.getLength());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public so the USB proxy callback can pass an offset and length into the same path; each call
     * starts with a fresh FramedMatcher.
     */
    public void onPacketReceived(byte[] data, int offset, int length) {
        FramedMatcher matcher = new FramedMatcher();
        matcher.feedFrames(data, offset, length, new ResultCallback() {
            @Override
            public Object process(Object data, int arg1, int arg2, int arg3) {
                return handleFrame(data, arg1, arg2, arg3);
            }

            // A frame that fails to parse is skipped; for a parsed one, settings are applied
            // before the link is marked up and the callback runs, so listeners see the updated
            // CameraParam.
            public Integer handleFrame(Object data, int arg1, int arg2, int arg3) {
                byte[] frame = (byte[]) data;
                MediaDeviceMessage message = null;
                try {
                    message = MediaDeviceMessage.parseFrom(frame);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }

                if (message != null) {
                    broadCodeName = message.getBroadcode().getValueDescriptor().getName();
                    String ip = message.getIp().getData();
                    applyMessageToParams(message);
                    // While a stream runs the host stays unchanged; a new ip is taken only when
                    // CameraManager is idle.
                    if (!CameraManager.isRunning()) CameraManager.getInstance().setHost(ip);
                    AppContext app = AppContext.getInstance();
                    if (app != null) {
                        app.setDeviceLinkUp(true);
                        ResultCallback callback = app.getScanCallback();
                        // Exceptions from the scan callback are caught so a failing listener
                        // cannot stop packet handling.
                        if (callback != null)
                            try {
                                callback.process(message, 0, 0, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Copies one message into the shared CameraParam, overwriting fields that differ and
     * rebuilding the stream table from scratch each time.
     */
    private void applyMessageToParams(MediaDeviceMessage message) {
        CameraParam cameraParam = AppContext.getInstance().getCameraParam();
        boolean resolutionChanged = false;
        BroadCode broadCode = message.getBroadcode();
        BroadVersion ver = message.getBroadversion();
        CustomerINfo customerINfo = message.getCustomerINfo();
        // A changed board code is also persisted by name; an unchanged one is not written again.
        if (cameraParam.broadCode == null || !broadCode.equals(cameraParam.broadCode)) {
            cameraParam.broadCode = broadCode;
            cameraParam.saveBroadCodeName();
        }

        String strCustomerId = customerINfo.getCustomerId();
        if (cameraParam.getCustomerId() == null || !strCustomerId.equals(cameraParam.getCustomerId()))
            cameraParam.setCustomerId(customerINfo.getCustomerId());

        if (message.getParam().getWifichannel() != cameraParam.wifiChannel) {
            cameraParam.wifiChannel = message.getParam().getWifichannel();
        }

        if (ver != null) {
            if(cameraParam.versionCode != message.getBroadversion().getVersionCode() )
            {
                cameraParam.versionCode = message.getBroadversion().getVersionCode();
            }

            if (cameraParam.versionName == null || (cameraParam.versionName != null &&
                    !cameraParam.versionName.equals(message.getBroadversion().getVersionName()))) {
                    cameraParam.versionName = message.getBroadversion().getVersionName();
            }
        }

        final int sourceCount = message.getInputSourceCount();

        Picture pic = message.getPic();
        // Protocol values collapse to the codes used elsewhere: MJPEG becomes 1 and any other
        // format 2, just as IPC becomes source 1 and any other source 2.
        int format = (pic.getFormat() == PIC_FORMAT_MJPEG) ? 1 : 2;
        if (format != cameraParam.format) {
            cameraParam.format = format;
        }

        cameraParam.interlace = message.getPic().getInterlace();

        // Only width and height changes count as a resolution change; a new fps alone does not.
        if (cameraParam.fps != pic.getFps()) {
            cameraParam.fps = pic.getFps();
        }
        if (cameraParam.height != pic.getHeight()) {
            cameraParam.height = pic.getHeight();
            resolutionChanged = true;
        }
        if (cameraParam.width != pic.getWidth()) {
            cameraParam.width = pic.getWidth();
            resolutionChanged = true;
        }

        int source = (pic.getSource() == PIC_SOURCE_IPC) ? 1 : 2;
        if (source != cameraParam.source) {
            cameraParam.source = source;
        }

        // Cleared before rebuilding so resolutions no longer reported disappear.
        cameraParam.clearSources();

        for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
            InputSource videoSource = message.getInputSource(sourceIndex);

            final int formatCount = videoSource.getIformatCount();
            for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
                InputFormat inputFormat = videoSource.getIformat(formatIndex);
                final int resolutionCount = inputFormat.getResolutionCount();
                for (int resolutionIndex = 0; resolutionIndex < resolutionCount; resolutionIndex++) {
                    PicResolution resolution = inputFormat.getResolution(resolutionIndex);
                    int width = resolution.getWidth();
                    int height = resolution.getHeight();
                    int fps = resolution.getFps();
                    // Keys are the kind codes, not the source's position, so sources of the same
                    // kind merge and duplicate sizes keep the later fps, e.g. two IPC sources
                    // listing MJPEG 640x480 at 15 and 30 leave one entry at 30.
                    int streamSource = (videoSource.getSource() == PIC_SOURCE_IPC) ? 1 : 2;
                    int streamFormat = (inputFormat.getFormat() == PIC_FORMAT_MJPEG) ? 1 : 2;
                    // Non-MJPEG streams are kept only at heights 480, 240 or 360, while MJPEG
                    // keeps all, so a YUV 1280x720 entry is dropped but an MJPEG one is kept.
                    if (streamFormat == 2 && (height == 480 || height == 240 ||
                            height == 360)) {
                        cameraParam.putStreamParam(streamSource, streamFormat, width, height, fps);
                    } else if (streamFormat == 1) {
                        cameraParam.putStreamParam(streamSource, streamFormat, width, height, fps);
                    }
                }
            }
        }

        // A downscale recorded by StreamController stays valid only while the board reports
        // 640x480; any other new size, such as 1280x720, clears both flags.
        if (resolutionChanged) {
            if(AppContext.getInstance().eyeCameraDownscaled || AppContext.getInstance().mpcCameraDownscaled)
            {
                if(cameraParam.width != 640 || cameraParam.height != 480)
                {
                    AppContext.getInstance().eyeCameraDownscaled = false;
                    AppContext.getInstance().mpcCameraDownscaled = false;
                }
            }
        }
    }
}
