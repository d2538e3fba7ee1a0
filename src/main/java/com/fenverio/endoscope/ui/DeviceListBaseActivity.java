package com.fenverio.endoscope.ui;

import com.fenverio.crash.CrashHandler;
import com.fenverio.endoscope.AppContext;

/**
 * Base for the device list: shows CrashHandler's crash dialog on start and tells the list whether
 * any crash has been recorded.
 */
public class DeviceListBaseActivity extends BaseActivity
{
	private int crashCount;
	
	
	@Override protected void onStart() {
		super.onStart();

		crashCount = 	CrashHandler.getInstance().showCrashDialog(this);
	}
	
	/**
	 * Reads the count again on every call and returns true when it is above zero.
	 */
	protected boolean hasRecordedCrashes() {
		crashCount = CrashHandler.getInstance().getCrashCount(AppContext.getInstance());
		return crashCount > 0;
	}
}
