/*
 * Clicks the device list's network button, takes the latest popup Robolectric recorded, and clicks
 * one row in it, then checks the intent the activity started. choose repeats those steps for each
 * row.
 */
package com.fenverio.endoscope.ui;

import android.content.Intent;
import android.provider.Settings;
import android.widget.PopupWindow;

import com.fenverio.endoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The device list's network button offers Wi-Fi settings and USB tethering settings. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChoiceTest {

    @Test
    public void wifiAndUsbRowsOpenTheirSettings() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Drops intents started during setup, so the next getNextStartedActivity returns the one
        // started by the row click.
        shadow.clearNextStartedActivities();

        PopupWindow popup = choose(activity, R.id.re_network_wifi);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Besides opening settings, the Wi-Fi row dismisses the popup.
        assertFalse(popup.isShowing());

        choose(activity, R.id.re_network_usb);
        Intent tether = shadow.getNextStartedActivity();
        // USB tethering is opened by an explicit settings component, not by an action.
        assertEquals("com.android.settings.TetherSettings", tether.getComponent().getClassName());
    }

    /**
     * Clicks the button each time, so every row is chosen from a newly shown popup; the Wi-Fi row
     * closed the previous one.
     */
    private static PopupWindow choose(DeviceListActivity activity, int row) {
        activity.findViewById(R.id.btn_network).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(row).performClick();
        return popup;
    }
}
