/*
 * Runs the camera screen against a local Board on Board.HOST, covering live view, snapshot and
 * recording, the frequency sweep and two reconnect edge cases. setUp starts the Board and feeds
 * its announcement frame straight into a ScanDevice instance. It then launches CameraActivity with
 * that host as "connect_ip" and fires the surface callbacks by hand so the player can start. It
 * keeps the player's CameraOperation for the tests to poll. Each test advances real and virtual
 * main-looper time together through waitFor until the app's background work shows a result.
 */
package com.fenverio.endoscope.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.utils.CameraManager;
import com.fenverio.endoscope.widget.PlaceSearchDialog;
import com.fenverio.endoscope.widget.ToastListView.ToastDialog;
import com.fenverio.standin.Board;
import com.fenverio.utils.CameraOperation;
import com.fenverio.utils.CameraPlayer;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.videolan.libvlc.MediaPlayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7 and 8: the camera screen on the board stand-in at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /**
     * Replaced by a fresh Board in liveView, so tearDown always closes whichever instance is
     * current.
     */
    private Board board;
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    /**
     * Taken from the player only after the surface callbacks ran; waitForFrames reads its
     * isPlaying flag.
     */
    private CameraOperation operation;

    @Before
    public void setUp() throws Exception {
        board = new Board().start();
        AppContext app = AppContext.getInstance();
        app.defaultHost = Board.HOST;
        // Device code "1" is the licensed state in which the device screens open the camera.
        app.setDeviceCode("1");
        // as DeviceListActivity opens it for a listed board
        app.updateServerAddress(Board.HOST);
        byte[] frame = board.announcementFrame();
        // Delivers the frame through onPacketReceived directly, with no socket, so the app learns
        // the board before the activity starts.
        Robolectric.buildService(ScanDevice.class).get().onPacketReceived(frame, 0, frame.length);
        controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("connect_ip", Board.HOST)).setup();
        activity = controller.get();
        // Robolectric never creates a real surface, so each registered callback gets
        // surfaceCreated by hand; without it the player has nothing to draw on.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.player_surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // player is a private field of the activity, read by reflection.
        CameraPlayer player = ReflectionHelpers.getField(activity, "player");
        operation = player.getCameraOperation();
    }

    @After
    public void tearDown() {
        // The activity is taken down first, then the CameraManager singleton is dropped so the
        // next test builds its own, and the Board closes last.
        controller.pause().stop().destroy();
        CameraManager.destroyInstance();
        board.close();
    }

    /**
     * Polls up to 1500 times, each pass sleeping 20 ms of real time and advancing the main looper
     * 50 ms: about 30 s real and 75 s virtual. The final assertTrue turns a timeout into a test
     * failure.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    private void waitForFrames(final Board board) throws InterruptedException {
        // Needs all three at once: the board got an encrypt message, sent at least one frame, and
        // the player reports playing.
        waitFor(() -> !board.getEncryptMessages().isEmpty() && board.getFramesSent() > 0 && operation.isPlaying());
    }

    /**
     * Plays the board's stream, lays it out by display mode, reconnects, shows Wi-Fi trouble;
     * the settings button opens the settings.
     */
    @Test
    public void liveView() throws Exception {
        waitForFrames(board);

        View rl = activity.findViewById(R.id.rl_player);
        ViewGroup.LayoutParams frame = activity.findViewById(R.id.player_surface_frame).getLayoutParams();
        // Waits for a 4:3 layout with a tolerance of 4. For example, 640x480 gives 640*3 = 1920
        // and 480*4 = 1920, a difference of 0.
        waitFor(() -> frame.width > 0 && Math.abs(frame.width * 3 - frame.height * 4) < 4);
        int fitWidth = frame.width;
        // In the first display mode the 4:3 frame fits inside rl_player.
        assertTrue(fitWidth <= rl.getWidth() && frame.height <= rl.getHeight());
        activity.findViewById(R.id.btn_display_mode).performClick();
        // The first click switches to a mode where the frame covers rl_player in both directions.
        assertTrue(frame.width >= rl.getWidth() && frame.height >= rl.getHeight());
        activity.findViewById(R.id.btn_display_mode).performClick();
        // A second click restores exactly the fitted width saved above.
        assertEquals(fitWidth, frame.width);

        // the stream stalls (the board goes away and comes back): the player connects again
        board.close();
        // The field is reassigned so tearDown closes the new Board, not the closed one.
        board = new Board().start();
        waitForFrames(board);

        // A Wi-Fi network-state broadcast carrying a DISCONNECTED NetworkInfo.
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        false, NetworkInfo.State.DISCONNECTED)));
        waitFor(() -> activity.getString(R.string.wifi_lost).equals(ShadowToast.getTextOfLatestToast()));
        // The RSSI broadcast carries no signal-level extra, yet the app answers it with the
        // low-strength toast.
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        waitFor(() -> activity.getString(R.string.wifi_low_strength).equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.btn_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Snapshot and record write the board's frames; the board's key makes a snapshot. */
    @Test
    public void snapshotAndRecord() throws Exception {
        waitForFrames(board);
        File snap = new File(AppContext.storagePath, "snap");
        // the GPIO14 read of the control link's start has been answered
        waitFor(() -> board.getControlMessages().size() > 0);
        Thread.sleep(300);
        // Emptied so that listFiles()[0] below can only be the snapshot taken by this click.
        clear(snap);
        activity.findViewById(R.id.btn_snapshot).performClick();
        assertEquals(480, ImageIO.read(snap.listFiles()[0]).getHeight());

        activity.findViewById(R.id.btn_record).performClick();
        // Read while recording, before the second click stops it.
        String record = operation.getCurRecordName();
        Thread.sleep(1000);
        activity.findViewById(R.id.btn_record).performClick();
        byte[] avi = Files.readAllBytes(new File(record).toPath());
        // An AVI file starts with the four ASCII bytes "RIFF".
        assertEquals("RIFF", new String(avi, 0, 4, "US-ASCII"));
        // ISO-8859-1 maps each byte to one char, so the binary splits safely. More than 5 pieces
        // means at least five "00dc" chunk tags in the file.
        assertTrue(new String(avi, "ISO-8859-1").split("00dc", -1).length > 5);
        // The thumbnail shares the recording's base name with ".jpg" and sits in the "thumbnail"
        // folder under storagePath.
        String thumbnail = new File(record).getName().replace(".avi", ".jpg");
        assertEquals(640, ImageIO.read(new File(AppContext.storagePath + "thumbnail", thumbnail)).getWidth());

        clear(snap);
        board.pressKey();
        // The key press on the board must produce exactly one new file in the emptied snap folder.
        waitFor(() -> snap.listFiles().length == 1);
    }

    /**
     * Deletes only the direct entries of dir and assumes dir exists, since listFiles is used
     * without a null check.
     */
    private static void clear(File dir) {
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    /**
     * Each step of the sweep sets the board's frequency and charts its level; the levels
     * above the threshold become the choices, and picking one moves the seek bar there.
     */
    @Test
    public void frequencySearch() throws Exception {
        activity.findViewById(R.id.btn_freq_search).performClick();
        PlaceSearchDialog dialog = (PlaceSearchDialog) ShadowDialog.getLatestDialog();
        DiscreteSeekBar seekBar = dialog.findViewById(R.id.seekbar_progress);
        // Sets the threshold to 90, so the board's peak of 100 qualifies as a choice.
        dialog.setVaildMinAd(90);
        dialog.findViewById(R.id.place_search_dialog_auto).performClick();
        // A ToastDialog showing up marks the end of the sweep.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ToastDialog);

        // one point per step, from the minimum to the maximum; the board's peak level is among them
        List<PointValue> chart = ((LineChartView) dialog.findViewById(R.id.chart)).getLineChartData().getLines().get(0).getValues();
        // 130 points from 5180 to 5825 means 129 steps of (5825 - 5180) / 129 = 5.
        assertEquals(130, chart.size());
        assertEquals(5180, (int) chart.get(0).getX());
        assertEquals(5825, (int) chart.get(129).getX());
        PointValue peak = Collections.max(chart, Comparator.comparing(PointValue::getY));
        assertEquals(100, (int) peak.getY());
        // The choice list is the first child of the ToastDialog's content view.
        ListView choices = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Exactly one level lies above 90.
        assertEquals(1, choices.getCount());
        choices.performItemClick(null, 0, 0);
        // Picking the choice moves the seek bar to the peak's x value, and the board's frequency
        // must then follow it.
        assertEquals((int) peak.getX(), seekBar.getProgress());
        waitFor(() -> board.getFrequency() == seekBar.getProgress());
    }

    /** A Stopped event arriving after stop does not show the player and play again. */
    @Test
    public void noReconnectAfterStop() throws Exception {
        waitForFrames(board);
        CameraPlayer player = ReflectionHelpers.getField(activity, "player");
        player.stop();
        // Injects a Stopped event through the player's private handler after stop has already run.
        ReflectionHelpers.<Handler>getField(player, "eventHandler").sendEmptyMessage(MediaPlayer.Event.Stopped);
        byte[] frame = board.announcementFrame();
        // Keeps announcing the board for 40 passes, about 0.8 s real and 2 s virtual, giving any
        // reconnect a chance to happen.
        for (int i = 0; i < 40; i++) {
            Robolectric.buildService(ScanDevice.class).get().onPacketReceived(frame, 0, frame.length);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.player_surface).getVisibility());
    }

    /** Wi-Fi comes back while the saved board address is shorter than nine characters. */
    @Test
    public void wifiBackWithShortAddress() {
        operation.setConnectting(false);
        AppContext.getInstance().connectedIp = "1.2.3.4";
        // Posts message 131074 to the player's handler as-is; the test then checks that the
        // connecting flag cleared above stays false.
        ReflectionHelpers.<Handler>getField(ReflectionHelpers.getField(activity, "player"), "eventHandler").sendEmptyMessage(131074);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(operation.isConnectting());
    }
}
