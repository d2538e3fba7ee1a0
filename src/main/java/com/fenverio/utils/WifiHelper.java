/*
 * Wraps WifiManager. The constructor turns Wi-Fi on and saves the current connection info. scan()
 * starts a scan and copies the current results and configured networks into fields.
 * refreshScanResults replaces the list that getCachedScanResults returns, but only when startScan
 * reports success. connectToNetwork adds a WPA/WPA2 pre-shared-key network marked hidden and
 * switches to it.
 */
package com.fenverio.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiHelper {
	private WifiManager wifiManager;
	private WifiInfo connectionInfo;
	private List<ScanResult> scanResults;
	private List<WifiConfiguration> configuredNetworks;
	private Context context;
	
	private ArrayList<ScanResult> cachedScanResults = new ArrayList<ScanResult>();
	
	public WifiHelper(Context ctx) {
		wifiManager = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
		connectionInfo = wifiManager.getConnectionInfo();
		context = ctx;
		
		WifiManager mainWifiObj = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
		// Wi-Fi is switched on as a side effect of constructing the helper.
		mainWifiObj.setWifiEnabled(true);
	}
	
	public void scan() {
		wifiManager.startScan();
		// startScan is asynchronous, so this returns the results of the last completed scan, not
		// the one just started.
		scanResults = wifiManager.getScanResults();
		configuredNetworks = wifiManager.getConfiguredNetworks();
	}
	
	public ArrayList<ScanResult> getCachedScanResults() {
		return cachedScanResults;
	}
	
	 public void connectToNetwork(String networkPass, String networkSsid) {
		 	// WPA-PSK network with a hidden SSID
		 	WifiConfiguration conf = new WifiConfiguration();    
		 	// WifiConfiguration expects the SSID and passphrase in double quotes: the SSID MyNet
		 	// becomes "\"MyNet\"".
		 	conf.SSID = "\"" + networkSsid + "\""; 
		 	conf.preSharedKey = "\""+ networkPass +"\"";       
		 	conf.hiddenSSID = true;
		 	conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		 	conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		 	conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		 	conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		 	conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		 	conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		 	conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		 	conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		 	conf.status = WifiConfiguration.Status.ENABLED;
		 	
		 	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 	// addNetwork returns the new network id, or -1 on failure.
		 	int netId = wifiManager.addNetwork(conf);
			
		 	// Passing true disables the other configured networks, so the device moves to this
		 	// one.
		 	wifiManager.enableNetwork(netId, true); 
		 }
	 
	 public void refreshScanResults() {
			WifiManager mainWifiObj = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
			// When startScan returns false, the previous cache is kept unchanged.
			if(mainWifiObj.startScan()) {
				cachedScanResults= (ArrayList<ScanResult>) mainWifiObj.getScanResults();
			}
			
	 }
}
