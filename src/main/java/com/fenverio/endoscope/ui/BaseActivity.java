/*
 * Shared helpers for the screens: self references for code that expects an Activity or a Context,
 * single-permission checks and requests through the support library, and jumps into the system's
 * network settings.
 */
package com.fenverio.endoscope.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes back to the screen's onRequestPermissionsResult with this requestCode,
     * which the caller matches on.
     */
    public void requestPermission(int requestCode, String permission) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    /** Opens the system's tethering settings (USB tethering to the camera). */
    public void openTetherSettings() {
        Intent intent = new Intent();
        // The Settings app's screen is addressed by package and class name, not by an intent
        // action.
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        startActivity(intent);
    }

    public void openWiFiSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
