/*
 * Waits on a radar animation for a device announcement, then connects to that device.
 * deviceCallback keeps the first announcement for each device IP. Each new one makes uiHandler
 * register every known device as a camera and call connectToDevice, which either opens
 * CameraActivity or initialises the device through CameraManager, depending on the device code and
 * the current BSSID. A network listener and a 60 second timer update the hint text. Both callbacks
 * are registered in onResume and removed in onPause.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.SourceInfo;
import com.fenverio.endoscope.utils.CameraManager;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.threeparty.RadarLayout;
import com.fenverio.utils.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Find device automatically
 */

public class AutoConnectDevice extends BaseActivity {

    private static final String TAG = "AutoConnectDevice";

    boolean autoConnectEnabled = false;

    @BindView(R.id.radarLayout)
    RadarLayout radarLayout;

    @BindView(R.id.tv_back)
    TextView tv_back;
    @BindView(R.id.tv_desc)
    TextView tv_desc;
    @BindView(R.id.tv_device_name)
    TextView tv_device_name;
    /**
     * Set by connectToDevice from the BSSID prefix check.
     */
    private boolean isTargetDevice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_receiver_waiting);
        ButterKnife.bind(this);
        initRadar();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Starts the radar with rings, a count of 4 and a fixed colour as soon as the views are bound.
     */
    private void initRadar() {
        radarLayout.setUseRing(true);
        radarLayout.setColor(0xFF31C27C);
        radarLayout.setCount(4);
        radarLayout.start();
        tv_back.setBackgroundResource(R.drawable.btn_file);
    }

    /**
     * Adds connect_ip only for a non-empty address, then finishes, so Back does not return to the
     * radar screen.
     */
    private void startCameraActivity(String address) {
        Intent intent = new Intent(AutoConnectDevice.this, CameraActivity.class);
        if(!StringUtils.isEmpty(address)){
            intent.putExtra("connect_ip", address);
        }
        startActivity(intent);
        finish();

    }

    /**
     * Device code "1" opens CameraActivity with no address; any other code shows a non-cancelable
     * progress dialog with a fixed title and stays on this screen.
     */
    @OnClick(R.id.tv_back)
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_back:
                if (AppContext.getInstance().getDeviceCode().equals("1")) {
                    startCameraActivity("");
                }else {
                    SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                    dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    dialog.setTitleText("锁定");
                    dialog.setCancelable(false);
                    dialog.show();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Returns null when the phone has no Wi-Fi connection, which connectToDevice checks before
     * comparing prefixes.
     */
    private String getCurrentBssid() {
        //获取当前正在使用的wifi的BSSID
        WifiManager wm = (WifiManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getBSSID();
    }

    /**
     * Rebuilt from the map on each new device, in insertion order.
     */
    private ArrayList<MediaDeviceMessageProtos.MediaDeviceMessage> deviceMessages = new ArrayList<>();
    /**
     * Keyed by the normalised device IP, so several devices behind one AP each count as new.
     */
    private HashMap<String,MediaDeviceMessageProtos.MediaDeviceMessage> deviceMessageMap = new LinkedHashMap<>();
    ResultCallback<Boolean> deviceCallback = new ResultCallback<Boolean>() {
        @Override
        public Boolean process(Object data, int arg1, int arg2, int arg3) {
            MediaDeviceMessageProtos.MediaDeviceMessage message = (MediaDeviceMessageProtos.MediaDeviceMessage) data;
            String address = StringUtils.normalize(message.getIp().getData());
            // Repeated announcements from one address return without changes, so connectToDevice
            // runs once per new address.
            if(!deviceMessageMap.containsKey(address)){
                deviceMessageMap.put(address,message);
                ArrayList<MediaDeviceMessageProtos.MediaDeviceMessage> newList = new ArrayList<>();
                for (Object key: deviceMessageMap.keySet()) {
                    newList.add(deviceMessageMap.get(key.toString()));
                }
                deviceMessages = newList;
                uiHandler.sendEmptyMessage(1);
            }
            return null;
        }
    };
    /**
     * Returns 0 in every path. It always uses the first kept device, so later calls triggered by
     * other addresses still target that one.
     */
    private int connectToDevice() {

        if (AppContext.getInstance().getDeviceCode().equals("1")) {
            // Points AppContext at the first device; connectIp is read back below.
            AppContext.getInstance().updateServerAddress(deviceMessages.get(0).getIp().getData());
            String bssid = getCurrentBssid();
            // For example, a BSSID of 00:0C:12:34:56:78 lowercases to a match and sets the flag,
            // one starting 00:0c:0f is excluded, and a null BSSID gives false.
            isTargetDevice = (bssid != null)
                    && bssid.toLowerCase().startsWith("00:0c")
                    && !bssid.toLowerCase().startsWith("00:0c:0f");
            if (isTargetDevice) {
                // For a matching BSSID the device is initialised in place and a cancelable notice
                // is shown; the activity stays open.
                CameraManager.getInstance().setHost(AppContext.getInstance().connectIp);
                CameraManager.getInstance().connect();
                CameraManager.getInstance().sendInit();
                SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
                dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                dialog.setTitleText(getString(R.string.device_init_for_use));
                dialog.setCancelable(true);
                dialog.show();
            }else {
                // Otherwise the camera screen opens with the updated address and this activity
                // finishes.
                startCameraActivity(AppContext.getInstance().connectIp);
            }
        }else {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            dialog.setTitleText("锁定");
            dialog.setCancelable(false);
            dialog.show();
        }

        return 0;
    }
    /**
     * Main-looper handler. What 1 registers the cameras and connects, 2 is the 60 second timeout
     * hint, and 131074 and 131075 come from networkCallback.
     */
    private Handler uiHandler = new Handler(){@Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what){
            case 1:
                // Iterates the whole list, so devices seen earlier are passed to addCamera again
                // on every new arrival.
                for (MediaDeviceMessageProtos.MediaDeviceMessage device: deviceMessages
                        ) {
                    SourceInfo info = new SourceInfo(device.getProto().getNumber(), device.getIp().getData(), device.getParam().getPort());
                    info.setResolution("","",device.getParam().getWifichannel());
                    if (device.getParam().getSproto().equals(MediaDeviceMessageProtos.MediaDeviceMessage.ServiceProtocol.SER_PROTO_HTTP)) {
                        info.sourceId = 2;
                    }else {
                        info.sourceId = 1;
                    }
                    AppContext.getInstance().addCamera(info);
                }
                connectToDevice();
                break;
            case 2:
                tv_desc.setText(R.string.please_connect_to_device_wifi);
                break;
            case 131074:
                updateConnectionStatus();
                break;
            case 131075:
                tv_desc.setText(R.string.please_connect_to_device_wifi);
                break;
            default:
                break;
        }
    }};
    private int stateUnknown = -1;
    private int stateConnected = 1;
    private int stateDisconnected = 2;
    /**
     * Starts as unknown and is changed only by networkCallback.
     */
    private int wifiState = stateUnknown;
    /**
     * Forwards process to onResult; it receives broadcast intents from the application's network
     * receiver while this screen is resumed.
     */
    private ResultCallback<Boolean> networkCallback = new ResultCallback() {
        @Override
        public Object process(Object data, int arg1, int arg2, int arg3) {
            return onResult(data,arg1,arg2,arg3);
        }
        public Boolean onResult(Object data, int arg1, int arg2, int arg3) {
            Intent intent = (Intent) data;
            String action = intent.getAction();

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Non-Wi-Fi network changes are ignored. Among Wi-Fi states only DISCONNECTED and
                // CONNECTED act; others, such as CONNECTING, do nothing.
                if (info.getType() != ConnectivityManager.TYPE_WIFI)
                    return null;
                if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    wifiState = stateDisconnected;
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(131075);
                    }
                } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    wifiState = stateConnected;
                    if (uiHandler != null) {
                        uiHandler.sendEmptyMessage(131074);
                    }
                }
            }else if(action.equals(WifiManager.RSSI_CHANGED_ACTION)){
                int signalLevel = getSignalStrength(AppContext.getInstance());
                Log.i(TAG,"当前信号 " + signalLevel);
                // Levels 0 and 1 count as weak and send 131076.
                if(signalLevel <= 1 && uiHandler != null){
                    uiHandler.sendEmptyMessage(131076);
                }
            }
            return null;
        }
        // Maps the RSSI into 5 levels with calculateSignalLevel, so the result is 0 to 4; it stays
        // 0 when there is no BSSID.
        public int getSignalStrength(Context context) {
                int signalStrength = 0;
                WifiManager wifiManager = null;
                WifiInfo wifiInfo = null;
                if (wifiManager == null) {
                    wifiManager = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE); }
                wifiInfo = wifiManager.getConnectionInfo(); if (wifiInfo.getBSSID() != null) {
                    signalStrength = WifiManager.calculateSignalLevel( wifiInfo.getRssi(), 5); }
                return signalStrength; }
    };
    @Override
    protected void onResume() {
        super.onResume();
        deviceMessages.clear();
        deviceMessageMap.clear();
        // The hint stays blank only until updateConnectionStatus below fills it.
        tv_desc.setText("");
        AppContext.getInstance().setDeviceCallback(deviceCallback);
        Message msg = uiHandler.obtainMessage(2);
        // If no device is found within 60 seconds, the hint asks the user to join the device
        // Wi-Fi. This message is removed in onPause.
        uiHandler.sendMessageDelayed(msg,60000);
        // The listener catches later changes, while the direct call below shows the current state
        // at once.
        AppContext.getInstance().getNetworkReceiver().addListener(networkCallback);
        updateConnectionStatus();
        tv_device_name.setText("");
    }

    private void updateConnectionStatus() {

        WifiManager wifiManager = (WifiManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        int ipAddress = connectionInfo.getIpAddress();

        // getIpAddress gives 0 when no address is assigned; 0 or -1 is treated as not connected
        // and shows the join prompt.
        if (ipAddress == 0 || ipAddress == -1) {
            tv_desc.setText(R.string.please_connect_to_device_wifi);
            return;
        }

        // A hidden network shows the label followed by the word hidden instead of its SSID.
        if (connectionInfo.getHiddenSSID()) {
            tv_desc.setText(getResources().getString(R.string.current_ssid) + "hidden");
        } else {
            tv_desc.setText(getResources().getString(R.string.current_ssid) + connectionInfo.getSSID());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContext.getInstance().getNetworkReceiver().removeListener(networkCallback);
        AppContext.getInstance().setDeviceCallback(null);
        // Cancels the pending timeout hint so it cannot fire while paused.
        uiHandler.removeMessages(2);
        // Only the list is cleared here; the map is emptied in onResume.
        deviceMessages.clear();
        deviceMessages.clear();
    }
}
