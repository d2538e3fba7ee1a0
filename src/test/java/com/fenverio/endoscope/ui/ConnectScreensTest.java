/*
 * Drives the screens that find a board, open it or lock it, and the firmware upgrade screens, all
 * under Robolectric. setUp points the licence and update URLs at an unused local port and joins
 * the shadow Wi-Fi to "WIFIImage". It then starts the Board and creates a ScanDevice so
 * announcements reach the app. Tests change the joined network and scan results through the shared
 * ShadowWifiManager. They wait with await, which mixes real sleeps for the app's threads with
 * virtual main-looper time. tearDown reports Wi-Fi lost and stops any UpdateManager thread by
 * reflection. It then closes the update server and the board so the next test starts clean.
 */
package com.fenverio.endoscope.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.utils.UpdateRecordDao;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage;
import com.fenverio.standin.Board;
import com.fenverio.standin.UpdateServer;
import com.fenverio.utils.UpdateManager;
import com.fenverio.utils.WifiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3, 5, 12-15: the screens that find a board (the stand-in's UDP announcements on 127.0.0.1,
 * through ScanDevice) and open it, and the upgrade screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectScreensTest {
    /**
     * The title the lock dialog must carry whenever a board is found without a licence.
     */
    private static final String LOCKED = "锁定";
    /**
     * Started in setUp; tests that change its ssid do so after start but before any screen looks
     * for it.
     */
    private final Board board = new Board();
    /**
     * Stays null unless serveFirmware runs, which is why tearDown checks it.
     */
    private UpdateServer updates;
    private AppContext app;
    /**
     * Shared shadow of the system WifiManager; join and scanResults change what every screen sees.
     */
    private ShadowWifiManager wifi;
    private ServiceController<ScanDevice> scan;

    @Before
    public void setUp() throws Exception {
        app = AppContext.getInstance();
        app.defaultHost = Board.HOST;
        // no licence or update server answers unless a test starts one: the licence state stays
        // what each test sets
        AppContext.getPrefs().edit().putString("licence_server_url", "http://127.0.0.1:1")
                .putString("update_server_url", "http://127.0.0.1:1").commit();
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // Joined before the board starts, so the app already sees a connection to "WIFIImage".
        join("WIFIImage", "aa:bb:cc:00:00:01");
        board.start();
        // create() runs the service's onCreate and leaves it running until tearDown destroys it.
        scan = Robolectric.buildService(ScanDevice.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // Wi-Fi lost: discovery closes its socket, the control link goes, the upgrade wait ends
        app.sendBroadcast(networkState(NetworkInfo.State.DISCONNECTED));
        // Runs the main-looper tasks posted by that broadcast before the service is destroyed.
        idle(0);
        scan.destroy();
        // UpdateManager is a singleton held in a private static "instance" field, reached by
        // reflection.
        Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            Field thread = UpdateManager.class.getDeclaredField("handlerThread");
            thread.setAccessible(true);
            HandlerThread updateThread = (HandlerThread) thread.get(instance.get(null));
            // Quits its HandlerThread and waits up to 10 s for it to end. It then runs whatever
            // that thread posted to the main looper and clears the singleton, so the next test
            // builds a fresh one.
            updateThread.quit();
            updateThread.join(10000);
            idle(0);
            instance.set(null, null);
        }
        if (updates != null) updates.close();
        board.close();
    }

    /** A tap or auto-connect opens the camera screen only in licence state "1". */
    @Test
    public void deviceListConnectsOnlyWhenLicensed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test starts unlicensed; the lock checks below depend on that.
        assertNotEquals("1", app.getDeviceCode());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView devices = list.findViewById(R.id.DevScanListView);
        // The announced board shows up as a single row named after its host.
        await(() -> devices.getAdapter().getCount() == 1);
        assertEquals(Board.HOST, rowText(devices, 0, R.id.tv_name));

        devices.performItemClick(null, 0, 0);
        assertLocked();
        int shown = ShadowDialog.getShownDialogs().size();
        idle(3000); // auto-connect: its progress dialog, then locked
        // An idle of 3 s produced exactly two new dialogs: the progress dialog and a new lock
        // dialog.
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertLocked();
        // The files button is locked as well while unlicensed.
        list.findViewById(R.id.btn_files).performClick();
        assertLocked();

        app.setDeviceCode("1");
        devices.performItemClick(null, 0, 0);
        assertCameraOpened(list, Board.HOST);

        // With the licence set, a new list connects by itself and finishes.
        DeviceListActivity auto = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        await(auto::isFinishing);
        assertCameraOpened(auto, Board.HOST);

        DeviceListActivity files = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        files.findViewById(R.id.btn_files).performClick();
        // Opened through the files button, the camera screen gets no "connect_ip" extra, so the
        // extra reads null.
        assertCameraOpened(files, null);

        // Opened from the settings with "from_setting", the files button only finishes the list
        // and starts nothing.
        Intent fromSetting = new Intent(app, DeviceListActivity.class).putExtra("from_setting", true);
        DeviceListActivity back = Robolectric.buildActivity(DeviceListActivity.class, fromSetting).setup().get();
        back.findViewById(R.id.btn_files).performClick();
        assertTrue(back.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The radar shows, the Wi-Fi text follows the connection, a found board is opened. */
    @Test
    public void autoConnectOpensTheFoundBoard() throws Exception {
        AutoConnectDevice radar = Robolectric.buildActivity(AutoConnectDevice.class).setup().get();
        View radarView = radar.findViewById(R.id.radarLayout);
        assertTrue(radarView.isShown());
        TextView desc = radar.findViewById(R.id.tv_desc);
        // The text shows the SSID wrapped in double quotes, the form WifiInfo reports.
        assertEquals(radar.getString(R.string.current_ssid) + "\"WIFIImage\"", desc.getText().toString());
        // A disconnect switches the text to the join prompt, and a reconnect brings the SSID text
        // back.
        app.sendBroadcast(networkState(NetworkInfo.State.DISCONNECTED));
        idle(0);
        assertEquals(radar.getString(R.string.please_connect_to_device_wifi), desc.getText().toString());
        app.sendBroadcast(networkState(NetworkInfo.State.CONNECTED));
        idle(0);
        assertEquals(radar.getString(R.string.current_ssid) + "\"WIFIImage\"", desc.getText().toString());

        // found while unlicensed: locked; licensed: the camera screen opens
        await(() -> ShadowDialog.getLatestDialog() != null);
        // While unlicensed, finding the board only brings up the lock dialog.
        assertLocked();
        app.setDeviceCode("1");
        AutoConnectDevice found = Robolectric.buildActivity(AutoConnectDevice.class).setup().get();
        await(found::isFinishing);
        assertCameraOpened(found, Board.HOST);

        // a 00:0c board gets the init message instead
        join("WIFIImage", "00:0c:43:00:00:01");
        AutoConnectDevice ftr = Robolectric.buildActivity(AutoConnectDevice.class).setup().get();
        // With the BSSID now starting "00:0c", finding the board leads to the init message rather
        // than the camera screen.
        awaitInitMessage(ftr);
    }

    /** The manual update screen shows the board version, SSID, update flag and records. */
    @Test
    public void manualUpdateScreenShowsVersionRecordsAndFlag() throws Exception {
        UpdateRecordDao dao = new UpdateRecordDao(app);
        // Two rows go straight into the "update_record" table, each with ssid, version and status
        // columns.
        dao.getWritableDatabase().insert("update_record", null, record("XJ_1", "4.1.0", 2));
        dao.getWritableDatabase().insert("update_record", null, record("FTR_2", "4.2.0", 0));
        dao.close();
        // Joins with a "00:0c" BSSID before the screen reads the SSID.
        join("XJ_1", "00:0c:43:00:00:01");
        serveFirmware(new byte[]{1, 2, 3});

        ActivityController<MunualUpdateActivity> controller = Robolectric.buildActivity(MunualUpdateActivity.class).setup();
        MunualUpdateActivity screen = controller.get();
        // The board's version, which serveFirmware has already waited to read as 4.2.0.
        assertEquals("4.2.0", text(screen, R.id.iv_update_version));
        assertEquals("XJ_1", text(screen, R.id.update_iv_ssid));
        // The update text stays empty until a newer firmware is ready.
        assertEquals("", text(screen, R.id.update_tv_update));
        ListView records = screen.findViewById(R.id.UpdateListView);
        await(() -> records.getAdapter().getCount() == 2);
        // FTR_2, inserted second, comes out as the first row.
        assertEquals("FTR_2", rowText(records, 0, R.id.ssid_name));
        assertEquals("4.1.0", rowText(records, 1, R.id.version_content));

        await(() -> UpdateManager.getInstance().hasUpdateReady());
        // Pausing and resuming makes the screen read the update flag again, which by then is set.
        controller.pause().resume();
        assertEquals(screen.getString(R.string.found_new_version), text(screen, R.id.update_tv_update));
    }

    /** Camera APs from the scan, 30 s expiry, version on long press, upgrade on tap. */
    @Test
    public void apListJoinsTheApAndUpgradesTheBoard() throws Exception {
        // Three APs have "00:0c" BSSIDs and one does not; only the three get listed.
        scanResults(ap("XJ_1", "00:0c:43:00:00:01"), ap("FTR_2", "00:0c:43:00:00:02"),
                ap("WIFI_EYE_3", "00:0c:43:00:00:03"), ap("Home", "11:22:33:44:55:66"));
        APListActivity list = Robolectric.buildActivity(APListActivity.class).setup().get();
        ListView aps = list.findViewById(R.id.DevScanListView);
        await(() -> aps.getAdapter().getCount() == 3);
        assertEquals("FTR_2", rowText(aps, 1, R.id.tv_name));
        // The list title shows the joined SSID in quotes.
        assertEquals("\"WIFIImage\"", text(list, R.id.tv_device_list_title));
        scanResults(ap("XJ_1", "00:0c:43:00:00:01"), ap("WIFI_EYE_3", "00:0c:43:00:00:03"));
        // FTR_2 is gone from the new scan; after 33 s of virtual time, past the 30 s expiry, its
        // row drops and XJ_1 leads.
        idle(33000);
        assertEquals(2, aps.getAdapter().getCount());
        assertEquals("XJ_1", rowText(aps, 0, R.id.tv_name));

        byte[] firmware = "firmware of the next board version".getBytes();
        serveFirmware(firmware);
        // Long-pressing the first row joins XJ_1 and then shows the version dialog, which
        // confirm() closes.
        aps.getOnItemLongClickListener().onItemLongClick(aps, null, 0, 0);
        assertJoined("XJ_1");
        SweetAlertDialog version = confirm();
        assertEquals("当前版本号：4.2.0", version.getTitleText());

        // the manual update screen fetches the board's firmware; a tap sends it to the board
        list.findViewById(R.id.btn_files).performClick();
        Intent manual = shadowOf(app).getNextStartedActivity();
        assertEquals(MunualUpdateActivity.class.getName(), manual.getComponent().getClassName());
        // Building the screen from the started intent starts the firmware fetch that
        // hasUpdateReady waits for.
        Robolectric.buildActivity(MunualUpdateActivity.class, manual).setup();
        await(() -> UpdateManager.getInstance().hasUpdateReady());
        // After the expiry, position 1 is WIFI_EYE_3.
        aps.performItemClick(null, 1, 1);
        // The confirm dialog's title is the tapped AP's BSSID.
        assertEquals("00:0c:43:00:00:03", confirm().getTitleText());
        assertJoined("WIFI_EYE_3");
        assertEquals("WIFI_EYE_3", app.getLastCameraId());
        assertEquals(Board.HOST, app.serverIp);
        // The upload runs in the background, so the test waits until the board has stored a
        // firmware.
        await(() -> board.getFirmware() != null);
        assertArrayEquals(firmware, board.getFirmware());
        // The last dialog shown reports that the upgrade is running.
        assertEquals(app.getString(R.string.device_upgrading), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
    }

    /** A "wifibox" AP is joined, its board awaited, then the camera screen opens. */
    @Test
    public void wifiboxApIsJoinedAndOpened() throws Exception {
        app.setDeviceCode("1");
        board.ssid = "WIFIImage_wifibox";
        scanResults(ap("XJ_camera", "00:0c:43:00:00:01"), ap("WIFIImage_wifibox", "aa:bb:cc:00:00:02"));
        APListActivityForwifiboxS1 list = Robolectric.buildActivity(APListActivityForwifiboxS1.class).setup().get();
        // Waits until the screen has enabled a network.
        await(() -> wifi.getLastEnabledNetwork() != null);
        // Only the "wifibox" AP is joined; the "XJ_camera" AP is passed over.
        assertJoined("WIFIImage_wifibox");
        idle(3000);
        assertFalse(list.isFinishing()); // not on the AP yet
        // Now connected to the AP, the screen can find the board and open the camera.
        join("WIFIImage_wifibox", "aa:bb:cc:00:00:02");
        await(list::isFinishing);
        assertCameraOpened(list, Board.HOST);
    }

    /** A tapped AP is joined and its board awaited; a 00:0c board gets the init message. */
    @Test
    public void hardwareTestApListInitsOrOpensTheBoard() throws Exception {
        app.setDeviceCode("1");
        board.ssid = "FTR_test";
        scanResults(ap("FTR_test", "00:0c:43:00:00:01"));
        // Runs the screen twice. An "aa:bb:cc" BSSID leads to the camera screen, while a "00:0c"
        // BSSID leads to the init message.
        for (String bssid : new String[]{"aa:bb:cc:00:00:01", "00:0c:43:00:00:01"}) {
            // Each pass starts on "Home" so the screen must join "FTR_test" itself.
            join("Home", "11:22:33:44:55:66");
            APListActivityForTestHardware list = Robolectric.buildActivity(APListActivityForTestHardware.class).setup().get();
            ListView aps = list.findViewById(R.id.DevScanListView);
            await(() -> aps.getAdapter().getCount() == 1);
            aps.performItemClick(null, 0, 0);
            // Accepts the join dialog that the tap brings up.
            confirm();
            assertJoined("FTR_test");
            idle(3000);
            // The screen is still not finished after 3 s, because the phone is not on the AP yet.
            assertFalse(list.isFinishing());
            join("FTR_test", bssid);
            if (bssid.startsWith("00:0c")) {
                awaitInitMessage(list);
            } else {
                await(list::isFinishing);
                assertCameraOpened(list, Board.HOST);
            }
        }
    }

    private void awaitInitMessage(Activity activity) throws Exception {
        // Waits for the board to receive a control message of type MSG_TYPE_DEVICE_INIT.
        await(() -> board.getControlMessages().stream()
                .anyMatch(m -> m.getType() == CameraBroadMessage.MsgType.MSG_TYPE_DEVICE_INIT));
        assertEquals(activity.getString(R.string.device_init_for_use),
                ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        // After the init message the screen stays open and starts no other screen.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The update server stand-in offers a newer firmware for the board once it is found. */
    private void serveFirmware(byte[] firmware) throws Exception {
        // The board's storage key and version code are only usable once the app has read its
        // parameters, which shows as versionName 4.2.0.
        await(() -> "4.2.0".equals(app.getCameraParam().versionName));
        updates = new UpdateServer();
        updates.start();
        AppContext.getPrefs().edit().putString("update_server_url", updates.getBaseUrl()).commit();
        // Publishes the board's version code plus one, so the app sees the firmware as newer.
        updates.publishBoard(app.getCameraParam().getStorageKey(), board.versionCode + 1, "next", "Manual", firmware);
    }

    private void assertLocked() {
        idle(0);
        // Requires the latest dialog to be the lock dialog and still showing.
        assertEquals(LOCKED, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Also consumes and checks the started-activity queue: no screen was opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void assertCameraOpened(Activity from, String ip) {
        // getNextStartedActivity also removes the intent from the queue, so each call checks the
        // next start only.
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(ip, camera.getStringExtra("connect_ip"));
        assertTrue(from.isFinishing());
    }

    private void assertJoined(String ssid) {
        // getLastEnabledNetwork().first is the network id; configurations store the SSID in double
        // quotes.
        assertEquals("\"" + ssid + "\"", wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first).SSID);
    }

    /** Presses OK on the dialog shown last. */
    private static SweetAlertDialog confirm() {
        idle(0);
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // The confirm button id comes from the SweetAlert library's own resources.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle(0);
        return dialog;
    }

    private void join(String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        // Gives the shadow connection a fixed IPv4 address alongside the SSID and BSSID.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        wifi.setConnectionInfo(info);
    }

    private void scanResults(ScanResult... results) {
        // Copies the results into a new ArrayList before handing them to the shadow.
        wifi.setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
    }

    private static ScanResult ap(String ssid, String bssid) {
        // Each AP is WPA2-PSK with level -50 and frequency 2437, so only SSID and BSSID differ
        // between them.
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK]", -50, 2437);
    }

    private static Intent networkState(NetworkInfo.State state) {
        // The NetworkInfo is marked available, has no detailed state, and carries only the given
        // State.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private static ContentValues record(String ssid, String version, int status) {
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("version", version);
        values.put("status", status);
        return values;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position, int id) {
        // Passing a null convertView makes the adapter build a fresh row for this position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Moves only virtual time on the main looper; background threads get no real time from
        // this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the app's threads and timers run until the condition holds (at most 10 s). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 passes of 50 ms real sleep plus 100 ms of virtual time: 10 s real and 20 s
        // virtual.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A board AP that offers only WPA2 (RSN) with CCMP is allowed by the network the app adds. */
    @Test
    public void joinedNetworkAllowsWpa2WithCcmp() throws Exception {
        // Adds and enables the network through the app's own helper, then reads back the
        // configuration it enabled.
        new WifiHelper(app).connectToNetwork("88888888", "XJ_1");
        WifiConfiguration conf = wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first);
        assertTrue(conf.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
        assertTrue(conf.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP));
        assertTrue(conf.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP));
    }

    /** Paused and resumed, the radar screen tries again the board that keeps announcing itself. */
    @Test
    public void autoConnectTriesTheBoardAgainAfterResume() throws Exception {
        ActivityController<AutoConnectDevice> radar = Robolectric.buildActivity(AutoConnectDevice.class).setup();
        await(() -> ShadowDialog.getLatestDialog() != null);
        int shown = ShadowDialog.getShownDialogs().size();
        // Pausing and resuming must make the screen try the still-announcing board again, which
        // shows a new dialog.
        radar.pause().resume();
        await(() -> ShadowDialog.getShownDialogs().size() > shown);
        assertLocked();
    }

    /** Left with Back before auto-connect fires, the device list opens no camera screen. */
    @Test
    public void deviceListLeftBeforeAutoConnectOpensNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.setDeviceCode("1");
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        ListView devices = list.get().findViewById(R.id.DevScanListView);
        await(() -> devices.getAdapter().getCount() == 1);
        // Back is pressed and the activity destroyed, then 3 s of idle passes; a pending
        // auto-connect must not start the camera.
        list.get().onBackPressed();
        list.pause().stop().destroy();
        idle(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The scan pauses with the screen, a long press is consumed, a new AP reaches the list at once. */
    @Test
    public void apListScansOnlyWhileShownAndNotifiesTheListAtOnce() throws Exception {
        scanResults(ap("XJ_1", "00:0c:43:00:00:01"));
        ActivityController<APListActivity> controller = Robolectric.buildActivity(APListActivity.class).setup();
        ListView aps = controller.get().findViewById(R.id.DevScanListView);
        await(() -> aps.getAdapter().getCount() == 1);
        // true from the listener means the long press was consumed.
        assertTrue(aps.getOnItemLongClickListener().onItemLongClick(aps, null, 0, 0));
        assertStillWhilePaused(controller, aps);
        // one task at a time: the list view's own count follows the adapter as soon as it grows
        for (int i = 0; i < 2000 && aps.getAdapter().getCount() == 1; i++) {
            // Advances the clock 10 ms and runs one task per pass, up to 20 s of virtual time,
            // stopping as soon as the adapter grows.
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Three rows from the scan set while paused. XJ_1 and FTR_test share a BSSID, yet both are
        // listed.
        assertEquals(3, aps.getCount());
    }

    /** The scan pauses with the screen, a long press is consumed, the wait ends with the screen. */
    @Test
    public void hardwareTestApListStopsWithItsScreen() throws Exception {
        app.setDeviceCode("1");
        board.ssid = "FTR_test";
        join("Home", "11:22:33:44:55:66");
        scanResults(ap("FTR_test", "00:0c:43:00:00:01"));
        ActivityController<APListActivityForTestHardware> controller = Robolectric.buildActivity(APListActivityForTestHardware.class).setup();
        ListView aps = controller.get().findViewById(R.id.DevScanListView);
        await(() -> aps.getAdapter().getCount() == 1);
        // A long press on the first row is consumed here too.
        assertTrue(aps.getOnItemLongClickListener().onItemLongClick(aps, null, 0, 0));
        assertStillWhilePaused(controller, aps);
        aps.performItemClick(null, 0, 0);
        confirm();
        // Gives the board's announcements one real second to reach the app before the screen goes
        // away.
        Thread.sleep(1000); // the board announces itself
        controller.pause().stop().destroy();
        join("FTR_test", "aa:bb:cc:00:00:01");
        // After the screen is destroyed, joining the AP must not open the camera screen.
        idle(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The scan pauses with the screen; Cancel ends the wait for the board. */
    @Test
    public void wifiboxApListStopsOnPauseAndCancel() throws Exception {
        app.setDeviceCode("1");
        scanResults(ap("XJ_1", "00:0c:43:00:00:01"));
        ActivityController<APListActivityForwifiboxS1> controller = Robolectric.buildActivity(APListActivityForwifiboxS1.class).setup();
        ListView aps = controller.get().findViewById(R.id.DevScanListView);
        await(() -> aps.getAdapter().getCount() == 1);
        // Unlike the other two AP lists, this one gets no long-press check.
        assertStillWhilePaused(controller, aps);
        aps.performItemClick(null, 0, 0);
        idle(100);
        assertJoined("XJ_1");
        // Cancel on the join dialog ends the wait for the board, so the announcement that follows
        // opens nothing.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        join("XJ_1", "00:0c:43:00:00:01");
        Thread.sleep(1000); // the board announces itself
        idle(3000);
        assertFalse(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A new AP seen while the screen is paused is not listed; then the screen resumes. */
    private void assertStillWhilePaused(ActivityController<?> controller, ListView aps) {
        // Three APs appear while the screen is paused; 5 s later the adapter still holds only the
        // one row from before the pause.
        controller.pause();
        scanResults(ap("XJ_1", "00:0c:43:00:00:01"), ap("FTR_2", "00:0c:43:00:00:02"),
                ap("FTR_test", "00:0c:43:00:00:01"));
        idle(5000);
        assertEquals(1, aps.getAdapter().getCount());
        controller.resume();
    }
}
