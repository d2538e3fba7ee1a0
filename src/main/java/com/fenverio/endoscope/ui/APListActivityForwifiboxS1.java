/*
 * Lists nearby device access points and connects the phone to one, either when the user taps a row
 * or automatically. While the screen is resumed, a runnable on connectHandler rescans every 2
 * seconds. It keeps the SSIDs that match fixed prefixes in scanResults, each with a last-seen
 * time, and tells uiHandler to refresh the list and schedule autoConnect. Device announcements
 * arrive through deviceCallback, are de-duplicated by AP SSID into deviceMessageMap and
 * deviceMessages, and are registered as cameras. After a connect, connectHandler checks once a
 * second until the phone is on the chosen SSID and a device has announced itself, then opens
 * CameraActivity with the first device's address.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.SourceInfo;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.utils.ResultCallback;
import com.fenverio.utils.WifiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 *
 * 获得wifiap 列表
 */
public class APListActivityForwifiboxS1 extends BaseActivity {

    private ListView listView;
    private View loadingView;
    /**
     * Reads scanResults directly, so the visible rows change only when notifyDataSetChanged runs
     * in uiHandler's what 1.
     */
    private DeviceListAdapter adapter;
    /**
     * Created on the first showConnectDialog call and reused afterwards; the connection check
     * dismisses it on success.
     */
    private SweetAlertDialog progressDialog;

    /**
     * Built once and reused by every connect; it reads selectedDevice only when it runs, so the
     * latest selection is the one joined.
     */
    private Runnable connectRunnable;
    /**
     * Holds the current scan loop so onPause can remove it; each onResume replaces it with a new
     * instance.
     */
    private Runnable scanRunnable;
    /**
     * Set on the first autoConnect call and never reset, so automatic connection is tried at most
     * once per activity instance.
     */
    private boolean autoConnectStarted;
    /**
     * Row chosen by a tap or by autoConnect; connectRunnable reads it when it runs.
     */
    private ScanEntry selectedDevice;
    private WifiHelper wifiHelper;

