package com.fenverio.endoscope;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fenverio.crash.CrashHandler;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.ui.CameraActivity;
import com.fenverio.endoscope.ui.DeviceListActivity;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.utils.ResultCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    private ServiceController<ScanDevice> scanService;

    @After
    public void tearDown() {
        if (scanService != null) scanService.destroy();
    }

    private ScanDevice startScanDevice(AppContext app) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScanDevice.class.getName(), started.getComponent().getClassName());
        scanService = Robolectric.buildService(ScanDevice.class, started).create();
        return scanService.get();
    }

    /** Job 1: the launcher opens the start screen; the app starts ScanDevice and the crash handler. */
    @Test
    public void appStart() throws Exception {
        AppContext app = AppContext.getInstance();
        assertNotNull(app);
        startScanDevice(app);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertEquals(DeviceListActivity.class.getName(), launcher.activityInfo.name);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, main).setup().get();
        assertFalse(list.isFinishing());
        assertNotNull(list.findViewById(R.id.DevScanListView));

        // a crash on any thread is counted
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("crash");
            }
        });
        thread.start();
        thread.join();
        assertEquals(1, CrashHandler.getInstance().getCrashCount(app));
    }

    /** Job 1: Wi-Fi broadcasts reach ScanDevice and the network receiver's listeners. */
    @Test
    public void wifiBroadcastsReachScanDevice() {
        AppContext app = AppContext.getInstance();
        startScanDevice(app);
        final List<Intent> heard = new ArrayList<Intent>();
        app.getNetworkReceiver().addListener(new ResultCallback<Boolean>() {
            public Boolean process(Object data, int a, int b, int c) {
                heard.add((Intent) data);
                return null;
            }
        });
        app.setRecording(true);

        Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        lost.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(lost);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app.isRecording());
        assertEquals(1, heard.size());
        assertSame(app.getTaskQueue(), app.getNetworkReceiver());
    }

    /** Whatever sets the device address is what every reader sees. */
    @Test
    public void oneAddressUnderEveryName() {
        AppContext app = AppContext.getInstance2();
        assertSame(AppContext.getInstance(), app);
        app.updateServerAddress("127.0.0.1");
        for (String name : new String[]{app.connectIp, app.connectedIp, app.cameraAddress, app.cameraIp, app.serverIp}) {
            assertEquals("127.0.0.1", name);
        }
        app.setServerIp("127.0.0.2");
        for (String name : new String[]{app.connectIp, app.connectedIp, app.cameraAddress, app.cameraIp, app.serverIp}) {
            assertEquals("127.0.0.2", name);
        }
        assertSame(app.getStreamController(), app.getDeviceManager());
    }

    /** Only the licence state "1" lets a board connect; it is not "1" by default. */
    @Test
    public void licenceGate() {
        AppContext app = AppContext.getInstance();
        assertNotEquals("1", app.getDeviceCode());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();

        list.findViewById(R.id.btn_files).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        app.setDeviceCode("1");
        list.findViewById(R.id.btn_files).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each screen's device-message callback is the one ScanDevice hands the messages to. */
    @Test
    public void callbacksReachScanDevice() {
        AppContext app = AppContext.getInstance();
        ScanDevice scanDevice = startScanDevice(app);
        byte[] payload = MediaDeviceMessage.newBuilder()
                .setIp(MediaDeviceMessage.IpAddress.newBuilder().setData("127.0.0.1")).build().toByteArray();
        ByteBuffer frame = ByteBuffer.allocate(16 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put("AAAA".getBytes()).putInt(payload.length).put("GGGG".getBytes()).put(payload).put("EEEE".getBytes());

        List<Consumer<ResultCallback>> setters = Arrays.<Consumer<ResultCallback>>asList(app::setScanCallback,
                app::setDeviceCallback, app::setMessageProcessor, app::setCameraStatusFilter, app::setCallback);
        final List<Object> heard = new ArrayList<Object>();
        for (Consumer<ResultCallback> setter : setters) {
            heard.clear();
            setter.accept(new ResultCallback<Boolean>() {
                public Boolean process(Object data, int a, int b, int c) {
                    heard.add(data);
                    return null;
                }
            });
            scanDevice.onPacketReceived(frame.array(), 0, frame.capacity());
            assertEquals(1, heard.size());
            assertEquals("127.0.0.1", ((MediaDeviceMessage) heard.get(0)).getIp().getData());
        }

        app.setScanCallback(null);
        scanDevice.onPacketReceived(frame.array(), 0, frame.capacity());
        assertEquals(1, heard.size());
    }
}
