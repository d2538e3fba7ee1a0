/*
 * Runs the application under Robolectric and checks how it works with the ScanDevice service: the
 * launch screen, crash counting, Wi-Fi broadcasts, the one device address, the licence query and
 * the device-message callbacks. startScanDevice takes the service intent the app queued when it
 * was created and builds the service from it, because Robolectric only records started services;
 * tearDown destroys that service. Tests that need network peers start Board and LicenceServer on
 * this machine and close them in finally.
 */
package com.fenverio.endoscope;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenverio.crash.CrashHandler;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.ui.DeviceListActivity;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.standin.Board;
import com.fenverio.standin.LicenceServer;
import com.fenverio.utils.ResultCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    /**
     * Null in a test that never starts the service; tearDown checks for that.
     */
    private ServiceController<ScanDevice> scanService;

    @After
    public void tearDown() {
        if (scanService != null) scanService.destroy();
    }

    private ScanDevice startScanDevice(AppContext app) {
        // The licence URL points at port 1 on this machine before the service is created; the
        // licence test later repoints it at its own LicenceServer.
        AppContext.getPrefs().edit().putString("licence_server_url", "http://127.0.0.1:1").commit();
        // The first service the app asked to start must be ScanDevice, and the service is created
        // from that very intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScanDevice.class.getName(), started.getComponent().getClassName());
        scanService = Robolectric.buildService(ScanDevice.class, started).create();
        return scanService.get();
    }

    /** The launcher opens the start screen; the app starts ScanDevice and the crash handler. */
    @Test
    public void appStart() throws Exception {
        AppContext app = AppContext.getInstance();
        assertNotNull(app);
        startScanDevice(app);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolving the launcher intent checks that the manifest names DeviceListActivity as the
        // launcher.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(DeviceListActivity.class.getName(), launcher.activityInfo.name);
        // setup runs create, start and resume; the screen must not finish itself and must hold its
        // scan list view.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, main).setup().get();
        assertFalse(list.isFinishing());
        assertNotNull(list.findViewById(R.id.DevScanListView));

        // a crash on any thread is counted. The handler the app's one replaced is dropped first,
        // as in a new process: in this JVM it can be the CrashHandler of another Robolectric
        // sandbox (a test with its own @Config), which hands the crash back to this one.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashHandler.getInstance().init(app);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("crash");
            }
        });
        thread.start();
        // join returns only after the uncaught-exception handler has run, since that handler runs
        // on the dying thread before it ends, so the count read next already holds the crash.
        thread.join();
        // One thrown exception, one counted crash.
        assertEquals(1, CrashHandler.getInstance().getCrashCount(app));
    }

    /** Wi-Fi broadcasts reach ScanDevice and the network receiver's listeners. */
    @Test
    public void wifiBroadcastsReachScanDevice() {
        AppContext app = AppContext.getInstance();
        startScanDevice(app);
        final List<Intent> heard = new ArrayList<Intent>();
        // Records each intent the network receiver hands its listeners.
        ResultCallback<Boolean> listener = new ResultCallback<Boolean>() {
            public Boolean process(Object data, int a, int b, int c) {
                heard.add((Intent) data);
                return null;
            }
        };
        app.getNetworkReceiver().addListener(listener);
        // The link is marked up first, so the DISCONNECTED broadcast has a state to change.
        app.setDeviceLinkUp(true);

        Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A Wi-Fi NetworkInfo in DISCONNECTED state, carried in the network-state broadcast.
        lost.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(lost);
        // Broadcasts are delivered on the main looper; idling it runs the receivers before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        app.getNetworkReceiver().removeListener(listener);
        assertFalse(app.isDeviceLinkUp());
        // One broadcast, one call to the listener.
        assertEquals(1, heard.size());
    }

    /** Whatever sets the device address is what every reader sees. */
    @Test
    public void oneAddressUnderEveryName() {
        AppContext app = AppContext.getInstance();
        app.updateServerAddress("127.0.0.1");
        assertEquals(Collections.nCopies(5, "127.0.0.1"),
                Arrays.asList(app.connectIp, app.connectedIp, app.cameraAddress, app.cameraIp, app.serverIp));
        app.setServerIp("127.0.0.2");
        assertEquals(Collections.nCopies(5, "127.0.0.2"),
                Arrays.asList(app.connectIp, app.connectedIp, app.cameraAddress, app.cameraIp, app.serverIp));
    }

    /** The licence state is the licence server's answer to ScanDevice's query; the stand-in refuses. */
    @Test
    public void licenceStateFollowsTheServersAnswer() throws Exception {
        AppContext app = AppContext.getInstance();
        // The code must start as something other than "1", so the loop below sees the change from
        // "1" to the server's answer.
        assertNotEquals("1", app.getDeviceCode());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Robolectric's WifiManager then reports this BSSID, which the licence request carries as
        // its id in the path.
        shadowOf(wifi).setBSSID("aa:bb:cc:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        LicenceServer licence = new LicenceServer();
        licence.start();
        Board board = new Board().start();
        try {
            startScanDevice(app);
            // The URL is switched only after the service is created, so the query this test waits
            // for must use the value the pref holds at query time.
            AppContext.getPrefs().edit().putString("licence_server_url", licence.getBaseUrl()).commit();
            app.setDeviceCode("1");
            // At most 200 rounds of 50 ms real sleep plus 100 ms of main-looper time; the loop
            // ends as soon as the code leaves "1".
            for (int i = 0; i < 200 && app.getDeviceCode().equals("1"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // "0" is the state the server's refusal leaves.
            assertEquals("0", app.getDeviceCode());
            // The first request path names the BSSID and BROAD_CODE_RT.
            assertEquals("/Home/Equip/index/id/aa:bb:cc:00:00:01/ap/BROAD_CODE_RT", licence.getRequests().get(0));
        } finally {
            board.close();
            licence.close();
        }
    }

    /** Each screen's device-message callback is the one ScanDevice hands the messages to. */
    @Test
    public void callbacksReachScanDevice() {
        AppContext app = AppContext.getInstance();
        ScanDevice scanDevice = startScanDevice(app);
        MediaDeviceMessage message = MediaDeviceMessage.newBuilder()
                .setIp(MediaDeviceMessage.IpAddress.newBuilder().setData("127.0.0.1")).build();
        byte[] payload = message.toByteArray();
        // Frame layout: "AAAA", the payload length as a little-endian int, "GGGG", the payload,
        // "EEEE"; 16 bytes besides the payload, so a 20-byte payload gives a 36-byte frame.
        ByteBuffer frame = ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put("AAAA".getBytes()).putInt(payload.length).put("GGGG".getBytes()).put(payload).put("EEEE".getBytes());

        // Five setter names; each is given its own callback in turn, and each callback must get
        // the parsed message.
        List<Consumer<ResultCallback>> setters = Arrays.<Consumer<ResultCallback>>asList(app::setScanCallback,
                app::setDeviceCallback, app::setMessageProcessor, app::setCameraStatusFilter, app::setCallback);
        final List<Object> heard = new CopyOnWriteArrayList<Object>();
        for (Consumer<ResultCallback> setter : setters) {
            // Cleared for each setter, so each count covers only that setter's delivery.
            heard.clear();
            setter.accept(new ResultCallback<Boolean>() {
                public Boolean process(Object data, int a, int b, int c) {
                    heard.add(data);
                    return null;
                }
            });
            // capacity equals the frame length, so the whole backing array is one frame.
            scanDevice.onPacketReceived(frame.array(), 0, frame.capacity());
            // (the frequency: ScanDevice's socket may also hear other boards)
            assertEquals(1, Collections.frequency(heard, message));
        }

        // Clearing through setScanCallback also silences the callback set last through
        // setCallback, so the count stays at 1: the setters fill one shared slot.
        app.setScanCallback(null);
        scanDevice.onPacketReceived(frame.array(), 0, frame.capacity());
        assertEquals(1, Collections.frequency(heard, message));
    }
}
