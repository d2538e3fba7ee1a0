/*
 * Lists nearby camera access points and, for a chosen one, waits until both the phone's Wi-Fi link
 * and the device's own announcement are present before using it. connectHandler carries both the
 * two-second scan runnable started in onResume and the one-second connect retries started from a
 * tap. While the activity is resumed, messageCallback records the first device message for each
 * normalized SSID and registers a camera source for it. When both conditions hold, the retry
 * either initialises the camera in place through CameraManager, chosen by the connected BSSID, or
 * opens CameraActivity. A device code of "1" gates connecting and the file button.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.fenverio.endoscope.utils.CameraManager;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.utils.ResultCallback;
import com.fenverio.utils.WifiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class APListActivityForTestHardware extends BaseActivity {

    private WifiHelper wifiHelper;
    private ListView deviceList;
    private View loadingView;

    /**
     * The scan loop calls dispatchMessage, which runs handleMessage directly on its thread; only
     * what == 1 redraws the list and hides the banner.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                adapter.notifyDataSetChanged();
                hideLoadingView();
            }
        }
    };


    /**
     * A message with what == 1 carries the scan SSID in obj. Runnables posted to this same handler
     * run their own run() and never reach handleMessage.
     */
    private Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                // Retry every second until the phone is on the chosen AP and the device has announced itself
                if( !getConnectedSsid().equals("\""+msg.obj+"\"") || !messagesBySsid.containsKey(msg.obj))
                {

                    // No retry limit exists, so this keeps polling until both conditions hold or
                    // onDestroy removes it.
                    Message retryMsg = connectHandler.obtainMessage(1, msg.obj);
                    // The retry carries the same obj, so every attempt checks the same SSID.
                    connectHandler.sendMessageDelayed(retryMsg, 1000);
                    return;
                }


                // Reached only once both conditions hold; the server address is reset to
                // AppContext's defaultHost before either path.
                AppContext.getInstance().updateServerAddress(AppContext.getInstance().defaultHost);

                boolean initInPlace = false;
                final String bssid = getConnectedBssid();

                 // A BSSID starting with 00:0c, other than 00:0c:0f, chooses the in-place path.
                 // The BSSID is lowercased first, so 00:0C:1A:.. qualifies and 00:0C:0F:.. does
                 // not. A null BSSID goes to CameraActivity.
                 if((bssid!=null  && bssid.toLowerCase().startsWith("00:0c")&& (!bssid.toLowerCase().startsWith("00:0c:0f")))
                        )
                     initInPlace = true;

                if( "WIFIImage".startsWith("FTR_Camera") ){
                    initInPlace = false;
                }

                if(initInPlace)
                {

                    // The host is set before sendInit and connect so both use cameraIp. The dialog
                    // shown afterwards can be cancelled, and this activity stays open.
                    CameraManager.getInstance().setHost(AppContext.getInstance().cameraIp);
                    CameraManager.getInstance().sendInit();
                    CameraManager.getInstance().connect();
                    SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE);
                    pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    pDialog.setTitleText(getString(R.string.device_init_for_use));
                    pDialog.setCancelable(true);
                    pDialog.show();
                }else {
                    // This path ends the activity, because openCameraActivity calls finish.
                    openCameraActivity(AppContext.getInstance().cameraIp);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        wifiHelper = new WifiHelper(this);
        wifiHelper.scan();

        deviceList =(ListView)findViewById(R.id.DevScanListView);
        adapter = new ScanResultAdapter();
        deviceList.setAdapter(adapter);

        loadingView = findViewById(R.id.ll_loading);

        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ScanResult result = scanResults.get(position).result;
                final String ssid = result.SSID;
                final String bssid = result.BSSID;
                final SweetAlertDialog versionDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText("按ok获取版本号");
                // As on the plain list screen, the connection is requested at once and Confirm
                // only retitles the dialog with the stored version name.
                wifiHelper.connectToNetwork("88888888", ssid);

                versionDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                        versionDialog.setTitleText("当前版本号："+ AppContext.getInstance().getCameraParam().versionName);
                    }
                }).showCancelButton(true)
                        .setCancelText("Cancel");
                versionDialog.show();
                return true;
            }
        });

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScanResult result = scanResults.get(position).result;
                final String ssid = result.SSID;
                final String bssid = result.BSSID;
                final SweetAlertDialog connectDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText(bssid);

                connectDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                        // The connection is requested and the dialog closed before the device code
                        // is checked. With code "1", polling starts one second later. With any
                        // other code, only a progress dialog that cannot be cancelled is shown.
                        wifiHelper.connectToNetwork("88888888", ssid);
                        connectDialog.dismiss();
                        if(AppContext.getInstance().getDeviceCode().equals("1")){
                            // obj holds the SSID as scanned, without quotes; the retry handler
                            // adds the quotes when comparing.
                            Message msg = connectHandler.obtainMessage(1, ssid);
                            connectHandler.sendMessageDelayed(msg, 1000);
                        }
                        else
                        {
                            final SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                            pDialog.setTitleText("锁定");
                            pDialog.setCancelable(false);
                            pDialog.show();
                        }

                    }
                }).showCancelButton(true)
                        .setCancelText("Cancel");
                connectDialog.show();
            }
        });

        ImageButton btnFiles = (ImageButton)findViewById(R.id.btn_files);
        btnFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any device code other than "1" shows the same blocking progress dialog instead
                // of opening MunualUpdateActivity.
                if(!AppContext.getInstance().getDeviceCode().equals("1")){
                    SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                    pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                    pDialog.setTitleText("锁定");
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setClass(APListActivityForTestHardware.this, MunualUpdateActivity.class);
                    startActivity(intent);
                }

            }
        });

    }

    /**
     * The connect_ip extra is added only when deviceIp is non-empty, so CameraActivity may start
     * without it. finish removes this list from the back stack.
     */
    private void openCameraActivity(String deviceIp) {
        Intent intent = new Intent(APListActivityForTestHardware.this, CameraActivity.class);
        if (!StringUtils.isEmpty(deviceIp)) {
            intent.putExtra("connect_ip", deviceIp);
        }
        startActivity(intent);
        this.finish();
    }

    /**
     * Same WifiManager lookup as getConnectedSsid, for the BSSID. The result can be null when no
     * network is joined, and its caller checks for that.
     */
    private String getConnectedBssid() {
        WifiManager wifiManager = (WifiManager) AppContext.getInstance()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getBSSID();
    }

    public String getConnectedSsid() {
        WifiManager wifiManager = (WifiManager) AppContext.getInstance()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getSSID();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Clearing both collections on every resume means a device has to announce itself again
        // after the screen returns before a pending connect retry can succeed.
        messages.clear();
        messagesBySsid.clear();
        // While resumed, AppContext passes device messages to messageCallback; onPause sets the
        // callback back to null.
        AppContext.getInstance().setCallback(messageCallback);

        Runnable r = new Runnable() {

            public void run() {
                // Each run refreshes the title, filters for camera SSIDs, expires old entries,
                // merges new ones, and redraws only on change.
                wifiHelper.refreshScanResults();
                TextView titleView = (TextView)findViewById(R.id.tv_device_list_title);
                titleView.setText(getConnectedSsid());
                ArrayList<ScanResult> allResults = wifiHelper.getCachedScanResults();
                // Only camera access points are listed
                ArrayList<ScanResult> results = new ArrayList<ScanResult>();
                for (ScanResult result : allResults) {
                    if (result.SSID.startsWith("XJ") || result.SSID.startsWith("FTR")
                            || result.SSID.startsWith("WIFI_EYE")) {
                        results.add(result);
                    }
                }
                boolean changed = false;

                // Drop entries last seen more than 30 seconds ago
                int size = scanResults.size();
                for (int i = 0; i < size; ++i) {
                    // Entries expire 30 seconds after being last seen in scans.
                    if (scanResults.get(i).timestamp + 30 * 1000 < System.currentTimeMillis()) {
                        // Stepping i and size back after a removal re-checks the entry that slid
                        // into slot i, so no entry is skipped.
                        scanResults.remove(i);
                        --i;
                        --size;

                        changed = true;
                    }
                }

                // An SSID already listed is not added again, even with a different BSSID; it is
                // marked as seen.
                for (ScanResult result : results) {
                    boolean shouldAdd = true;
                    for (int j = 0, tmpSize = scanResults.size(); j < tmpSize; ++j) {
                        if (result.SSID.equals(scanResults.get(j).result.SSID)) {
                            // Marking the entry as seen keeps it 30 more seconds, but the stored
                            // ScanResult and its BSSID stay as first seen.
                            scanResults.get(j).timestamp = System.currentTimeMillis();
                            shouldAdd = false;
                            break;
                        }
                    }

                    if (shouldAdd) {
                        ScanEntry entry = new ScanEntry();
                        entry.result = result;
                        entry.timestamp = System.currentTimeMillis();
                        // Appended, so rows keep first-seen order.
                        scanResults.add(entry);

                        changed = true;
                    }
                }

                if (changed) {
                    // Runs handleMessage synchronously, so the list is redrawn before the next run
                    // is queued.
                    refreshHandler.dispatchMessage(refreshHandler.obtainMessage(1));
                }

                // Reposts on connectHandler, so scan runs and connect retries share one message
                // queue.
                connectHandler.postDelayed(this, 2000);
            }
        };

        // Kept so onPause can remove just this runnable. Connect retries already queued survive a
        // pause and are cleared only in onDestroy.
        scanRunnable = r;
        connectHandler.postDelayed(r, 1000);
    }

    /**
     * Slide by the view's own height: show goes from -1 to 0, hide from 0 to -1. setFillAfter
     * keeps the end position.
     */
    private Animation createSlideAnimation(long duration, boolean show) {
        AnimationSet animationSet = new AnimationSet(true);

        Animation animation;
        if (show) {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
                    Animation.RELATIVE_TO_SELF, 0f);
        } else {
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, -1f);
        }

        animation.setDuration(duration);
        animationSet.addAnimation(animation);
        animationSet.setFillAfter(true);
        return animationSet;
    }

    /**
     * Slides the banner up over 500 ms, then marks both children and the banner GONE. It does
     * nothing once the banner is GONE and always returns 0.
     */
    private int hideLoadingView(){
        if(loadingView.getVisibility() != View.GONE) {
            Animation animation = createSlideAnimation(500, false);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    loadingView.findViewById(R.id.tv_loading).setVisibility(View.GONE);
                    loadingView.findViewById(R.id.loading).setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                }
            });

            loadingView.startAnimation(animation);
        }

        return 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering first means no device messages are recorded while the activity is paused.
        AppContext.getInstance().setCallback(null);
        // The scan loop stops too; onResume starts a new one.
        connectHandler.removeCallbacks(scanRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends a connect retry still waiting for the chosen device.
        connectHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One listed access point and the time it was last seen.
     */
    private class ScanEntry {
        public ScanResult result;
        public long timestamp;
    }

    private int pendingCount = 0;

    /**
     * The scan runnable posted by the latest onResume; each resume replaces it.
     */
    private Runnable scanRunnable;

    private ArrayList<ScanEntry> scanResults = new ArrayList<ScanEntry>();
    private ScanResultAdapter adapter;

    /**
     * Adapter over scanResults: one row per entry, with the item id equal to its position.
     */
    public class ScanResultAdapter extends BaseAdapter {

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
            // Reuses recycled rows through the ViewHolder stored in the tag. Each row shows the
            // SSID and then the BSSID.
            ViewHolder vh;
            if ( convertView == null )
            {
                convertView = getLayoutInflater().inflate(
                        R.layout.device_list_item, null);
                vh = new ViewHolder();
                vh.nameView =(TextView)convertView.findViewById(R.id.tv_name);
                vh.contentView =(TextView)convertView.findViewById(R.id.tv_content);
                vh.avatarView =(ImageView)convertView.findViewById(R.id.iv_avatar1);

                convertView.setBackgroundResource(R.drawable.sel_device_list_item);
                convertView.setTag(vh);
            }
            else
                vh =(ViewHolder) convertView.getTag();

            ScanEntry entry =(ScanEntry) getItem(position);
            ScanResult result = entry.result;
            vh.nameView.setText(result.SSID);
            vh.contentView.setText(result.BSSID);


            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView contentView;
            ImageView avatarView;
        }

    }

    /**
     * A snapshot of the recorded device messages in first-seen order. A new list replaces it each
     * time a new SSID is recorded, and it is cleared on each resume.
     */
    private ArrayList<MediaDeviceMessageProtos.MediaDeviceMessage> messages = new ArrayList<MediaDeviceMessageProtos.MediaDeviceMessage>();

    /**
     * Declared as HashMap but built as LinkedHashMap, whose insertion order the rebuild in
     * messageCallback relies on. Keys are normalized SSIDs, and the connect retry checks them.
     */
    private HashMap<String,MediaDeviceMessageProtos.MediaDeviceMessage> messagesBySsid = new LinkedHashMap<String,MediaDeviceMessageProtos.MediaDeviceMessage>();
    ResultCallback<Boolean> messageCallback = new ResultCallback<Boolean>() {
        @Override
        public Boolean process(Object msg,int type,int sourceId,int serverDeviceId) {

            // The incoming object is cast to a MediaDeviceMessage. The method always returns null.
            MediaDeviceMessageProtos.MediaDeviceMessage message =(MediaDeviceMessageProtos.MediaDeviceMessage) msg;
            String ssid = message.getParam().getApSSID();
            ssid = StringUtils.normalizeSsid(ssid);
            // Only the first message for each normalized SSID is recorded; later ones with the
            // same key are ignored, even if their IP or port differ.
            if( !messagesBySsid.containsKey(ssid))
            {
                // The source is built from the protocol number, IP data and port. setResolution
                // gets the raw, unnormalized AP SSID, an empty string and the Wi-Fi channel.
                SourceInfo source = new SourceInfo(message.getProto().getNumber(),
                        message.getIp().getData(), message.getParam().getPort());
                source.setResolution(message.getParam().getApSSID(), "",
                        message.getParam().getWifichannel());
                // An HTTP service protocol gives sourceId 2, and any other protocol gives 1.
                if( message.getParam().getSproto().equals( MediaDeviceMessageProtos.MediaDeviceMessage.ServiceProtocol.SER_PROTO_HTTP  ))
                    source.sourceId = 2;
                else
                    source.sourceId = 1;
                AppContext.getInstance().addCamera(source);
                messagesBySsid.put(ssid,message);


                // Walking keySet in insertion order and looking each key up again lists the
                // messages in first-seen order; after SSIDs A then B arrive, messages becomes [A,
                // B].
                ArrayList<MediaDeviceMessageProtos.MediaDeviceMessage> newList = new ArrayList<MediaDeviceMessageProtos.MediaDeviceMessage>();
                for( Object o : messagesBySsid.keySet())
                {
                    String key = o.toString();
                    newList.add(messagesBySsid.get(key));
                }
                messages = newList;
            }


            return null;
        }
    };

}
