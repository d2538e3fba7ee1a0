/*
 * Drives the camera from the app side: it decides from the connected Wi-Fi SSID whether discovery
 * packets are ignored, sends encryption parameters through EncryptHelper, and asks the board over
 * HTTP on port 8080 to start a stream. Board facts come from the CameraParam held by AppContext,
 * which ScanDevice fills from discovery messages. startStream records any resolution downscaling
 * in AppContext flags that ScanDevice later clears. The AddressFinder owned here supplies the
 * hotspot check and the delayed address poll.
 */
package com.fenverio.endoscope.device;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.data.SourceInfo;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.utils.ResultCallback;
import com.fenverio.vlc.encrypt.EncryptHelper;
import com.github.kevinsawicki.http.HttpRequest;

public class StreamController {
    public Context context;
    private AddressFinder addressFinder;

    /**
     * The AddressFinder built here creates its Handler, so this constructor must run on a thread
     * with a Looper.
     */
    public StreamController(Context context) {
        this.context = context;
        addressFinder = new AddressFinder(context);
    }

    public void scheduleAddressCheck() {
        addressFinder.schedulePoll();
    }

    /**
     * ScanDevice calls this for every received datagram and drops the packet when it returns true.
     */
    public boolean isWifiBlocked() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String connectedSSID = wifiManager.getConnectionInfo().getSSID();

        // WifiInfo.getSSID wraps UTF-8 names in double quotes, so they are stripped first; a
        // reported wifibox_1 inside quotes becomes plain wifibox_1.
        if (connectedSSID.startsWith("\"")) connectedSSID = connectedSSID.substring(1);
        if (connectedSSID.endsWith("\"")) connectedSSID = connectedSSID.substring(0, connectedSSID.length() - 1);
        // Each flag combines a substring test on the SSID with a test on a fixed literal, so only
        // the SSID varies between calls.
        Boolean FTRReady = "WIFIImage".startsWith("FTR");
        Boolean wifiboxReady = connectedSSID.contains("wifibox") && "WIFIImage".contains("wifibox");
        Boolean wifiEndo1 = connectedSSID.contains("wifibox") && "WIFIImage".startsWith("HiFi_endoscope");
        Boolean wifiFishReady = (connectedSSID.contains("WIFICamera") || connectedSSID.contains("WIFIImage") || connectedSSID.contains("wifibox")) && "WIFIImage".startsWith("wifiFish");
        Boolean cameraReady = (connectedSSID.contains("WIFIImage") || connectedSSID.contains("wifibox")) && "WIFIImage".startsWith("WIFICamera");
        Boolean adReady = (connectedSSID.contains("WIFIImage") || connectedSSID.contains("Ad")) && "WIFIImage".startsWith("Ad");
        // Because && binds tighter than ||, this reads as (wifibox SSID and wifiKit literal) or
        // any SSID containing WIFIImage.
        Boolean endoscopeReady = connectedSSID.contains("wifibox") && "WIFIImage".startsWith("wifiKit") || connectedSSID.contains("WIFIImage");
        Boolean usb1Ready = connectedSSID.contains("WiFi_Endoscope") && "WIFIImage".startsWith("WIFIImage");
        Boolean kitReady = (connectedSSID.contains("WIFIImage") || connectedSSID.contains("wifibox")) && "WIFIImage".startsWith("CameraKit");
        Boolean iuvcReady = (connectedSSID.contains("WIFIImage") || connectedSSID.contains("wifibox")) && "WIFIImage".startsWith("iUVC");
        Boolean rt5350Ready = connectedSSID.contains("RT5350");
        // The blocking check is switched off, so this always yields false
        Boolean checkEnabled = false;

        // Evaluated before the && chain, so the hotspot lookup, and the poll rescheduling a match
        // triggers, runs on every call whatever the result.
        Boolean hotspotReady = addressFinder.isOnHotspotSubnet();

