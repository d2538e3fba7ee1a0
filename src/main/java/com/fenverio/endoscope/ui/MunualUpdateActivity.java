/*
 * Shows the connected Wi-Fi name, the camera's firmware version, a notice when UpdateManager has
 * an update ready, and a list of stored update records. onCreate binds the views and opens an
 * UpdateRecordDao. Every onResume refreshes the header text, installs a fresh adapter over an
 * empty list and starts a thread. That thread queries all records and hands them to the adapter on
 * the UI thread. The DAO also serves as the lock that keeps that query and the close in onDestroy
 * from overlapping.
 */
package com.fenverio.endoscope.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.data.DeviceInfo;
import com.fenverio.endoscope.utils.UpdateRecordDao;
import com.fenverio.utils.UpdateManager;

import java.util.ArrayList;
import java.util.List;

public class MunualUpdateActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout updateLayout;
	private TextView versionView;
	private TextView ssidView;

	private ListView updateListView;
    private FirmwareAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_update);
        Log.i("MunualUpdateActivity", "onCreate");
		// When the restored state has isConflict set to true, setup stops here, so the views, the
		// click listener and the DAO are left unset.
		if(savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
			//dont need re-initialize
			return;
		}

		updateLayout = (RelativeLayout) findViewById(R.id.update_rl_update);
		versionView = (TextView) findViewById(R.id.iv_update_version);
		ssidView = (TextView) findViewById(R.id.update_iv_ssid);

		updateLayout.setOnClickListener(this);

        updateListView = (ListView)findViewById(R.id.UpdateListView);
        setTheme(R.style.ActionSheetStyleiOS7);

        // Created here and closed in onDestroy; each onResume thread queries it in between.
        updateRecordDao = new UpdateRecordDao(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.update_rl_update:
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Opens the device list as a new activity and finishes this one, instead of returning through
	 * the back stack.
	 */
	public void back(View v) {
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {

		Log.i("MunualUpdateActivity", "onResume");

        super.onResume();

		// getSSID may wrap the name in double quotes, which are stripped. Only names longer than
		// two characters after that are shown: a quoted Cam becomes Cam, three characters, and is
		// shown, while a two-letter name leaves the old text.
		String ssid = getCurrentSsid();
        if (ssid != null) {
            ssid = ssid.replace("\"", "");
            if (ssid.length() > 2){
                ssidView.setText(ssid);
            }
        }

        TextView updateText = (TextView) this.findViewById(R.id.update_tv_update);
		// The notice is cleared when no update is ready, so it matches the current state on every
		// resume.
		if(UpdateManager.getInstance().hasUpdateReady()) {
			updateText.setText(R.string.found_new_version);
		} else {
			updateText.setText("");
		}

        // Without camera parameters the version text keeps whatever it showed before.
        CameraParam param = AppContext.getInstance().getCameraParam();
        if(param != null)
        {
            versionView.setText(param.versionName);
        }


        // A new adapter over the empty firmwareItems list is set on every resume, so the list
        // stays empty until the query below delivers.
        adapter = new FirmwareAdapter(firmwareItems);
        updateListView.setAdapter(adapter);

        new Thread(){
            @Override public void run() {
                super.run();

                // The query runs on a background thread; the adapter is then changed and notified
                // on the UI thread.
                final List<DeviceInfo> records;
                synchronized (updateRecordDao) {
                    records = updateRecordDao.queryAll();
                }
                // A null result leaves the empty list in place.
                if (records != null) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The adapter takes the returned list itself, cast to ArrayList.
                            adapter.setItems((ArrayList<DeviceInfo>)records);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        }.start();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // The DAO is closed here only, under its lock, so a reload thread's query finishes first.
        synchronized (updateRecordDao) {
            updateRecordDao.close();
        }
	}

	/**
	 * Returns the raw SSID from the Wi-Fi manager, quotes included; onResume cleans it.
	 */
	public String getCurrentSsid() {
		WifiManager wifiManager = (WifiManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info.getSSID();
	}

    /**
     * Shows DeviceInfo records by reference; setItems swaps the list, and the caller must notify
     * the change.
     */
    public class FirmwareAdapter extends BaseAdapter {

        private ArrayList<DeviceInfo> items;

        public void setItems(ArrayList<DeviceInfo> items) {
            this.items = items;
        }

        public FirmwareAdapter(ArrayList<DeviceInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // Rows are recycled: a view is inflated and its children cached in a ViewHolder tag
            // only when no convertView is supplied.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.update_list_item, null);
                vh = new ViewHolder();
                vh.nameView = (TextView)convertView.findViewById(R.id.ssid_name);
                vh.versionView = (TextView)convertView.findViewById(R.id.version_content);
                vh.statusView = (ImageView)convertView.findViewById(R.id.iv_status);

                convertView.setBackgroundResource(R.drawable.sel_device_list_item);

                convertView.setTag(vh);

            } else {
                vh = (ViewHolder)convertView.getTag();
            }


            DeviceInfo item = items.get(position);
            vh.nameView.setText(item.name);
            // The second text line shows the record's address field.
            vh.versionView.setText(item.address);
            // Green check for port 2 and recorder icon otherwise.
            Resources res = getResources();
            int resId = (item.port == 2) ? R.drawable.ic_choice_green : R.drawable.recorder;
            vh.statusView.setImageDrawable(res.getDrawable(resId));
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            TextView versionView;
            ImageView statusView;
        }
    }

    /**
     * Also the monitor shared by the reload thread and onDestroy.
     */
    private UpdateRecordDao updateRecordDao;

    /**
     * Starts empty and serves only as the initial list for each new adapter.
     */
    private ArrayList<DeviceInfo> firmwareItems = new ArrayList<DeviceInfo>();

}