    /**
     * Created as a field initialiser on the main thread, so it runs on the main looper. What 1
     * follows a change in the scanned list; what 2 registers the announced devices as cameras.
     */
    private Handler uiHandler = new Handler(){@Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what){
            case 1:
                adapter.notifyDataSetChanged();
                hideLoading();
                // Posted on every list change, but autoConnect returns at once after its first
                // call.
                connectHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoConnect();
                    }
                },1000);
                break;
            case 2:
                // Iterates the whole current list, so each device that deviceCallback already
                // registered is passed to addCamera once more.
                for (MediaDeviceMessageProtos.MediaDeviceMessage deviceMessage: deviceMessages
                     ) {
                    SourceInfo info = new SourceInfo(deviceMessage.getProto().getNumber(), deviceMessage.getIp().getData(), deviceMessage.getParam().getPort());
                    info.setResolution("","",deviceMessage.getParam().getWifichannel());
                    // The HTTP service protocol maps to sourceId 2; every other protocol value
                    // maps to 1.
                    if (deviceMessage.getParam().getSproto().equals(MediaDeviceMessageProtos.MediaDeviceMessage.ServiceProtocol.SER_PROTO_HTTP)) {
                        info.sourceId = 2;
                    }else {
                        info.sourceId = 1;
                    }
                    AppContext.getInstance().addCamera(info);
                }
                break;
        }
    }};
    /**
     * Also on the main looper. It carries the scan loop, the connect runnable, the delayed
     * autoConnect and the what-1 connection checks, whose obj is the unquoted target SSID.
     */
    private Handler connectHandler = new Handler(){@Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case 1:

                String ssid = getCurrentSsid();
                // WifiInfo.getSSID returns the name in double quotes when it decodes as UTF-8, so
                // the target is quoted the same way; for example, MyAP becomes "MyAP" before
                // comparing.
                String quotedTargetSsid = "\"" + msg.obj + "\"";
                // Both conditions must hold: the phone has joined the chosen AP and at least one
                // device announcement has arrived since clearDevices(). Otherwise the check is
                // re-posted every second with no upper limit, until Cancel or onDestroy removes it.
                if (ssid.equals(quotedTargetSsid) && deviceMessageMap.size() != 0 ) {
                    progressDialog.dismiss();
                    // Uses the first entry, which is the earliest announcement kept since
                    // clearDevices because the list follows the map's insertion order.
                    AppContext.getInstance().updateServerAddress(deviceMessages.get(0).getIp().getData());
                    startCameraActivity(AppContext.getInstance().connectIp);
                }else {
                    // A new message is obtained because the one being handled is recycled once
                    // handleMessage returns.
                    Message newMsg = connectHandler.obtainMessage(msg.what,msg.obj);
                    connectHandler.sendMessageDelayed(newMsg,1000);
                }
                break;
        }
    }};
    private int scanCount = 0;

    /**
     * Pairs an access point with the time it was last seen; the scan loop matches entries by SSID
     * only.
     */
    private class ScanEntry{
        public ScanResult scanResult;
        public long timestamp;
    }
    /**
     * Backing list for the adapter, in order of first sighting; the scan loop removes entries
     * older than 30 seconds.
     */
    private ArrayList<ScanEntry> scanResults = new ArrayList<>();
    /**
     * Snapshot of deviceMessageMap's values; deviceCallback replaces it with a new list on each
     * new device instead of editing it in place.
     */
    private ArrayList<MediaDeviceMessageProtos.MediaDeviceMessage> deviceMessages = new ArrayList<>();
    /**
     * Keyed by the normalised AP SSID in insertion order, so the first announcement for an SSID
     * wins and later ones are ignored.
     */
    private HashMap<String,MediaDeviceMessageProtos.MediaDeviceMessage> deviceMessageMap = new LinkedHashMap<>();

    /**
     * Registered with AppContext in onResume and removed in onPause.
     */
    ResultCallback<Boolean> deviceCallback = new ResultCallback<Boolean>() {
        @Override
        public Boolean process(Object data, int arg1, int arg2, int arg3) {
            MediaDeviceMessageProtos.MediaDeviceMessage message = (MediaDeviceMessageProtos.MediaDeviceMessage) data;
            String ssid = StringUtils.normalize(message.getParam().getApSSID());
            // A duplicate key returns with no effect, so a device that keeps announcing is
            // registered only once, until clearDevices or onResume empties the map.
            if(!deviceMessageMap.containsKey(ssid)){
                SourceInfo info = new SourceInfo(message.getProto().getNumber(), message.getIp().getData(), message.getParam().getPort());
                // This passes the AP SSID as the first setResolution argument, while uiHandler's
                // what 2 passes an empty string there.
                info.setResolution(message.getParam().getApSSID(),"",message.getParam().getWifichannel());
                if (message.getParam().getSproto().equals(MediaDeviceMessageProtos.MediaDeviceMessage.ServiceProtocol.SER_PROTO_HTTP)) {
                    info.sourceId = 2;
                }else {
                    info.sourceId = 1;
                }
                AppContext.getInstance().addCamera(info);
                deviceMessageMap.put(ssid,message);
                ArrayList<MediaDeviceMessageProtos.MediaDeviceMessage> newList = new ArrayList<>();
                // Rebuilds the list from the map in key order; for example, keys A then B give A's
                // message followed by B's.
                for (Object key: deviceMessageMap.keySet()) {
                    newList.add(deviceMessageMap.get(key.toString()));
                }
                deviceMessages = newList;
                uiHandler.sendEmptyMessage(2);
            }
            return null;
        }
    };

    /**
     * Shows the progress dialog with the given title and posts the shared connectRunnable on
     * connectHandler after delay milliseconds. autoConnect passes 200 ms and a tap passes 1 ms.
     */
    private void showConnectDialog(long delay, String title) {
        if (connectRunnable == null) {
            connectRunnable = new Runnable() {
                @Override
                public void run() {
                    // Joins the selected AP with a fixed passphrase; selectedDevice must be set
                    // before this runnable runs.
                    wifiHelper.connectToNetwork("88888888", selectedDevice.scanResult.SSID);
                    // Device state is cleared right after connecting, so only announcements
                    // received on the new network satisfy the device check in connectHandler.
                    clearDevices();
                    // Device code "1" starts the once-a-second connection check with the target
                    // SSID. Any other code dismisses the progress dialog and shows a
                    // non-cancelable dialog instead, leaving the user on this screen.
                    if (AppContext.getInstance().getDeviceCode().equals("1")){
                        Message msg = connectHandler.obtainMessage(1,selectedDevice.scanResult.SSID);
                        connectHandler.sendMessageDelayed(msg,1000);
                    }else {
                        progressDialog.dismiss();
                        SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                        dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                        dialog.setTitleText("锁定");
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
            };
        }

        if (progressDialog == null) {
            progressDialog = new SweetAlertDialog(APListActivityForwifiboxS1.this.getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        }

        progressDialog.setTitleText(title);
        // Cancel stops the pending connection
        progressDialog.showCancelButton(true).setCancelText("Cancel").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Stops a connect runnable that has not run yet and the check messages (what = 1)
                // of one that has.
                connectHandler.removeCallbacks(connectRunnable);
                connectHandler.removeMessages(1);
                progressDialog.dismiss();
            }
        });
        // The Cancel listener is installed anew on each call, while the runnable it removes is
        // always the same shared instance.
        progressDialog.show();
        connectHandler.postDelayed(connectRunnable, delay);
    }

    /**
     * Picks the first scanned entry, in order of first sighting, whose SSID contains the fixed
     * substring, and starts a connection after 200 ms. If no entry matches, only the flag is set,
     * so later calls do nothing.
     */
    private void autoConnect() {
        if (autoConnectStarted) {
            return;
        }

        autoConnectStarted = true;

        for (ScanEntry scanEntry : scanResults) {
            if (scanEntry.scanResult.SSID.contains("wifibox")) {
                ScanResult scanResult = scanEntry.scanResult;
                String SSID = scanResult.SSID;
                String BSSID = scanResult.BSSID;


                selectedDevice = scanEntry;
                showConnectDialog(200, "Auto Connect ...");
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // Keeps the screen on while the user waits for scans and a connection.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        wifiHelper = new WifiHelper(this);
        // Starts a scan now; the resumed loop later reads the results through refreshScanResults
        // and getCachedScanResults.
        wifiHelper.scan();

        listView = (ListView) findViewById(R.id.DevScanListView);
        adapter = new DeviceListAdapter();
        listView.setAdapter(adapter);
        loadingView = findViewById(R.id.ll_loading);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes scanResults directly, the same list the adapter draws its
                // rows from.
                ScanResult scanResult = scanResults.get(position).scanResult;
                String SSID = scanResult.SSID;
                String BSSID = scanResult.BSSID;
                selectedDevice = scanResults.get(position);
                showConnectDialog(1, "Please wait...");
            }

        });

        Intent intent = getIntent();
        boolean fromSettings = false;
        // When the from_setting extra is true, the button only closes this screen.
        if (intent.hasExtra("from_setting")) {
            fromSettings = intent.getBooleanExtra("from_setting", false);
        }
        final boolean openedFromSettings = fromSettings;

        ((ImageButton) findViewById(R.id.btn_files)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openedFromSettings) {
                    finish();
                    return;
                }
                // Device code "1" cancels a pending connect and opens CameraActivity with no
                // address; other codes show the same non-cancelable dialog that connectRunnable
                // shows.
                if (AppContext.getInstance().getDeviceCode().equals("1")) {
                    connectHandler.removeCallbacks(connectRunnable);
                    startCameraActivity("");
                }else {
                    SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                    dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    dialog.setTitleText("锁定");
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }
        });
    }

    /**
     * Adds connect_ip only for a non-empty address, then finishes, so Back does not return to this
     * list.
     */
    private void startCameraActivity(String address) {
        Intent intent = new Intent(APListActivityForwifiboxS1.this, CameraActivity.class);

        if(!StringUtils.isEmpty(address)){
            intent.putExtra("connect_ip", address);
        }

        startActivity(intent);

        finish();
    }

    /**
     * Used by the connection check to compare against the quoted target SSID.
     */
    public String getCurrentSsid() {
        //获取当前正在使用的wifi
        WifiManager wm = (WifiManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getSSID();
    }

    /**
     * Empties both device collections, so the next announcement for any SSID is accepted again and
     * must arrive on the newly joined network.
     */
    private void clearDevices(){
        deviceMessages.clear();
        deviceMessageMap.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts with no known devices, before the callback is registered.
        deviceMessages.clear();
        deviceMessageMap.clear();
        AppContext.getInstance().setDeviceCallback(deviceCallback);
        // The scan loop reschedules itself every 2 seconds until onPause removes it.
        connectHandler.postDelayed(scanRunnable = new Runnable() {
            @Override
            public void run() {
                // Refreshes WifiHelper's results, then reads its cached list.
                wifiHelper.refreshScanResults();
                List<ScanResult> apResults = wifiHelper.getCachedScanResults();
                ArrayList<ScanResult> validResults = new ArrayList<>();

                // Keeps only SSIDs with one of the fixed prefixes or containing the fixed
                // substring; anything else never reaches the list.
                for (ScanResult result: apResults) {
                    if (result.SSID.startsWith("XJ")
                            || result.SSID.startsWith("FTR")
                            || result.SSID.startsWith("WIFI_EYE")
                            || result.SSID.contains("WIFIImage")
                            ) {
                        validResults.add(result);
                    }
                }

                boolean hasUpdate = false;
                // An entry is dropped once it is older than 30 seconds from its last sighting.
                // The timestamp is refreshed on each pass that sees the AP, so an AP that stays
                // visible stays listed. The index steps back after each removal so no entry is
                // skipped.
                for (int i = 0 , size = scanResults.size(); i < size; i++) {
                    ScanEntry entry = scanResults.get(i);
                    // For example, an entry last seen at 10,000 ms is kept at 40,000 ms, because
                    // 10,000 + 30,000 is not less than 40,000, and is removed at 40,001 ms.
                    if (entry.timestamp+30*1000 < System.currentTimeMillis()) {
                        scanResults.remove(i);
                        size = scanResults.size();
                        i--;
                        hasUpdate = true;
                    }
                }

                for(ScanResult scanResult:validResults) {
                    // The size is re-read for each result, so a duplicate SSID within one scan
                    // matches the entry just added instead of adding a second row.
                    int size = scanResults.size();
                    boolean isNew = true;
                    for(int i = 0; i < size;i++) {
                        ScanEntry entry = scanResults.get(i);
                        if(scanResult.SSID.equals(entry.scanResult.SSID)) {
                            // Only the timestamp is refreshed; the stored ScanResult, and so the
                            // BSSID shown in the row, stays from the first sighting.
                            entry.timestamp = System.currentTimeMillis();
                            isNew = false;
                            break;
                        }
                    }

                    if(isNew) {
                        ScanEntry entry = new ScanEntry();
                        entry.scanResult = scanResult;
                        entry.timestamp = System.currentTimeMillis();
                        scanResults.add(entry);
                        hasUpdate = true;
                    }
                }

                if(hasUpdate) {
                    // dispatchMessage handles the message at once on this thread, which is the
                    // main looper, instead of queueing it.
                    uiHandler.dispatchMessage(uiHandler.obtainMessage(1));
                }
                // Reposts itself whether or not anything changed; only onPause or onDestroy stops
                // it.
                connectHandler.postDelayed(this, 2000);
            }
        }, 1000);
    }

    /**
     * Builds a vertical slide of one view height. With slideTobottom true the view moves from one
     * height above down into place; with false it moves from its place up by one height. FillAfter
     * keeps the view at the end position.
     */
    private Animation createSlideAnimation(long duration, boolean slideTobottom) {
        AnimationSet set = new AnimationSet(true);

        TranslateAnimation animation;

        if (slideTobottom) {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        } else {
            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
        }

        animation.setDuration(duration);
        set.addAnimation(animation);
        set.setFillAfter(true);

        return set;
    }

    /**
     * Returns 0 in every path. A loading view that is already GONE is left alone. Otherwise it
     * slides up over 500 ms and is set to GONE, with its two children, when the animation ends,
     * which makes later calls return early.
     */
    private int hideLoading() {
        if (loadingView.getVisibility() == View.GONE) {
            return 0;
        }

        Animation slideUp = createSlideAnimation(500, false);

        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingView.findViewById(R.id.tv_loading).setVisibility(View.GONE);
                loadingView.findViewById(R.id.loading).setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        loadingView.startAnimation(slideUp);
        return 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops announcements and the scan loop; connection checks already queued stay until
        // Cancel or onDestroy removes them.
        AppContext.getInstance().setDeviceCallback(null);
        connectHandler.removeCallbacks(scanRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every runnable and message on connectHandler, including the scan
        // loop, the connect runnable, the delayed autoConnect and the connection checks.
        connectHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows each entry's SSID as the title and its BSSID as the subtitle, in the order of
     * scanResults.
     */
    public class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return scanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return scanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered, and caches the row's children
            // in a ViewHolder tag for reuse.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.device_list_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) view
                        .findViewById(R.id.tv_name);
                holder.subtitle = (TextView) view
                        .findViewById(R.id.tv_content);
                holder.icon = (ImageView) view.findViewById(R.id.iv_avatar1);
                view.setBackgroundResource(R.drawable.sel_device_list_item);
                view.setTag(holder);
            }else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            ScanEntry entry = (ScanEntry) getItem(position);
            ScanResult scanResult = entry.scanResult;

            holder.title.setText(scanResult.SSID);
            holder.subtitle.setText(scanResult.BSSID);

            return view;
        }

        class ViewHolder {
            TextView title;
            TextView subtitle;
            ImageView icon;
        }
    }
}
