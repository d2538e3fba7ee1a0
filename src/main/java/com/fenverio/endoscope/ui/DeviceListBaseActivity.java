package com.fenverio.endoscope.ui;

import com.fenverio.crash.CrashHandler;
import com.fenverio.endoscope.AppContext;

/**
 * Base for the device list; despite the names, found-device state comes from CrashHandler's crash
 * count.
 */
public class DeviceListBaseActivity extends BaseActivity
{
	private int foundDeviceCount;
	
	
	@Override protected void onStart() {
		super.onStart();

		foundDeviceCount = 	CrashHandler.getInstance().showCrashDialog(this);
	}
	
	/**
	 * Reads the count again on every call and returns true when it is above zero.
	 */
	protected boolean hasFoundDevices() {
		foundDeviceCount = CrashHandler.getInstance().getCrashCount(AppContext.getInstance());
		return foundDeviceCount > 0;
	}
}
