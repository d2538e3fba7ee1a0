package com.fenverio.crash;

import android.app.Activity;

import com.fenverio.endoscope.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Tells the user that this phone cannot run the app's native player: shown when the last crash
 * was a native library that could not be loaded.
 */
public class UnsupportedDeviceDialog {

    public static void showUnsupportedDialog(Activity activity) {
        // Compares the stored class name; with no crash recorded it is null, equals gives false
        // and nothing is shown.
        if (!UnsatisfiedLinkError.class.getName().equals(CrashHandler.getInstance().getLastCrash(activity))) {
            return;
        }
        new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(activity.getString(R.string.unsupported_device))
                .show();
    }
}
