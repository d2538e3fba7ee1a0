/*
 * Tests the settings screen against a running Board. setUp starts the board and points AppContext
 * at it. It passes one announcement to ScanDevice so CameraParam holds the board's values, opens
 * the control link through CameraManager and fakes a connected Wi-Fi SSID; only after that does it
 * build the activity, so those values are in place when the screen reads them. Each row is driven
 * through choose, which opens the row's sheet dialog and clicks a button by its visible text.
 * Effects on the board show up asynchronously and are polled with await.
 */
package com.fenverio.endoscope.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.utils.CameraManager;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode;
import com.fenverio.standin.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen shows the board's current values and its rows act on the board (the
 * stand-in on 127.0.0.1) and on the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Board board;
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test starts its own board; tearDown closes it.
        board = new Board().start();
        AppContext app = AppContext.getInstance();
        app.defaultHost = Board.HOST;
        app.setServerIp(Board.HOST);
        // the board as device discovery takes it, and the control link the camera screen opened
        byte[] frame = board.announcementFrame();
        Robolectric.buildService(ScanDevice.class).get().onPacketReceived(frame, 0, frame.length);
        CameraManager.start(Board.HOST);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Android reports SSIDs in double quotes; the screen is expected to show the name without
        // them.
        shadowOf(wifiInfo).setSSID("\"WIFIImage-01\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Ends the control link setUp opened before the board goes away.
        CameraManager.destroyInstance();
        board.close();
    }

    @Test
    public void rowsChangeTheBoardAndTheApp() throws Exception {
        assertEquals("WIFIImage-01", text(R.id.iv_ssid));
        // The mobile id row is a version string followed by AppContext's MAC hash in parentheses.
        assertEquals("1.4.208-9cc4d35(" + AppContext.getInstance().getMacHash() + ")", text(R.id.tv_mobileid));
        assertEquals("MJPEG", text(R.id.tv_notice_pic_format));
        assertEquals("640x480", text(R.id.iv_switch_open_notification));
        assertEquals(activity.getString(R.string.channel) + 6, text(R.id.iv_switch_open_sound));

        // a new format restarts the stream at its smallest mode, a resolution at that one
        choose(R.id.pic_format, "YUYV");
        awaitStream("320", "240", "yuv");
        choose(R.id.resolution, "640x480");
        awaitStream("640", "480", "yuv");

        // brightness 2 pulls GPIO20 low, the other LED lines stay high
        choose(R.id.camera_led_bright, activity.getString(R.string.bright) + 2);
        // The GPIO value is null until a write reaches the board, so the comparison is written to
        // accept null without throwing.
        await(() -> Integer.valueOf(0).equals(board.getGpio("GPIO20")));
        assertEquals(Integer.valueOf(1), board.getGpio("GPIO17"));

        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.rl_usb_debug).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadow.getNextStartedActivity().getAction());
        activity.findViewById(R.id.rl_update).performClick();
        // The update row is only checked for opening a SweetAlertDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        activity.findViewById(R.id.rl_switch_speaker).performClick();
        Intent start = shadow.getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), start.getComponent().getClassName());
        // The speaker row reopens the device list and marks that it came from settings.
        assertTrue(start.getBooleanExtra("from_setting", false));

        // a new channel goes to the board as shell lines, then the app starts again
        choose(R.id.channel, activity.getString(R.string.channel) + 3);
        await(() -> board.getShellLines().contains("/bin/nvram_set Channel 3"));
        // After the channel change the screen finishes, and the device list is the next activity
        // started.
        await(activity::isFinishing);
        assertEquals(DeviceListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // a language is stored, then the app starts again in a new process
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            choose(R.id.rl_lauguage, activity.getString(R.string.language_english));
            // Reached only if choosing English returns without calling System.exit.
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
        // English is stored as 3 under key "language" in the "language" preferences, and is
        // written before the exit.
        assertEquals(3, activity.getSharedPreferences("language", Context.MODE_PRIVATE).getInt("language", 0));
        assertEquals(DeviceListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** The channel sheet's shell lines for a YUV board: hostapd is regenerated and restarted. */
    @Test
    public void yuvBoardGetsTheHostapdLines() throws Exception {
        // Re-announcing with a YUV board code updates CameraParam before the channel is chosen,
        // which changes the shell lines sent.
        board.broadCode = BroadCode.BROAD_CODE_YUV;
        byte[] frame = board.announcementFrame();
        Robolectric.buildService(ScanDevice.class).get().onPacketReceived(frame, 0, frame.length);

        choose(R.id.channel, activity.getString(R.string.channel) + 3);
        // Waits for at least three lines, then compares the exact list, so their order and count
        // both matter.
        await(() -> board.getShellLines().size() >= 3);
        assertEquals(Arrays.asList("/bin/echo 'channel=3'>/tmp/wifichannel", "/bin/echo 'Channel=3'>/tmp/channel",
                "/sbin/gen_hostapdconf.sh 3;/ftr/gen_hostapdconf.sh 3;killall hostapd;hostapd /tmp/hostapd.conf -B"),
                board.getShellLines());
        await(activity::isFinishing);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a row's sheet and presses the button with the given title. */
    private void choose(int row, String title) {
        activity.findViewById(row).performClick();
        // Runs the posted work so the sheet is showing before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // find returns null when no view has the title, and the click below then throws
        // NullPointerException.
        View button = find(sheet.getWindow().getDecorView(), title);
        button.performClick();
        // Runs whatever the button posted to the main thread before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals title
     * exactly, or null.
     */
    private static View find(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void awaitStream(String width, String height, String format) throws InterruptedException {
        await(() -> {
            // The board's last stream command is null until one arrives; width, height and format
            // must all match.
            Map<String, String> command = board.getStreamCommand();
            return command != null && width.equals(command.get("width")) && height.equals(command.get("height"))
                    && format.equals(command.get("format"));
        });
    }

    /** Lets the app's threads and timers run until the condition holds (at most 5 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 50 ms but advances the looper by 100 ms, so timers run about twice as
        // fast as wall time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }
}
