/*
 * Records from a running Board through CameraOperation and then plays the recording in
 * VideoPlayActivity. The player's layout callback has to report 640x480 before a snapshot can
 * succeed. Recording lasts about 2.5 s, after which the thumbnail written for it is checked. The
 * player screen is then opened with the file path; the test finds its control popup and drives
 * pause, seek and resume through the popup's views. waitFor and idle pair real sleeps with main
 * looper runs because playback works on other threads.
 */
package com.fenverio.endoscope.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.standin.Board;
import com.fenverio.utils.CameraOperation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.IVLCVout;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    /**
     * One board per test instance, closed in tearDown.
     */
    private final Board board = new Board();

    @After
    public void tearDown() {
        board.close();
    }

    /**
     * Allows up to 400 rounds of 20 ms, about 8 s, running due main looper work after each sleep.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sleeps real time, then runs only main looper work already due; the looper clock is not
     * advanced.
     */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * On a recording the camera player makes of the board's stream: snapshot and record
     * hold the board's frames; the recording plays with its duration, played time and seek bar,
     * pauses, resumes, seeks, and the screen closes at its end.
     */
    @Test
    public void playsARecordingOfTheBoardsStream() throws Exception {
        board.start();
        // Holds width and height from onNewLayout; an array lets the callback write values that
        // the lambda below reads.
        final int[] size = new int[2];
        CameraOperation camera = new CameraOperation(new IVLCVout.Callback() {
            @Override
            public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
                size[0] = width;
                size[1] = height;
            }

            @Override
            public void onSurfacesCreated(IVLCVout vout) {
            }

            @Override
            public void onSurfacesDestroyed(IVLCVout vout) {
            }
        }, Board.HOST, new Handler());
        camera.playSynchronously = true;
        String snap = AppContext.storagePath + "snap" + File.separator + "s.jpg";
        // Before playback starts, the snapshot call returns false.
        assertFalse(camera.takeSnapShot(snap, 640, 480));
        camera.startPlay();
        waitFor(() -> size[0] == 640 && size[1] == 480);
        assertTrue(camera.takeSnapShot(snap, 640, 480));
        assertEquals(640, ImageIO.read(new File(snap)).getWidth());

        assertTrue(camera.toggleRecord(true));
        String record = camera.getCurRecordName();
        // About 2.5 s of real time is recorded, which is why the seek bar maximum below is at
        // least 2000.
        Thread.sleep(2500);
        camera.toggleRecord(false);
        camera.stopPlay();
        // The thumbnail has the recording's file name with .avi replaced by .jpg and sits under
        // storagePath/thumbnail.
        String name = new File(record).getName().replace(".avi", ".jpg");
        assertEquals(240, ImageIO.read(new File(AppContext.storagePath + "thumbnail", name)).getHeight());

        VideoPlayActivity activity = Robolectric.buildActivity(VideoPlayActivity.class,
                new Intent().putExtra("video_path", record)).setup().get();
        waitFor(() -> shadowOf(activity.getApplication()).getLatestPopupWindow() != null);
        View controls = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        TextView duration = controls.findViewById(R.id.duration);
        TextView played = controls.findViewById(R.id.has_played);
        SeekBar seekBar = controls.findViewById(R.id.seekbar);
        waitFor(() -> seekBar.getProgress() > 500);
        // The duration text comes from the seek bar maximum in milliseconds: a maximum of 2480
        // gives "00:00:02".
        assertEquals(String.format("00:00:%02d", seekBar.getMax() / 1000), duration.getText().toString());
        assertTrue(seekBar.getMax() >= 2000);
        assertTrue(played.getText().toString().startsWith("00:00:0"));

        controls.findViewById(R.id.button3).performClick();
        idle(100);
        // Progress is read 100 ms after the pause and again 300 ms later; equal values show
        // playback stopped.
        int pausedAt = seekBar.getProgress();
        idle(300);
        assertEquals(pausedAt, seekBar.getProgress());

        // Calls the listener directly with fromUser true, as a user dragging to 0 would; after
        // resuming, progress below pausedAt shows the seek took effect.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 0, true);
        controls.findViewById(R.id.button3).performClick();
        waitFor(() -> seekBar.getProgress() < pausedAt);
        // The screen closes by itself when playback reaches the end.
        waitFor(activity::isFinishing);
    }
}