        return checkEnabled && !FTRReady && !connectedSSID.contains("WIFIImage") && !"WIFIImage".startsWith("FTR_upgradeApp") && !"WIFIImage".startsWith("FTR_testHardware")
                && !(connectedSSID.startsWith("WIFI-MIGU") && "WIFIImage".startsWith("WIFIImage")) && !wifiboxReady && !wifiFishReady && !cameraReady && !adReady && !hotspotReady && !endoscopeReady && !wifiEndo1 && !usb1Ready && !kitReady && !iuvcReady && !rt5350Ready;
    }

    /**
     * This callback is what the five-second address poll invokes, with null data.
     */
    public void setAddressCallback(ResultCallback callback) {
        addressFinder.setCallback(callback);
    }

    /**
     * Reads broadCode from the shared CameraParam, so it depends on discovery having run; without
     * an RT board code it returns false.
     */
    public static boolean isEyeCamera() {
        if (AppContext.getInstance().getCameraParam().broadCode == MediaDeviceMessage.BroadCode.BROAD_CODE_RT &&
                "WIFIImage".equals("WIFI_EYE"))
            return true;
        return false;
    }

    /**
     * Opens an encryption session with the normalized host, sends the parameters, then closes it;
     * the two 10 ms sleeps block the calling thread for at least 20 ms.
     */
    public void sendEncryptKey(String ip)
    {
        String host = StringUtils.normalize(ip);
        EncryptHelper.getInstance().EncryptInit(host);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The codec type is 2 in every branch; only the source id differs.
        int iVideocodecType = 2;

        // RT and RT_BOX boards use source id 2; each branch sends the same parameters twice.
        if (AppContext.getInstance().getCameraParam().broadCode == MediaDeviceMessage.BroadCode.BROAD_CODE_RT) {
            iVideocodecType = 2;
            EncryptHelper.getInstance().sendEncryptParam(iVideocodecType, 2,
                    1);
            EncryptHelper.getInstance().sendEncryptParam(iVideocodecType, 2,
                    1);
        } else if (AppContext.getInstance().getCameraParam().broadCode == MediaDeviceMessage.BroadCode.BROAD_CODE_RT_BOX) {
            iVideocodecType = 2;
            EncryptHelper.getInstance().sendEncryptParam(iVideocodecType, 2,
                    1);
            EncryptHelper.getInstance().sendEncryptParam(iVideocodecType, 2,
                    1);
        } else {
            // Other boards need a SourceInfo registered for this ip, since its sourceId is read
            // without a null check.
            SourceInfo selectedSourceInfo = AppContext.getInstance().findCamera(ip);
            int videoSourceId = selectedSourceInfo.sourceId;
            EncryptHelper.getInstance().sendEncryptParam(iVideocodecType, videoSourceId,
                    1);
            EncryptHelper.getInstance().sendEncryptParam(iVideocodecType, videoSourceId,
                    1);
        }

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        EncryptHelper.getInstance().EncryptDeinit();
    }

    /**
     * Maps pictureFormat 1 to mjpeg and any other value to yuv, adjusts the size for certain
     * cameras, then fires the request without waiting for it.
     */
    public void startStream(String width, String height, int pictureFormat) {
        String format = (pictureFormat == 1) ? "mjpeg" : "yuv";
        String url;
        AppContext.getInstance().getCameraParam();
        // Reset on every call, so the flag reflects only the latest request.
        AppContext.getInstance().eyeCameraDownscaled = false;
        if (format.equals("yuv") && width.equals("1280") && height.equals("720") && isEyeCamera()) {
            width = "640";
            height = "480";
            AppContext.getInstance().eyeCameraDownscaled = true;
        } else if (isMpcCamera()) {
            AppContext.getInstance().mpcCameraDownscaled = false;
            int widthi = Integer.valueOf(width).intValue();
            int heighti = Integer.valueOf(height).intValue();
            if (widthi == 1280 && heighti == 720) {
                width = "640";
                height = "480";
                AppContext.getInstance().mpcCameraDownscaled = true;

            }
        }

        // The frame rate is fixed at 25; yuv 1280x720 downscaled yields a query of
        // action=command&width=640&height=480&fps=25&format=yuv.
        url = "http://" + StringUtils.normalize(AppContext.getInstance().serverIp) + ":8080" +
                "/?action=command&width=" + width + "&height=" + height + "&fps=25&format=" + format;

        final String lastUrl = url;

        // The GET runs on its own thread; code() is what performs the request, its status is
        // discarded and failures are only printed.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest httpRequest = HttpRequest.get(lastUrl);
                    httpRequest.code();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /** Sends the play parameters (encryption key and parameters) for the camera at ip. */
    public void sendPlayParam(String ip) {
        sendEncryptKey(ip);
    }

    /** The device link is up while the board's messages arrive. */
    public boolean isConnected() {
        return AppContext.getInstance().isDeviceLinkUp();
    }

    /**
     * True only for a non-null board version name starting with mpc, as set by discovery.
     */
    public boolean isMpcCamera() {
        String brdVersion = AppContext.getInstance().getCameraParam().versionName;
        if (brdVersion != null && brdVersion.startsWith("mpc")) {
            return true;
        }
        return false;
    }
}
