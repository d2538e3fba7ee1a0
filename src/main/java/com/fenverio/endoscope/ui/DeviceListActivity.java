/*
 * Lists the cameras found by the app-wide scan and connects to one, either when a row is tapped or
 * automatically. scanCallback is registered only between onResume and onPause. It keeps the first
 * message for each normalized IP in deviceMap, rebuilds the devices list and sends message 1 to
 * the handler. The handler then registers camera sources, refreshes the adapter and hides the
 * loading view. Message 2 waits until no crashes are recorded, then startAutoConnect opens a
 * progress dialog whose delayed task connects to the first device. Whether a connection opens the
 * camera screen or shows a locked dialog depends on whether the device code equals "1".
 */
package com.fenverio.endoscope.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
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

import com.fenverio.crash.UnsupportedDeviceDialog;
import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.SourceInfo;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.endoscope.widget.NetworkPopWindow;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.ServiceProtocol;
import com.fenverio.utils.ConfigReader;
import com.fenverio.utils.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DeviceListActivity extends DeviceListBaseActivity
{
	private ListView deviceListView;
	private DeviceAdapter adapter;
	private View loadingView;
	/**
	 * Set by the first startAutoConnect call and not cleared in this class, so later message 2
	 * chains never start a second connect attempt.
	 */
	private boolean autoConnecting;
	
	/**
	 * Snapshot of deviceMap's values in insertion order. scanCallback swaps in a new list rather
	 * than editing this one, so the adapter has to be handed each new reference.
	 */
	private ArrayList<MediaDeviceMessage> devices = new ArrayList<MediaDeviceMessage>();
	/**
	 * Keyed by normalized IP so a camera reported twice appears once. LinkedHashMap keeps
	 * discovery order, which makes index 0 the first camera found.
	 */
	private HashMap<String, MediaDeviceMessage> deviceMap = new LinkedHashMap<String, MediaDeviceMessageProtos.MediaDeviceMessage>();
	
	
	
	/**
	 * Message 1 rebuilds the camera sources and the list after a new device arrives; message 2
	 * polls once a second and starts auto-connect only when hasRecordedCrashes() returns false.
	 */
	private Handler handler = new Handler() {
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1:
				// Every listed device is added as a camera again on each arrival, not only the new
				// one.
				for (MediaDeviceMessage dev : devices) {
					int protocol = dev.getProto().getNumber();
					String ip = dev.getIp().getData();
					int port = dev.getParam().getPort();
					SourceInfo source = new SourceInfo(protocol, ip, port);
					
					source.setResolution("", "", dev.getParam().getWifichannel()); // Init camera's resolution to empty

					// Cameras whose service protocol is HTTP get source id 2, all others 1.
					if(dev.getParam().getSproto().equals(ServiceProtocol.SER_PROTO_HTTP))
					{
						source.sourceId = 2;
					} else {
						source.sourceId = 1;
					}
					AppContext.getInstance().addCamera(source);
				}
				
				// Needed because scanCallback replaced the devices field, while the adapter still
				// holds the list it was given earlier.
				adapter.setDevices(devices);
				adapter.notifyDataSetChanged();
				hideLoadingView();
				
				// Each arrival queues another message 2. The autoConnecting flag stops the
				// repeated calls from opening a second connect dialog.
				DeviceListActivity.this.handler.sendEmptyMessage(2);
				break;
				
			case 2:
				if ( hasRecordedCrashes() ) {
					DeviceListActivity.this.handler.sendEmptyMessageDelayed(2, 1000);
					return;
				}
				
				// startAutoConnect runs one second after the crash check passes, on the handler's
				// thread.
				handler.postDelayed( new Runnable() {
					@Override public void run() {
						startAutoConnect();
					}					
				}, 1000);
				break;
			}			
		}
	};
	
	/**
	 * Only the first call gets past the flag; 200 ms after the dialog appears, connectTimeoutTask
	 * runs.
	 */
	private void startAutoConnect() {
		
		if (autoConnecting)
			return;
		autoConnecting = true;		
		showConnectDialog(200, "Auto Connect ...");
	}
	
	private Runnable connectTimeoutTask;
    private SweetAlertDialog progressDialog;


    /**
     * Shows a cancellable progress dialog titled text and posts connectTimeoutTask after delay
     * milliseconds. The task is built once and reused, so Cancel's removeCallbacks removes exactly
     * the pending instance. The dialog is likewise created once and reused.
     */
    private void showConnectDialog(long delay, String text) {
        if (connectTimeoutTask == null) {
            connectTimeoutTask = new Runnable() {
                @Override
                public void run() {

                    // With device code "1" it connects to index 0, the first device in discovery
                    // order. With any other code it swaps the progress dialog for a
                    // non-cancellable one and connects to nothing.
                    if(AppContext.getInstance().getDeviceCode().equals("1"))
                    {
                        if (!getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        DeviceListActivity.this.connectToDevice(0);
                    }
                    else
                    {
                        if (getActivity().isFinishing()) {
                            return;
                        }
                        progressDialog.dismiss();
                        SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
                        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                        pDialog.setTitleText("锁定");
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }
                }
            };
        }
        if (!this.getActivity().isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
            }
            progressDialog.setTitleText(text);
            progressDialog.showCancelButton(true).setCancelText("Cancel").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    handler.removeCallbacks(connectTimeoutTask);
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();
        }
        // Posted even while the activity is finishing; the task checks isFinishing itself before
        // touching the dialogs.
        handler.postDelayed(connectTimeoutTask, delay);
    }

	/**
	 * 点击连接
	 * @param position
	 */
	private void connectToDevice(int position) {
		// With device code "1" the chosen device's IP becomes the server address and the camera
		// screen opens. Other codes only show a non-cancellable progress dialog.
		if(AppContext.getInstance().getDeviceCode().equals("1"))
		{
			AppContext.getInstance().updateServerAddress(devices.get(position).getIp().getData());
			AppContext.getInstance().setDisplayMode(devices.get(position).getIp().getData().startsWith("192.168.4") ? 2 : 1);
			String bssid = this.getWifiBssid();
			// True only for a BSSID that starts with 00:0c but not with 00:0c:0f, compared in
			// lower case. A null BSSID gives false.
			isFtrDevice = bssid != null && bssid.toLowerCase().startsWith("00:0c") && !bssid.toLowerCase().startsWith("00:0c:0f");

			if("WIFIImage".startsWith("FTR_Camera")){
				isFtrDevice = false;
			}

			// connectIp is read from AppContext after updateServerAddress has been called with
			// this device's IP.
			openCameraActivity(AppContext.getInstance().connectIp);
		}
		else
		{
			SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
			pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
			pDialog.setTitleText("锁定");
			pDialog.setCancelable(false);
			pDialog.show();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);

		UnsupportedDeviceDialog.showUnsupportedDialog(this);

		// Request write permission here again just in case we don't have the permission yet
		if(!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			requestPermission(3, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		// The "start" entry of the start_activity config names the launcher screen. When it
		// differs from this class's local name, control passes to that screen and the rest of
		// setup is skipped.
		String target = ConfigReader.readString(this, R.xml.start_activity, "start");
		if (!target.equals(getLocalClassName())) {
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.setComponent(new ComponentName(AppContext.getInstance().getPackageName(), target));
			startActivity(launchIntent);
			finish();
			return;
		}

		deviceListView = (ListView)findViewById(R.id.DevScanListView);
		adapter = new DeviceAdapter(devices);
		
		deviceListView.setAdapter(adapter);
		
		loadingView = findViewById(R.id.ll_loading);
		// When the from_setting extra is true, the files button only finishes this activity.
		// Otherwise it opens the camera screen without an IP, or shows the locked dialog for other
		// device codes.
		boolean fromSetting = false;
		Intent intent = getIntent();
		if( intent.hasExtra("from_setting")) {
			fromSetting = intent.getBooleanExtra("from_setting", false);
		}
		final boolean backToSetting = fromSetting;

		((ImageButton)findViewById(R.id.btn_files)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(backToSetting)
				{
					finish();
				}
				else
				{
					if(AppContext.getInstance().getDeviceCode().equals("1"))
					{
						// An empty IP leaves the connect_ip extra off the intent.
						openCameraActivity("");
					}
					else
					{
						SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
						pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
						pDialog.setTitleText("锁定");
						pDialog.setCancelable(false);
						pDialog.show();
					}
				}
			}
		});
		
		// The row position matches the index into devices because the adapter reads that same
		// list.
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
				@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					connectToDevice(position);
				}	
		});

		ImageButton mNetworkTypeView = (ImageButton) findViewById(R.id.btn_network);
		if(mNetworkTypeView!=null){
			mNetworkTypeView.setVisibility(View.VISIBLE);
			mNetworkTypeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the tether condition holds and USB is connected, tether settings open
					// directly. Otherwise a popup offers USB tether or Wi-Fi settings.
					boolean needTehtherSetting = false;

					if ("WIFIImage".startsWith("WIFIImage") || "WIFIImage".startsWith("CameraKit") || "WIFIImage".startsWith("iUVC")) {
						needTehtherSetting = true;
					} else {
						needTehtherSetting = false;
					}

					if ("WIFIImage".startsWith("wifiImageVR") || (needTehtherSetting && AppContext.getInstance().isUsbConnected())) {
						openTetherSettings();
					} else {

						NetworkPopWindow mPopupWindow = new NetworkPopWindow(DeviceListActivity.this);
						mPopupWindow.setUsbClickCallback(new ResultCallback() {
							@Override
							public Object process(Object data, int arg1, int arg2, int arg3){
								openTetherSettings();
								return null;
							}
						});

						mPopupWindow.setWifiClickCallback(new ResultCallback() {
							@Override
							public Object process(Object data, int arg1, int arg2, int arg3){
								openWiFiSettings();
								return null;
							}
						});
						mPopupWindow.showPopupWindow(v);
					}
				}
			});
		}

	}
	
	private boolean isFtrDevice = false;
	
	/**
	 * When the "camera" config entry is present, it names the component to launch; otherwise
	 * CameraActivity opens. This activity finishes either way.
	 */
	private void openCameraActivity(String connectIp)
	{
		Intent intent;
		String target = ConfigReader.readString(this, R.xml.start_activity, "camera");
		if ( target != null ) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName(AppContext.getInstance().getPackageName(), target));
		} else {
			intent = new Intent(this, CameraActivity.class);
		}
		if(!StringUtils.isEmpty(connectIp))
		{
			intent.putExtra("connect_ip", connectIp);
		}

		startActivity(intent);
		finish();
	}
	
	/**
	 * getBSSID may return null when no network is connected, and connectToDevice allows for that.
	 */
	private String getWifiBssid() {
		WifiManager wifiManager = (WifiManager) AppContext.getInstance().getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		return info.getBSSID();
	}
	
	/**
	 * Returns 0 on both paths. When the view is already gone no animation runs, so later device
	 * arrivals do not replay the slide.
	 */
	private int hideLoadingView() {
		if(loadingView.getVisibility() == View.GONE) {
			return 0;
		}
		
		Animation slide = createSlideAnimation(500, false);
		slide.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// The view is made gone only after the slide ends. setFillAfter keeps it at the
			// off-screen position until then.
			@Override
			public void onAnimationEnd(Animation animation) {
				loadingView.findViewById(R.id.tv_loading).setVisibility(View.GONE);
				loadingView.findViewById(R.id.loading).setVisibility(View.GONE);
				loadingView.setVisibility(View.GONE);
			}
		});
		loadingView.startAnimation(slide);
		
		return 0;
	}

	/**
	 * forward slides the view in from one own height above down to its place; otherwise it slides
	 * up by its own height. For example, a 120-pixel view ends 120 pixels higher. Both move only
	 * vertically, over duration milliseconds.
	 */
	private Animation createSlideAnimation(long duration, boolean forward) {
		AnimationSet as = new AnimationSet(true);
		TranslateAnimation trans;
		if (forward) {
			trans = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		} else {
			trans = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		}
		trans.setDuration(duration);
		as.addAnimation(trans);
		as.setFillAfter(true);
		return as;
	}
	
	/**
	 * Holds the activity's list by reference; any replacement list must be passed through
	 * setDevices before notifying.
	 */
	public class DeviceAdapter extends BaseAdapter {
		
		private ArrayList<MediaDeviceMessage> devices;
		
		public void setDevices(ArrayList<MediaDeviceMessage> devices) {
			this.devices = devices;
		}
		
		public DeviceAdapter(ArrayList<MediaDeviceMessage> devices) {
			this.devices = devices;
		}
		
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they do not stay stable when the list is rebuilt.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// Rows are recycled: a view is inflated and its children cached in a ViewHolder tag
			// only when no convertView is supplied.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.device_list_item, null);
				vh = new ViewHolder();
				vh.nameView = (TextView)convertView.findViewById(R.id.tv_name);
				vh.contentView = (TextView)convertView.findViewById(R.id.tv_content);
				vh.avatarView = (ImageView)convertView.findViewById(R.id.iv_avatar1);
				
				convertView.setBackgroundResource(R.drawable.sel_device_list_item);
				
				convertView.setTag(vh);
				
			} else {
				vh = (ViewHolder)convertView.getTag();
			}
			
			
			MediaDeviceMessage item = devices.get(position);
			String ip = item.getIp().getData();
			// Addresses starting with "192.168.4" show as "USB Camera". Binding a row also sets
			// the app-wide display mode; connectToDevice sets it again for the chosen device.
			if (ip.startsWith("192.168.4")) {
                AppContext.getInstance().setDisplayMode(2);
				vh.nameView.setText("USB Camera");
				vh.contentView.setText("");
			} else {
                AppContext.getInstance().setDisplayMode(1);
                vh.nameView.setText(item.getIp().getData());
                vh.contentView.setText(item.getIp().getData());
			}
			
			return convertView;
		}
		
		class ViewHolder {
			TextView nameView;
			TextView contentView;
			ImageView avatarView;
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// Scan results reach this screen only while it is resumed; onPause clears the callback.
		AppContext.getInstance().setScanCallback(scanCallback);
	}
	
	@Override protected void onPause() {
		super.onPause();
		AppContext.getInstance().setScanCallback(null);
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		// Drops the crash-poll messages and any pending auto-connect or timeout task, so none of
		// them run after destruction.
		handler.removeCallbacksAndMessages(null);
	}
	
	ResultCallback<Boolean> scanCallback = new ResultCallback<Boolean>() {
		@Override
		public Boolean process(Object data, int result, int param1, int param2) {
			MediaDeviceMessage msg = (MediaDeviceMessage)data;
			String ip = StringUtils.normalizeIp(msg.getIp().getData());
			if (!deviceMap.containsKey(ip)) {
				deviceMap.put(ip, msg);
				ArrayList<MediaDeviceMessage> newDevices = new ArrayList<MediaDeviceMessage>();
				Iterator iter = deviceMap.keySet().iterator();
				for (; iter.hasNext(); ) {
					String key = iter.next().toString();
					MediaDeviceMessage device = deviceMap.get(key);			
					newDevices.add(device);
				}
				devices = newDevices;
				handler.sendEmptyMessage(1);
	 		}
			return null;
		}
	};
	
	private ScanDevice scanDevice = null;
}
