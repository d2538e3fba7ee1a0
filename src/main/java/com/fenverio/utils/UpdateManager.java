/*
 * Keeps this app and a connected camera board up to date by checking an update server, downloading
 * and verifying packages, flashing the board and launching the APK installer. A singleton owns one
 * background HandlerThread, and its handler routes each step by message code. Codes 2 and 3
 * alternate board and app checks about every 15 seconds. Code 4 installs the APK, code 1 queues a
 * board flash that code 6 runs after 2 seconds, and code 5 waits for the board to return and then
 * runs the Runnable passed along in msg.obj. Downloaded paths, versions and update types persist
 * in the "config" SharedPreferences, so the checks, checkForUpdates and the install step all read
 * the same state.
 */
package com.fenverio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.utils.NativeUpgrade;
import com.fenverio.endoscope.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 检查app及板子更新
 * 
 *
 */
public class UpdateManager {
	/**
	 * 上次检查更新时间
	 */
	private long lastCheckTime;
	/**
	 * 单例
	 */
	private static UpdateManager instance;
	/**
	 * 工作线程
	 */
	private Handler handler;
	/**
	 * 工作线程
	 */
	private HandlerThread handlerThread;
	/**
	 * app是否更新就绪
	 */
	private boolean appUpdateReady;
	/**
	 * 板子是否更新就绪
	 */
	private boolean boardUpdateReady;
	/**
	 * Set by message 4 when an install is attempted and cleared in checkAppUpgrade after a new APK
	 * downloads; while it is true, checkAppUpgrade does not queue another automatic install.
	 */
	private boolean appUpdatePending=false;
	private String platformTag = "UM";
	private int boardVersionThreshold = 4189;
	/**
	 * Dialog currently on screen; it is only created, dismissed and replaced inside Runnables
	 * posted to the main looper.
	 */
	private SweetAlertDialog dialog;
	/**
	 * File sent to the board when flashing; set from a local .bin by prepareLocalUpgrade, or on
	 * every board check from the saved BoardSavePath.
	 */
	private String rootboxFilePath;
	/**
	 * Full path of a local upgrade*.bin found by prepareLocalUpgrade; message 6 sends it only when
	 * rootboxFilePath is null.
	 */
	private String uimageFilePath;

