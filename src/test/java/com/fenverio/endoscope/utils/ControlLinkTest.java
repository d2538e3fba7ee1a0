/*
 * Exercises CameraManager's control link against a local Board on TCP 8877: each test points the
 * app's default host at the board, starts the manager singleton, then either drives commands
 * through it or destroys it at once. Replies reach a listener that logs each one as
 * type:data:size, and await polls that log while advancing the main looper. tearDown destroys the
 * singleton before closing the board, so the next test builds a new manager.
 */
package com.fenverio.endoscope.utils;

import android.os.Looper;

import com.fenverio.endoscope.AppContext;
import com.fenverio.message.CameraBroadMessageProtos.CameraBroadMessage;
import com.fenverio.standin.Board;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CameraManager's commands reach the board on TCP 8877 and its replies the listener. */
@RunWith(RobolectricTestRunner.class)
public class ControlLinkTest {
    private final Board board = new Board();

    @After
    public void tearDown() {
        CameraManager.destroyInstance();
        board.close();
    }

    @Test
    public void commandsGoOutAndRepliesComeBack() throws Exception {
        board.start();
        // Set before CameraManager.start so that the link connects to the local board.
        AppContext.getInstance().defaultHost = Board.HOST;
        // Synchronized because replies can be logged from a thread other than the test's.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        CameraManager.start(null);
        CameraManager manager = CameraManager.getInstance();
        manager.setListener((type, data, size) -> {
            events.add(type + ":" + data + ":" + size);
            return 0;
        });
        manager.setGpioOutput(4);
        // Tuning to the board's own peak frequency makes the ADC reply carry level 100.
        manager.setFrequency(board.peakFrequency);
        manager.requestAdc();
        await(() -> events.size() == 2);
        // GPIO14 read at start (never set up: 0), then the ADC level at the peak frequency
        assertEquals("[1:0:0, 3:100:1]", events.toString());
        assertEquals(Integer.valueOf(0), board.getGpio("GPIO18"));
        assertEquals(Integer.valueOf(1), board.getGpio("GPIO17"));
        assertEquals(board.peakFrequency, board.getFrequency());

        // A key press comes back as another type 1 event, this time with data 1.
        board.pressKey();
        await(() -> events.size() == 3);
        assertEquals("1:1:0", events.get(2));

        // the init message goes out, then the link closes
        manager.sendInit();
        // Waiting for the link to stop ensures the init message has left before the board's log is
        // read.
        await(() -> !CameraManager.isRunning());
        List<CameraBroadMessage> sent = board.getControlMessages();
        CameraBroadMessage init = sent.get(sent.size() - 1);
        assertEquals(CameraBroadMessage.MsgType.MSG_TYPE_DEVICE_INIT, init.getType());
        assertTrue(init.getDatatime().getYear() >= 2024);
    }

    @Test
    public void linkClosedRightAfterStartEnds() {
        // These threads were alive before start, so only threads added after start are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AppContext.getInstance().defaultHost = Board.HOST;
        CameraManager.start(null);
        CameraManager.destroyInstance();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // the link's worker is named after the board's control address
            assertFalse(thread.getName(), !before.contains(thread) && thread.getName().endsWith(":8877"));
        }
    }

    /**
     * Polls up to 100 times, each round sleeping 50 ms and running 50 ms of main-looper time, so
     * it waits about 5 s at most. Robolectric's paused looper runs posted work only when idled.
     * The final assert fails the test on timeout instead of returning quietly.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }
}
