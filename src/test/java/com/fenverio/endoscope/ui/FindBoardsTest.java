/*
 * Tests device discovery in two ways. The first test starts a running Board, creates the
 * ScanDevice service and the device list, and then polls the list while advancing the main looper
 * until rows appear; it also checks the CameraParam that AppContext parsed from the announcement.
 * The second test uses no socket and hands frames straight to ScanDevice.onPacketReceived.
 * tearDown destroys the service and closes the board, so nothing carries over into the next test.
 */
package com.fenverio.endoscope.ui;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.data.StreamParam;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage.PicFormat;
import com.fenverio.standin.Board;
import com.fenverio.utils.HashUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boards announcing themselves on UDP 8866 reach the device list and CameraParam. */
@RunWith(RobolectricTestRunner.class)
public class FindBoardsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh board.
     */
    private final Board board = new Board();
    /**
     * Stays null unless announcedBoardsAreListed builds the service; the other test uses a local
     * service, which is why tearDown checks for null.
     */
    private ServiceController<ScanDevice> scan;

    @After
    public void tearDown() {
        if (scan != null) scan.destroy();
        board.close();
    }

    @Test
    public void announcedBoardsAreListed() throws Exception {
        AppContext.getInstance().defaultHost = Board.HOST;
        board.start();
        // create() runs only onCreate and sends no start command.
        scan = Robolectric.buildService(ScanDevice.class).create();
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.DevScanListView);

        // Discovery results arrive off the test thread, so the row count is polled rather than
        // read once.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(Board.HOST, rowName(list, 0));
        CameraParam param = AppContext.getInstance().getCameraParam();
        assertEquals(4200, param.versionCode);
        assertEquals("4.2.0", param.versionName);
        assertEquals(6, param.wifiChannel);
        // Format index 1 lists three modes in the order CameraParam keeps them, which is not
        // sorted by size.
        assertEquals("[640x480@25, 1280x720@25, 320x240@30]", modes(param, 1));
        assertNotNull(AppContext.getInstance().findCamera(Board.HOST));

        // Once the board's ip field changes, a second row is expected, and it is labelled "USB
        // Camera" rather than with an address.
        board.ip = "192.168.4.1";
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("USB Camera", rowName(list, 1));
    }

    /** CameraParam keeps every MJPEG mode, YUV ones only at 480, 360 and 240 lines, one per size. */
    @Test
    public void announcementFillsTheStreamLists() throws Exception {
        // Replaces input source 0 with one MJPEG format (1280x720 at 25 and at 10 fps) and one YUV
        // format (1280x720 at 10, 640x360 at 15).
        MediaDeviceMessage message = board.deviceMessage().toBuilder()
                .setInputSource(0, MediaDeviceMessage.InputSource.newBuilder()
                        .addIformat(format(PicFormat.PIC_FORMAT_MJPEG, 1280, 720, 25, 1280, 720, 10))
                        .addIformat(format(PicFormat.PIC_FORMAT_YUV, 1280, 720, 10, 640, 360, 15)))
                .build();
        // get() builds the service without running its lifecycle; only onPacketReceived is
        // exercised.
        ScanDevice scan = Robolectric.buildService(ScanDevice.class).get();
        // The board's plain announcement goes in first, then the modified message in Board.frame's
        // wrapping; the assertions below reflect the second one.
        byte[] frame = board.announcementFrame();
        scan.onPacketReceived(frame, 0, frame.length);
        frame = Board.frame(message.toByteArray());
        scan.onPacketReceived(frame, 0, frame.length);

        CameraParam param = AppContext.getInstance().getCameraParam();
        // Traced result: list 1 keeps a single 1280x720 entry at 10 fps although 25 fps was also
        // offered, and list 2 drops the YUV 1280x720 mode and keeps 640x360@15.
        assertEquals("[1280x720@10]", modes(param, 1));
        assertEquals("[640x360@15]", modes(param, 2));
        // the board id the update server is asked about
        assertEquals(HashUtils.md5("standin-BROAD_CODE_RT"), param.getStorageKey());
    }

    /**
     * Reads modes as flat width, height, fps triples, so (1280, 720, 25, 1280, 720, 10) adds two
     * resolutions; a length that is not a multiple of 3 throws ArrayIndexOutOfBoundsException.
     */
    private static MediaDeviceMessage.InputFormat.Builder format(PicFormat format, int... modes) {
        MediaDeviceMessage.InputFormat.Builder builder = MediaDeviceMessage.InputFormat.newBuilder().setFormat(format);
        for (int i = 0; i < modes.length; i += 3) {
            builder.addResolution(MediaDeviceMessage.PicResolution.newBuilder()
                    .setWidth(modes[i]).setHeight(modes[i + 1]).setFps(modes[i + 2]));
        }
        return builder;
    }

    /**
     * Renders getStreamList(1, format) as "WxH@fps" entries in list order, so each assertion
     * compares the whole list as one string.
     */
    private static String modes(CameraParam param, int format) {
        List<String> modes = new ArrayList<String>();
        for (StreamParam p : param.getStreamList(1, format)) {
            modes.add(p.width + "x" + p.height + "@" + p.fps);
        }
        return modes.toString();
    }

    private static String rowName(ListView list, int position) {
        // Inflates a fresh row through the adapter, passing no view to reuse, and reads its
        // tv_name text.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * Allows up to 100 rounds of 50 ms real sleep plus 50 ms of looper time, about 5 s; the final
     * assert re-checks the condition so that a timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
