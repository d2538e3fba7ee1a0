/*
 * Drives the app's StreamController against a Board on this machine and checks what the board
 * recorded. One test sets the camera's version name, asks for 1280x720 and waits for the board's
 * last stream command to show the expected width, height, format and fps. The other registers a
 * camera source and waits for the board's two encrypt control messages. Both wait through await,
 * which polls with real sleeps while moving the main looper's clock on.
 */
package com.fenverio.endoscope.device;

import android.os.Looper;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.data.SourceInfo;
import com.fenverio.message.EncryptControlProtos.EncryptControlMessage;
import com.fenverio.message.MediaDeviceMessageProtos.MediaDeviceMessage;
import com.fenverio.standin.Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stream command reaches the board over HTTP, 1280x720 falling back where needed; the
 * encryption parameters reach it on its encrypt control port.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamControllerTest {
    private final Board board = new Board();

    @After
    public void tearDown() {
        board.close();
    }

    @Test
    public void streamCommandWithFallback() throws Exception {
        board.start();
        AppContext app = AppContext.getInstance();
        // Points the controller at the board's address.
        app.setServerIp(Board.HOST);
        CameraParam param = app.getCameraParam();
        StreamController controller = app.getStreamController();

        // an mpc board cannot stream 1280x720: it gets 640x480 and the app notes it
        param.versionName = "mpc-2.1";
        // The third argument 1 ends in mjpeg at the board, 2 in yuv; awaitStream also requires fps
        // 25.
        controller.startStream("1280", "720", 1);
        awaitStream("640", "480", "mjpeg");
        assertTrue(app.mpcCameraDownscaled);

        // With version 4.2.0, 1280x720 goes through unchanged and eyeCameraDownscaled stays false.
        param.versionName = "4.2.0";
        controller.startStream("1280", "720", 2);
        awaitStream("1280", "720", "yuv");
        assertFalse(app.eyeCameraDownscaled);
    }

    @Test
    public void encryptionParametersForTheCamerasSource() throws Exception {
        board.start();
        AppContext app = AppContext.getInstance();
        // With BROAD_CODE_YUV the board is expected to get datamode "2".
        app.getCameraParam().broadCode = MediaDeviceMessage.BroadCode.BROAD_CODE_YUV;
        SourceInfo source = new SourceInfo(1, Board.HOST, Board.HTTP_PORT);
        // Source id 2 is expected back as the port "2" of each message.
        source.sourceId = 2;
        app.addCamera(source);

        app.getStreamController().sendPlayParam(Board.HOST);
        // Waits until the board holds exactly two messages; each must carry the same three values,
        // with outputmode "1".
        await(() -> board.getEncryptMessages().size() == 2);
        for (EncryptControlMessage message : board.getEncryptMessages()) {
            assertEquals(EncryptControlMessage.MsgType.MSG_TYPE_ENCRYPT_PARAM, message.getType());
            assertEquals("2", message.getEncryptparam().getPort());
            assertEquals("2", message.getEncryptparam().getDatamode());
            assertEquals("1", message.getEncryptparam().getOutputmode());
        }
    }

    private void awaitStream(String width, String height, String format) throws InterruptedException {
        await(() -> {
            Map<String, String> command = board.getStreamCommand();
            // A null command means the board has received no stream command yet.
            return command != null && width.equals(command.get("width")) && height.equals(command.get("height"))
                    && format.equals(command.get("format")) && "25".equals(command.get("fps"));
        });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms real sleep plus 50 ms of looper time, about 5 s at most.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more so that a timeout fails the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
