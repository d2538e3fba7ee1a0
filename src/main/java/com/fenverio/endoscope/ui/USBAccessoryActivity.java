/*
 * Toasts its own class name, opens DeviceListActivity, asks AppContext to start the USB service,
 * then finishes at once so it never stays on screen.
 */
package com.fenverio.endoscope.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fenverio.endoscope.AppContext;

public final class USBAccessoryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(AppContext.getInstance(),getClass().getSimpleName(),Toast.LENGTH_SHORT).show();
		Intent i = new Intent(this, DeviceListActivity.class);
		startActivity(i);
		AppContext.getInstance().startUsbService();
		finish();
	}
}
