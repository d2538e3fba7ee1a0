package com.fenverio.utils.Proxy;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.endoscope.ui.DeviceListActivity;
import com.fenverio.endoscope.ui.USBAccessoryActivity;
import com.fenverio.standin.Board;
import com.fenverio.video.ftrbase.BaseFTRApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attaching the accessory opens the device list and starts the USB service; the allowed
 * accessory opens, the broadcast request goes out on it, and the board's "prt:" reply reaches the
 * 8080 callback, which feeds device discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryTest {
    private ServiceController<ScanDevice> scan;
    private ServiceController<AccessoryService> accessoryService;

    @After
    public void tearDown() {
        // the services end as the platform ends them: ScanDevice's UDP socket closes
        if (accessoryService != null) accessoryService.destroy();
        if (scan != null) scan.destroy();
    }

    @Test
    public void boardReplyOverUsbFeedsDiscovery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what the platform does on startService/bindService: create the services
        scan = Robolectric.buildService(ScanDevice.class).create();
        accessoryService = Robolectric.buildService(AccessoryService.class).create();
        IBinder binder = accessoryService.get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AccessoryService.class), binder);

        USBAccessoryActivity activity = Robolectric.buildActivity(USBAccessoryActivity.class).create().get();
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        // the board's accessory (as res/xml/accessory_filter.xml allows it) is plugged in
        UsbAccessory accessory = new UsbAccessory("Fenverio", "USB Camera", null, "1.0", null, "1");
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        shadowOf(usbManager).grantPermission(accessory);
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        shadowOf(Looper.getMainLooper()).idle();

        // the accessory's data (Robolectric's file behind openAccessory) holds what the app sent
        File link = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(),
                "usb-accessory-file");
        String sent = new String(Files.readAllBytes(link.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(sent, sent.contains("connect:8080") && sent.contains("prt:0008080\0GET /?action=broadme"));

        // the board answers on the link: reply id 8080, then its HTTP reply with the announcement
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write("prt:0008080\0HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        reply.write(new Board().announcementFrame());
        try (FileOutputStream out = new FileOutputStream(link, true)) {
            out.write(reply.toByteArray());
        }
        // discovery marks the board as heard once it has taken the message
        for (int i = 0; i < 100 && !AppContext.getInstance().isDeviceLinkUp(); i++) {
            Thread.sleep(50);
        }
        assertTrue(AppContext.getInstance().isDeviceLinkUp());
        assertEquals("4.2.0", AppContext.getInstance().getCameraParam().versionName);
        assertEquals(6, AppContext.getInstance().getCameraParam().wifiChannel);

        // unplugging closes the accessory (its reading thread ends)
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service with the allowed accessory plugged in and permitted, no client registered. */
    private UsbAccessoryHandler plugIn() {
        Application app = RuntimeEnvironment.getApplication();
        accessoryService = Robolectric.buildService(AccessoryService.class).create();
        UsbAccessory accessory = new UsbAccessory("Fenverio", "USB Camera", null, "1.0", null, "1");
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        shadowOf(usbManager).grantPermission(accessory);
        return (UsbAccessoryHandler) accessoryService.get().onBind(new Intent());
    }

    private static ParcelFileDescriptor descriptor(UsbAccessoryHandler handler) {
        return ReflectionHelpers.getField(handler, "accessoryDescriptor");
    }

    /** The accessory opens (as the heartbeat opens it) before any client registered. */
    @Test
    public void accessoryOpensWithoutClient() {
        UsbAccessoryHandler handler = plugIn();
        handler.findAndConnectAccessory();
        assertNotNull(descriptor(handler));
    }

    /** Opening the accessory again closes the one opened before. */
    @Test
    public void reopenClosesPreviousAccessory() {
        UsbAccessoryHandler handler = plugIn();
        handler.findAndConnectAccessory();
        ParcelFileDescriptor first = descriptor(handler);
        handler.findAndConnectAccessory();
        assertFalse(first.getFileDescriptor().valid());
    }

    /** Reads fail (the accessory went away before its detach broadcast): the reading thread ends. */
    @Test
    public void failedReadEndsReader() throws Exception {
        UsbAccessoryHandler handler = plugIn();
        handler.findAndConnectAccessory();
        descriptor(handler).close();
        for (int i = 0; i < 50 && readers() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, readers());
    }

    private static long readers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("UsbAccessoryHandler$ReadThread")).count();
    }

    /** Destroying the service closes the open accessory and drops the queued reconnect. */
    @Test
    public void destroyClosesAccessory() {
        UsbAccessoryHandler handler = plugIn();
        handler.findAndConnectAccessory();
        ParcelFileDescriptor open = descriptor(handler);
        BaseFTRApplication.getInstance().setActiveAndNotify(true, null);
        handler.onStatusMessage("recv");
        Handler heartbeat = ReflectionHelpers.getField(accessoryService.get(), "heartbeat");
        accessoryService.destroy();
        accessoryService = null;
        assertFalse(open.getFileDescriptor().valid());
        assertFalse(heartbeat.hasMessages(256));
    }
}