	/**
	 * 构造函数
	 */
	private UpdateManager() {
		// Every handler message below runs one at a time on this thread, so a long step delays
		// every later message, including the periodic checks.
		handlerThread = new HandlerThread("UseUp");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message flow for a board flash: 1 removes duplicates, then 6 flashes and waits
				// for the link to drop, then 5 polls until the link returns. The same msg.obj
				// Runnable is passed along each step and runs at the end.
				switch (msg.what) {
				case 1: {
					/**
					 * 延时2s
					 */
					if (upgradeQueued) {
						break;
					}
					upgradeQueued = true;
					Message upgradeMsg = handler.obtainMessage(6, msg.obj);
					handler.sendMessageDelayed(upgradeMsg, 2000);
					break;
				}
				case 2:
					// A value of 0 means no successful fetch yet, or the last download failed, so
					// the check runs at once.
					if( lastCheckTime != 0 ){
						/**
						*3分钟以内不允许连续检查更新
						**/
						if( lastCheckTime +180000 > System.currentTimeMillis() ){
							handler.sendEmptyMessageDelayed(2, 15000); // 周期,15秒
							break;
						}
					}
					checkBoardUpgrade();
					// The board check runs first and the app check follows 1 s later; message 3
					// then schedules the next 2, which keeps the cycle going.
					handler.sendEmptyMessageDelayed(3, 1000);
					break;
				case 3:
					checkAppUpgrade();
					handler.sendEmptyMessageDelayed(2, 15000); // 周期,15秒
					break;
				case 4:
					appUpdatePending=true;
					SharedPreferences config = AppContext.getInstance()
						.getSharedPreferences("config",
							Context.MODE_PRIVATE);
					// Installs only if the saved server version is newer than the installed
					// versionCode and the downloaded APK is still on disk; otherwise this message
					// only sets the pending flag.
					int appServeVersion = Integer.parseInt(config.getString(
						"AppServeVersion", "0"));
					if (AppContext.getInstance().getPackageInfo().versionCode < appServeVersion) {
						String appSavePath = config.getString("AppSavePath",
							"");
						if (new File(appSavePath).exists()) {
							installApk(AppContext.getInstance(), appSavePath);
							appUpdatePending=true;
						}
					}
					break;
				case 5:
					// When the board answers again, the success dialog is shown on the UI thread,
					// but only if no local bin file started this flash; the follow-up Runnable
					// then runs on this worker thread.
					if (AppContext.getInstance().isDeviceLinkUp()) {
						Handler mainHandler = new Handler(AppContext
								.getInstance().getMainLooper());
						mainHandler.post(new Runnable() {
							public void run() {
								if(binFileName == null){
									dialog.dismiss();
									dialog = new SweetAlertDialog(
											getCurrentActivity(),
											SweetAlertDialog.SUCCESS_TYPE);
									dialog.setTitleText(AppContext
											.getInstance().getString(R.string.board_update_sucess));
									dialog.show();
								}
							}
						});
					} else {
						// Board still offline: poll again in 2 s with the same Runnable.
						Message retryMsg = handler.obtainMessage(5, msg.obj);
						handler.sendMessageDelayed(retryMsg, 2000);
						break;
					}
					Runnable runnable = (Runnable) msg.obj;
					if (runnable != null) {
						runnable.run();
					}
					break;
				case 6:
					upgradeQueued = true;
					if("WIFIImage".startsWith("FTR_upgradeApp")){
						String lastCameraSSID = AppContext.getInstance().getLastCameraId();
						String newCameraSSID = getWifiSsid();
						int newBoardVersion = AppContext.getInstance().getCameraParam().versionCode;
						if( newCameraSSID == null || !newCameraSSID.equals(lastCameraSSID) || newBoardVersion == 0 ){
							Message retryMsg = handler.obtainMessage(6, msg.obj);
							handler.sendMessageDelayed(retryMsg, 5000);
							return;
						}
					}
					// If the board is not reachable, the branch at the end retries this message
					// every 5 s.
					if (AppContext.getInstance().isDeviceLinkUp()) {
						Handler mainHandler = new Handler(AppContext
								.getInstance().getMainLooper());
						mainHandler.post(new Runnable() {
							public void run() {
								dialog = new SweetAlertDialog(
										getCurrentActivity(),
										SweetAlertDialog.PROGRESS_TYPE);
								dialog.setTitleText(AppContext
										.getInstance().getString(R.string.device_upgrading));
								dialog.show();
							    // Background services are stopped on the main thread while the
							    // upgrade file is being sent.
							    AppContext.getInstance().stopBackgroundServices(handlerThread.getLooper());
							}
						});
						upgradeQueued = true;
						NativeUpgrade upgrade = new NativeUpgrade();
						if("WIFIImage".startsWith("FTR_upgradeApp")){
							if(AppContext.getInstance().getCameraParam().versionCode < boardVersionThreshold ){
								upgrade.SendUpgradeFile(StringUtils.encodeId(AppContext
										.getInstance().serverIp), rootboxFilePath);
								mainHandler = new Handler(AppContext
										.getInstance().getMainLooper());
								mainHandler.post(new Runnable() {
									public void run() {
										dialog.dismiss();
										dialog = new SweetAlertDialog(
												getCurrentActivity(),
												SweetAlertDialog.PROGRESS_TYPE);
										dialog.setTitleText("烧写rootbox");
										dialog.show();
									}
								});
							}else{
								upgrade.SendUpgradeFile(StringUtils.encodeId(AppContext
										.getInstance().serverIp), uimageFilePath);
								mainHandler = new Handler(AppContext
										.getInstance().getMainLooper());
								mainHandler.post(new Runnable() {
									public void run() {
										dialog.dismiss();
										dialog = new SweetAlertDialog(
												getCurrentActivity(),
												SweetAlertDialog.PROGRESS_TYPE);
										dialog.setTitleText("烧写uimage");
										dialog.show();
									}
								});
							}
						}else{
							// Prefers the rootbox image and falls back to the local uimage file.
							upgrade.SendUpgradeFile(StringUtils.encodeId(AppContext
									.getInstance().serverIp), rootboxFilePath != null ? rootboxFilePath : uimageFilePath);
						}
						// The board drops its link while it flashes, so this loop polls every 2 s
						// until the link is gone. It blocks this handler thread, and no other
						// message is handled until it ends.
						while (AppContext.getInstance().isDeviceLinkUp()) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						mainHandler = new Handler(AppContext.getInstance()
								.getMainLooper());
						mainHandler.post(new Runnable() {
							public void run() {
								dialog.dismiss();
								// With no local upgrade files, this flash came from a server
								// download, so message 5 is queued to wait for the reconnect and
								// run the follow-up. A local-file flash shows a confirm-only
								// dialog and ends here.
								if(binFileName==null && upgradeFileName==null){
									dialog = new SweetAlertDialog(
											getCurrentActivity(),
											SweetAlertDialog.PROGRESS_TYPE);
									dialog.setTitleText(
											AppContext.getInstance().getString(org.videolan.R.string.please_reconnect_device_wifi));
									dialog.show();
									Message finishMsg = handler.obtainMessage(5,
											msg.obj);
									handler.sendMessageDelayed(finishMsg, 2000);
								}else{
									dialog = new SweetAlertDialog(
											getCurrentActivity(),
											SweetAlertDialog.NORMAL_TYPE);
									dialog.setTitleText(
											AppContext.getInstance().getString(org.videolan.R.string.please_reconnect_device_wifi));
									dialog.setConfirmClickListener(new OnSweetClickListener(){

										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											dialog.dismiss();
										}
									}).show();
								}
							}
						});
					} else {
						Message retryMsg = handler.obtainMessage(6, msg.obj);
						handler.sendMessageDelayed(retryMsg, 5000);
						break;
					}
				}
			}
		};

		// On a rooted phone with local board images, the periodic server checks never start.
		if (!prepareLocalUpgrade()) {
			handler.sendEmptyMessageDelayed(2, 1000); // 延迟1秒
		}
	}

	/**
	 * 板子更新是否已排队
	 */
	private boolean upgradeQueued;

	/**
	 * 自动更新
	 */
	private boolean autoUpgrade;

	/**
	 * bin后缀文件名(板子更新文件名)
	 */
	private String binFileName;

	/**
	 * app更新文件名
	 */
	private String apkFileName;

	/**
	 * upgrade文件名(板子更新文件名)
	 */
	private String upgradeFileName;

	/**
	 * Lists the app's files directory. Names matching upgrade*.bin go to upgradeFileName and are
	 * not counted; any other .bin is counted into binFileName and any .apk into apkFileName. More
	 * than one .bin or .apk shows a toast and returns false, while several upgrade*.bin files
	 * leave the last one listed.
	 */
	private boolean scanUpgradeFiles() {
		int binFileCount = 0;
		int apkFileCount = 0;
		String absolutePath = AppContext.getInstance().getFilesDir() + "";
		File file = new File(absolutePath);
		String fileNames[] = file.list();
		for (String fileName : fileNames) {
			/**
			 * 板子更新
			 */
			if(fileName.startsWith("upgrade") && fileName.endsWith(".bin")){
				upgradeFileName = fileName;
			}
			else if (fileName.endsWith(".bin")) {
				binFileCount++;
				binFileName = fileName;
			} else if (fileName.endsWith(".apk")) { // app更新
				apkFileCount++;
				apkFileName = fileName;
			}
		}
		if (binFileCount > 1 || apkFileCount > 1) {
			Toast.makeText(AppContext.getInstance(), "发现多个升级包，请删除程序，再安装",
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 *
	 * 扫描本地升级文件，如果存在，则尝试本地手动更新
	 * @return
	 */
	private boolean prepareLocalUpgrade()
	{
		// Local files are only looked for when rootCheck.isRooted() returns true.
		RootChecker rootCheck=new RootChecker(AppContext.getInstance());
		try {
			if(rootCheck.isRooted())
			{
				if (!scanUpgradeFiles()) {// 扫描文件
					/**
					 * 存在多个升级包
					 */
					return false;
				}
				if(binFileName != null){
					File binFile = new File(binFileName);
					// Local file paths are rebuilt under getFilesDir(), because the scan only
					// returns bare names.
					rootboxFilePath=AppContext.getInstance().getFilesDir() + "/" + binFileName;
				}
				if(upgradeFileName != null){
					uimageFilePath=AppContext.getInstance().getFilesDir() + "/" + upgradeFileName;
				}
				if (binFileName != null || upgradeFileName !=null ) { // 有bin文件或者upgrade文件
					// Points the board connection at defaultHost so message 6 can send the local
					// file without a server-supplied IP.
					AppContext.getInstance().setServerIp(AppContext.getInstance().defaultHost);
					return true;
				}
			}
		} catch (IOException e) {
			// 忽略异常，认为当前手机没有ROOT权限
		}
		return false;
	}

	/**
	 * Returns the connected network name without quotes, for example "\"Cam01\"" becomes Cam01, or
	 * an empty string when the SSID is null.
	 */
	public String getWifiSsid() {
		WifiManager wm =(WifiManager) AppContext.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);   
		String ssid = wm.getConnectionInfo().getSSID();
		if (ssid == null){
			return "";
		}
	    return ssid.replace('"', ' ').trim();
	}
	
	private Activity getCurrentActivity() {
		return AppContext.getInstance().getCurrentActivity();
	}
	
	/**
	 * Sends message 6 straight away with no Runnable, skipping the 2 s delay and the duplicate
	 * check of message 1.
	 */
	public void startUpgrade() {
		handler.sendEmptyMessage(6);
	}
	
	/**
	 * 单例
	 * 
	 * @return
	 */
	public static UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}
	
	/**
	 * 更新服务器地址(字符串资源 update_server_url, 偏好 "update_server_url" 可覆盖)
	 */
	private String serverUrl() {
		return AppContext.getPrefs().getString("update_server_url",
				AppContext.getInstance().getString(R.string.update_server_url));
	}

	/**
	 * Builds the request path from the MD5 of the app id with dots replaced by dashes, plus the
	 * device's MAC hash. It returns the raw response body, or null on any exception. Only a
	 * successful read updates lastCheckTime, which message 2 uses to space out checks.
	 */
	private String fetchAppUpgradeInfo(){
		byte[] data = new byte[1024];
		String response=null;
		String upgradeInfo=null;
		InputStream is = null;
		HttpURLConnection con = null;
		String path = serverUrl() + "/Home/UpgradeMobile/index/appid/";
		String appid = "com.fenverio.wificamera.WIFICamera";
		appid = appid.replace('.', '-');
		String md5 = HashUtils.md5(appid);
		path += md5 + "/mobileid/" + AppContext.getInstance().getMacHash() + "/";
		try {
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			// Only the connect step has a 2 s timeout; the read is not given one here.
			con.setConnectTimeout(2000);
			
			is= new BufferedInputStream(con.getInputStream());
			int len = -1;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((len = is.read(data)) != -1) {
				bytes.write(data, 0, len);
			}
			response = bytes.toString();
			is.close();
			con.disconnect();
			lastCheckTime = System.currentTimeMillis();
			return response;
		} catch (Exception e) {
			try {
				if(is!=null){
					is.close();
			    }
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(con!=null){
			    con.disconnect();
		    }
			return upgradeInfo;
		}
	}
	
	/**
	 * Needs both customId and broadCode saved through the setters below. If either is empty it
	 * returns null without any network call. Otherwise the id sent is md5(customId + "-" +
	 * broadCode), followed by the MAC hash, and the result and lastCheckTime work as in
	 * fetchAppUpgradeInfo.
	 */
	private String fetchBoardUpgradeInfo() {
		byte[] data = new byte[1024];
		String response=null;
		InputStream is = null;
		HttpURLConnection con = null;
		String path = serverUrl() + "/Home/UpgradeDevice/index/broadid/";
		String customBroadId = getCustomId();
		String broadCode = getBroadCode();
		if (customBroadId.equals("") || broadCode.equals("")) {
			return null;
		}
		String broadId = customBroadId + "-" + broadCode;
		broadId = HashUtils.md5(broadId);
		path += broadId + "/mobileid/" + AppContext.getInstance().getMacHash() + "/";
		
		try {
			URL url = new URL(path);
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(2000);
			is= new BufferedInputStream(con.getInputStream());

			int len = -1;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((len = is.read(data)) != -1) {
				bytes.write(data, 0, len);
			}
			response = bytes.toString();
			is.close();
			con.disconnect();
			lastCheckTime = System.currentTimeMillis();
			return response;
		} catch (Exception e) {
			try {
				if(is!=null){
					is.close();
			    }
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if(con!=null){
			    con.disconnect();
		    }
			return null;
		}
    }
	
	/**
	 * Stored with commit(), so the value is written before returning; fetchBoardUpgradeInfo reads
	 * it on the next check.
	 */
	public void saveBroadCode(String broadCode) {
        SharedPreferences config = AppContext.getInstance().getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        
        Editor editor = config.edit();
        editor.putString("broadCode", broadCode);
        editor.commit();
    }
    
    public void saveCustomId(String customId) {
        SharedPreferences config = AppContext.getInstance().getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        
        Editor editor = config.edit();
        editor.putString("customId", customId);
        editor.commit();
    }
    
    private String getCustomId() {
        SharedPreferences config = AppContext.getInstance().getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        return config.getString("customId", "");
    }
    
    private String getBroadCode() {
        SharedPreferences config = AppContext.getInstance().getSharedPreferences(
                "config", Context.MODE_PRIVATE);
        return config.getString("broadCode", "");
    }
    
	/**
	 * Compares the server's APK version with both the version already downloaded and the installed
	 * one. It downloads only when both are older, and keeps the prefs and the ready flag in step
	 * with the result. Example: saved 0, server 12, installed 10 gives a download; saved 12 or
	 * installed 12 gives none.
	 */
	private void checkAppUpgrade(){
		AppContext ctx = AppContext.getInstance();
		String appSavePath, appServeVersion, appUpdateType;
		SharedPreferences config = ctx
				.getSharedPreferences("config", Context.MODE_PRIVATE);
		Editor editor = config.edit();
		appSavePath = config.getString("AppSavePath", "");
		appServeVersion = config.getString("AppServeVersion", "0");
		appUpdateType = config.getString("AppUpdateType", "");

		String response = instance.fetchAppUpgradeInfo();
		
		// A body starting with "null" means no update for this app, and parsing is skipped.
		if(response != null && !response.startsWith("null")){
			try {
				JSONObject result = new JSONObject(response);
			    String serveVersion = result.getString("version");
				String url = result.getString("url");
				String updateType = result.getString("type");
				String name = result.getString("versionName");
				String fileMD5 = result.getString("fileMD5");
				
				int savedVersion = Integer.parseInt(appServeVersion);
				int serverVersion = Integer.parseInt(serveVersion);
				
				int curVersion = AppContext.getInstance().getPackageInfo().versionCode;
				
				if (savedVersion < serverVersion && curVersion < serverVersion) { // 需要更新
					// Only one downloaded APK is kept: the older one is deleted before the new
					// download starts.
					deleteFile(appSavePath); // 删除旧升级文件
					File f = new File(url);
					String savePath = AppContext.getInstance().getFilesDir()
							+ "/" + f.getName();
					int ret = downloadFile(null, url, updateType, savePath,
							fileMD5);
					if (ret == 0) { // 升级文件下载成功
						editor.putString("AppSavePath", savePath);
						editor.putString("AppServeVersion", serveVersion);
						editor.putString("AppServeVersionName", name);
						editor.putString("AppUpdateType", updateType);
						editor.commit();

						appServeVersion = serveVersion;
						appSavePath = savePath;
						appUpdateType = updateType;
						appUpdatePending = false;
					} else {
						// On a failed download or MD5 mismatch, the saved state returns to its
						// defaults, and lastCheckTime 0 lets the next check run at once.
						lastCheckTime = 0;
						deleteFile(savePath); // 删除文件
						editor.putString("AppSavePath", "");
						editor.putString("AppServeVersion", "0");
						editor.putString("AppServeVersionName", "");
						editor.putString("AppUpdateType", "");
						editor.commit();
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The ready flag uses saved values, so an APK downloaded earlier still counts even when
		// this fetch failed.
		appUpdateReady = (AppContext.getInstance().getPackageInfo().versionCode < Integer
				.parseInt(appServeVersion))
				&& (new File(appSavePath).exists());
		if ((AppContext.getInstance().getPackageInfo().versionCode < Integer
				.parseInt(appServeVersion))
				&& (new File(appSavePath).exists())
				&& appUpdateType.equals("Auto") && !appUpdatePending && !autoUpgrade) {
			handler.sendEmptyMessage(4);// 通知安装
		}
	}
	
	/**
	 * Reflects the flags from the most recent board and app checks, not a new server query.
	 */
	public boolean hasUpdateReady() {
		return appUpdateReady || boardUpdateReady;
	}
    
	/**
	 * 检查板子更新
	 */
	private void checkBoardUpgrade() {
		SharedPreferences config = AppContext.getInstance()
                .getSharedPreferences("config", Context.MODE_PRIVATE);
        String boardServeVersion, boardSavePath, boardUpdateType , broadId;
        Editor editor = config.edit();
        boardServeVersion = config.getString("BoardServeVersion", "0");
		boardSavePath = config.getString("BoardSavePath", "");
        boardUpdateType = config.getString("BoardUpdateType", "");
        broadId = config.getString("BroadId", "UNKNOWN");
		String response = instance.fetchBoardUpgradeInfo();
		if(response != null && !response.startsWith("null")){
			try {
				JSONObject result = new JSONObject(response);
			    String serveVersion = result.getString("version");//更新板子版本号
				String url = result.getString("url");//更新板子url
				String updateType = result.getString("type");
				String name = result.getString("versionName");
				String fileMD5 = result.getString("fileMD5");
				String boardid = result.getString("broadid");
				
				int savedVersion = Integer.parseInt(boardServeVersion);
				int serverVersion = Integer.parseInt(serveVersion);
				
				
				// Unlike the app check, only the saved version is compared here; the camera's own
				// version is checked below.
				if (savedVersion < serverVersion) { // 需要更新
					deleteFile(boardSavePath); // 删除旧升级文件
					File f = new File(url);
					String savePath = AppContext.getInstance().getFilesDir() + "/"
							+ f.getName();
					int ret = downloadFile(null, url, updateType, savePath,
							fileMD5);
					if (ret == 0) { // 升级文件下载成功
						editor.putString("BoardSavePath", savePath);
						editor.putString("BoardServeVersion", serveVersion);
						editor.putString("BoardServeVersionName", name);
						editor.putString("BoardUpdateType", updateType);
						editor.putString("BroadId", boardid);
						editor.commit();

						boardSavePath = savePath;
						boardServeVersion = serveVersion;
						boardUpdateType = updateType;
						broadId = boardid;
						// A newly downloaded image may be queued for flashing again.
						upgradeQueued = false;
					} else {
						lastCheckTime = 0;
						deleteFile(savePath); // 删除文件
						editor.putString("BoardSavePath", "");
						editor.putString("BoardServeVersion", "0");
						editor.putString("BoardServeVersionName", "");
						editor.putString("BoardUpdateType", "");
						editor.putString("BroadId", "");
						editor.commit();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Example: key matches, camera versionCode 4100, saved server version 4200, file present
		// gives true. A camera versionCode of 0 gives false.
		boardUpdateReady = (AppContext.getInstance().getCameraParam().getStorageKey()!=null && AppContext.getInstance().getCameraParam().getStorageKey().equals(broadId)) && AppContext.getInstance().getCameraParam().versionCode!=0
							&&( AppContext.getInstance().getCameraParam().versionCode < Integer.parseInt(boardServeVersion)) 
							&& new File(boardSavePath).exists();
		// Set even when no image is saved, so message 6 sends whatever path was last persisted.
		rootboxFilePath = boardSavePath;
		// Automatic flashing also needs a non-blank serverIp, because message 6 sends the file to
		// that address.
		if (boardUpdateType.equals("Auto") 
				&& AppContext.getInstance().getCameraParam().versionCode != 0
				&& (AppContext.getInstance().getCameraParam().versionCode < Integer
						.parseInt(boardServeVersion))
						&& AppContext.getInstance().serverIp != null 
						&& !AppContext.getInstance().serverIp.trim().equals("")
						&& (new File(boardSavePath).exists())) {
			autoUpgrade = true;
			// The Runnable travels through messages 1, 6 and 5 and runs after the board
			// reconnects. It then re-reads the prefs and installs a pending Auto APK.
			handler.obtainMessage(1, new Runnable(){
				@Override
				public void run(){
					SharedPreferences config = AppContext.getInstance()
			                .getSharedPreferences("config", Context.MODE_PRIVATE);
					String appServeVersion = config.getString("AppServeVersion", "0");
		            String appSavePath = config.getString("AppSavePath", "");
		            String appUpdateType = config.getString("AppUpdateType", "");
		            if (AppContext.getInstance().getPackageInfo().versionCode < Integer
		        		.parseInt(appServeVersion) && (new File(appSavePath).exists())
				        && appUpdateType.equals("Auto")) {
				       handler.sendEmptyMessage(4);// 通知安装
		            }
				}
			}).sendToTarget();
		} else {
			autoUpgrade = false;
		}
	}

	private void deleteFile(String path) {
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * The comparison is exact and case-sensitive, so the server's fileMD5 must be lowercase hex to
	 * match.
	 */
	private boolean verifyFileMd5(String filePath, String fileMD5) {
		String md5 = computeMd5(new File(filePath));
		if (md5 != null) {
			return md5.equals(fileMD5);
		}
		return false;
	}

	/**
	 * Reads the file in 1 KB chunks and returns the MD5 as 32 lowercase hex characters; %032x
	 * keeps leading zeros, for example a digest starting with 0x0a gives "0a...". Returns null for
	 * a missing path or a read error.
	 */
	private static String computeMd5(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return String.format("%032x", bigInt);
	}

	/**
	 * 
	 * @param context
	 * @param fileUrl
	 *            请求文件url
	 * @param updateType
	 *            更新类型
	 * @param savePath
	 *            下载保存路径
	 * @param fileMD5
	 *            文件md5码
	 * @return 小于0则表示下载失败返回到0则表示成功
	 */
	private int downloadFile(Context context, String fileUrl, String updateType,
			String savePath, String fileMD5) {
		int ret = -1;
		HttpURLConnection con = null;
		BufferedInputStream is = null;
		BufferedOutputStream out = null;
		try {
			// The JSON url is added to the end of the server base, while savePath uses only its
			// last path segment.
			URL url = new URL(serverUrl() + fileUrl);
			con = (HttpURLConnection) url.openConnection();
			
			is = new BufferedInputStream(con.getInputStream());

			File outFile = new File(savePath);
			out = new BufferedOutputStream(
					new FileOutputStream(outFile));

			int filesize = con.getContentLength();
			int readBytes = 0;
			float percent = 0;
			byte data[] = new byte[1024];
			int sz;
			while ((sz = is.read(data, 0, data.length)) != -1) {
				out.write(data, 0, sz);
				readBytes += sz;
				// Progress is the share of the Content-Length received. Example: 2048 of 2048
				// bytes gives 100. When the length is unknown (-1), the value goes negative and
				// the download is treated as failed.
				percent = (readBytes / (float) filesize) * 100;
				// 更新进度 percent
			}
			is.close();
			out.close();
			con.disconnect();

			// The file and the files directory are made world-readable.
			outFile.setReadable(true, false);
			AppContext.getInstance().getFilesDir().setReadable(true, false);

			// Success needs both a complete transfer and a matching MD5; every other path returns
			// -1, and the caller then deletes the file and resets its prefs.
			if ((int) percent == 100) { // 文件下载完成
				if (verifyFileMd5(savePath, fileMD5)) {
					ret = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (is != null) is.close();
				if (out != null) out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (con != null) con.disconnect();
		}
		return ret;
	}

	/**
	 * 安装apk
	 * 
	 * @param context
	 * @param fileName
	 */
	private void installApk(Context context, String fileName) {
		File file = new File(fileName);
		Intent intent = new Intent();
		// NEW_TASK is needed because the context passed in is the application context, not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Decides only from saved prefs, not the network, and shows the result in dialogs on the given
	 * context. If the board has a newer image, a non-zero versionCode and a server IP, the user
	 * can flash now or is asked to connect to the board. Otherwise a newer downloaded APK is
	 * installed, or a "latest version" dialog is shown.
	 */
	public void checkForUpdates(Context context) {
		AppContext ctx = AppContext.getInstance();
		String appSavePath, appServeVersion, appUpdateType, boardSavePath, boardServeVersion, boardUpdateType;
		SharedPreferences config = ctx
				.getSharedPreferences("config", Context.MODE_PRIVATE);
		appSavePath = config.getString("AppSavePath", "");
		appServeVersion = config.getString("AppServeVersion", "0");
		appUpdateType = config.getString("AppUpdateType", "");
		boardServeVersion = config.getString("BoardServeVersion", "0");
		boardSavePath = config.getString("BoardSavePath", "");
		boardUpdateType = config.getString("BoardUpdateType", "");
		if((AppContext.getInstance().getCameraParam().versionCode < Integer.parseInt(boardServeVersion)) 
				&& AppContext.getInstance().getCameraParam().versionCode != 0
				&& (AppContext.getInstance().serverIp != null 
				&& !AppContext.getInstance().serverIp.trim().equals(""))){
			if(AppContext.getInstance().isDeviceLinkUp()){
				new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
				.setTitleText(AppContext.getInstance().getString(R.string.board_check_latest_version))
				.setContentText(AppContext.getInstance().getString(R.string.latest_version)
						+ boardServeVersion + "\n")
				.setCancelText(AppContext.getInstance().getString(R.string.update_next_time)).setConfirmText(AppContext.getInstance().getString(R.string.update_now))
				.showCancelButton(false)
				.setCancelClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.hide();
						if (AppContext.getInstance().getPackageInfo().versionCode < Integer
								.parseInt(appServeVersion)) {
							handler.sendEmptyMessage(4);// 通知安装
						}
					}
				}).setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.hide();
						// Clears the duplicate guard so message 1 accepts this manual request even
						// after an earlier flash.
						upgradeQueued = false;
						handler.obtainMessage(1, new Runnable(){
							@Override
							public void run(){
								if (AppContext.getInstance().getPackageInfo().versionCode < Integer
										.parseInt(appServeVersion)) {
									handler.sendEmptyMessage(4);// 通知安装
								}
							}
					    }).sendToTarget();
					}
				})
				.show();
			}else{
				// Board not linked: this dialog uses the current Activity, and its only button
				// falls back to the APK install when one is pending.
				new SweetAlertDialog(getCurrentActivity(), SweetAlertDialog.NORMAL_TYPE)
				.setTitleText(AppContext.getInstance().getString(R.string.board_check_latest_version))
				.setContentText("请连接到板子网络")
				.setConfirmText(AppContext.getInstance().getString(R.string.update_next_time))
				.showCancelButton(false)
				.setConfirmClickListener(new OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						sweetAlertDialog.hide();
						if (AppContext.getInstance().getPackageInfo().versionCode < Integer
								.parseInt(appServeVersion)) {
							handler.sendEmptyMessage(4);// 通知安装
						}
					}
				})
				.show();
			}
		}else if (AppContext.getInstance().getPackageInfo().versionCode < Integer.parseInt(appServeVersion)) {
			handler.sendEmptyMessage(4);// 通知安装
		} else {
			new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
			.setTitleText(AppContext.getInstance().getString(R.string.is_latest_version))
			.setConfirmText(AppContext.getInstance().getString(R.string.confirm))
			.setConfirmClickListener(new OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetAlertDialog.hide();
				}
			})
			.show();
		}
	}
}
