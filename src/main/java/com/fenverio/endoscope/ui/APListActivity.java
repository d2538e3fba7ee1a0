/*
 * Lists nearby camera Wi-Fi access points and lets the user join one. A scan loop on scanHandler,
 * started in onResume and stopped in onPause, reads WifiHelper's cached results every two seconds,
 * keeps only SSIDs starting with XJ, FTR or WIFI_EYE, and merges them into scanResults, which
 * ScanResultAdapter draws. When a merge adds or expires an entry, refreshHandler redraws the list
 * and slides the loading banner away. Tapping an entry asks for confirmation, then connects and
 * starts an upgrade through UpdateManager. A long press connects at once and offers to show the
 * camera's version name.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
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
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.utils.UpdateManager;
import com.fenverio.utils.WifiHelper;

import java.util.ArrayList;

/**
 * scanResults is shared by the scan loop, both click listeners and the adapter, and all of them
 * index it by the same list position.
 */
public class APListActivity extends BaseActivity {

    private WifiHelper wifiHelper;
    private ListView listView;
    private View loadingView;

    /**
     * Created without a Looper argument while the activity is being built, so it is bound to the
     * main thread's looper. The scan loop calls dispatchMessage instead of sending, which runs
     * handleMessage straight away on the caller's thread; only what == 1 does anything.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The scan is requested once here; the loop in onResume reads WifiHelper's cached results,
        // first one second after each resume.
        wifiHelper = new WifiHelper(this);
        wifiHelper.scan();

        listView = (ListView)findViewById(R.id.DevScanListView);
        adapter = new ScanResultAdapter();
        listView.setAdapter(adapter);

        loadingView = findViewById(R.id.ll_loading);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes scanResults the same way the adapter's getItem does, so the
                // clicked row and the entry read here line up.
                ScanResult result = scanResults.get(position).result;
                final String ssid = result.SSID;
                final String bssid = result.BSSID;
                final SweetAlertDialog versionDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText("按ok获取版本号");
                // The connection attempt starts as soon as the long press happens, before the
                // dialog is answered.
                wifiHelper.connectToNetwork("88888888", ssid);

                versionDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {

                                // Confirm only retitles the dialog with the version name held in
                                // AppContext's camera parameters; this listener does not dismiss
                                // it, so it stays open until cancelled.
                                versionDialog.setTitleText("当前版本号："+ AppContext.getInstance().getCameraParam().versionName);
                            }
                        }).showCancelButton(true)
                        .setCancelText("Cancel");
                versionDialog.show();
                // Returning true consumes the long press, so the plain click listener does not
                // also receive it.
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScanResult result = scanResults.get(position).result;
                final String ssid = result.SSID;
                final String bssid = result.BSSID;
                // The dialog title shows the entry's BSSID, and nothing connects until Confirm is
                // pressed.
                final SweetAlertDialog connectDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE).setTitleText(bssid);

                connectDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // In order: record the SSID as the last camera, request the
                            // connection, point the server address at AppContext's defaultHost,
                            // start the upgrade, then close the dialog.
                            AppContext.getInstance().setLastCameraId(ssid);

                            wifiHelper.connectToNetwork("88888888", ssid);
                            AppContext.getInstance().setServerIp(AppContext.getInstance().defaultHost);
                            UpdateManager.getInstance().startUpgrade();


                            connectDialog.dismiss();

                        }
                    }).showCancelButton(true)
                        .setCancelText("Cancel");
                connectDialog.show();
            }
        });

        ImageButton fileBrowserBtn = (ImageButton)findViewById(R.id.btn_files);
        fileBrowserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(APListActivity.this, MunualUpdateActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Uses the application context, so the WifiManager lookup is not tied to this activity.
     * Android may return the name wrapped in double quotes, and the title shows it exactly as
     * returned.
     */
    public String getConnectedSsid() {
        WifiManager wifiManager = (WifiManager) AppContext.getInstance()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getSSID();
    }

    /**
     * Drives the repeating scan; each run posts itself again, so the loop lives until onPause
     * removes the runnable from this handler.
     */
    private Handler scanHandler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();

        // Each run sets the title to the connected SSID, filters the cached results, expires old
        // entries, merges new ones, and redraws only if the list changed.
        Runnable r = new Runnable() {

            public void run() {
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
                    // Age is measured from when the SSID was last seen, so a still-visible camera
                    // stays listed.
                    if (scanResults.get(i).timestamp + 30 * 1000 < System.currentTimeMillis()) {
                        // Removing shifts the later entries left, and stepping i and size back
                        // re-checks the entry that moved into slot i. Example: with [A stale, B
                        // fresh], A is removed at i = 0, B moves to 0, i goes to -1 and then back
                        // to 0, so B is checked.
                        scanResults.remove(i);
                        --i;
                        --size;

                        changed = true;
                    }
                }

                // SSID is the identity: a second access point with the same SSID but another BSSID
                // is never added while the first is listed; a listed SSID seen again is kept.
                for (ScanResult result : results) {
                    boolean shouldAdd = true;
                    for (int j = 0, tmpSize = scanResults.size(); j < tmpSize; ++j) {
                        if (result.SSID.equals(scanResults.get(j).result.SSID)) {
                            // Refreshing the timestamp keeps the entry for another 30 seconds but
                            // keeps the ScanResult stored first, so the row goes on showing the
                            // BSSID first seen.
                            scanResults.get(j).timestamp = System.currentTimeMillis();
                            shouldAdd = false;
                            break;
                        }
                    }

                    if (shouldAdd) {
                        ScanEntry entry = new ScanEntry();
                        entry.result = result;
                        entry.timestamp = System.currentTimeMillis();
                        // New entries are appended, so the rows stay in first-seen order.
                        scanResults.add(entry);

                        changed = true;
                    }
                }

                if (changed) {
                    // dispatchMessage runs handleMessage at once on this thread, so the adapter is
                    // notified before the next run is scheduled.
                    refreshHandler.dispatchMessage(refreshHandler.obtainMessage(1));
                }

                // Reposting at the end counts the delay from the end of each run: the first run
                // comes 1 s after resume, and later ones come about 2 s apart.
                scanHandler.postDelayed(this, 2000);
            }
        };

        // Each resume posts a new runnable and onPause removes it, so only one loop runs at once.
        scanHandler.postDelayed(r, 1000);
    }

    /**
     * Builds a vertical slide measured in the view's own height. Show moves from one height above
     * (-1) down into place (0), and hide moves from 0 up to -1. setFillAfter keeps the end
     * position after the animation finishes, so a 48-pixel banner that hides rests 48 pixels above
     * its layout slot.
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
     * Slides the loading banner up over 500 ms, and when the animation ends marks its two children
     * and the banner GONE. Once the banner is GONE, later calls do nothing. The method always
     * returns 0, and its caller ignores the value.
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
        scanHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One listed access point with the time it was last seen, used for the 30 second expiry.
     */
    private class ScanEntry {
        public ScanResult result;
        public long timestamp;
    }

    private int pendingCount = 0;

    private ArrayList<ScanEntry> scanResults = new ArrayList<ScanEntry>();
    private ScanResultAdapter adapter;

    private ScanDevice scanDevice = null;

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
            // Uses a recycled row when one is passed in. The ViewHolder attached as its tag on
            // first inflation saves repeated findViewById calls. The first line shows the SSID and
            // the second the BSSID.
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


}
