/*
 * Tests UpdateManager's app and board update checks against a local HTTP update server and a local
 * board. setUp resets the UpdateManager singleton and stores the server URL as update_server_url.
 * It then creates a new manager, starts the board and feeds the board's announcement frame through
 * ScanDevice, so the app learns the board's version and storage key. Each test publishes an app
 * release and a board release and moves Robolectric's clock on until the server has seen four
 * requests. It then drains the manager's handler thread before checking the config preferences,
 * the saved files and any install intent. The helpers use reflection to reach the singleton's
 * instance and handlerThread fields so that each test gets a fresh manager.
 */
package com.fenverio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.service.ScanDevice;
import com.fenverio.standin.Board;
import com.fenverio.standin.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JOBS 11: app and board updates from the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private final Board board = new Board();
    private final UpdateServer server;
    private AppContext app;

    public UpdateManagerTest() throws Exception {
        server = new UpdateServer();
    }

    @Before
    public void setUp() throws Exception {
        app = AppContext.getInstance();
        // Drops any instance an earlier test left, so that the manager below is created after this
        // test's server URL is stored.
        dropUpdateManager();
        server.start();
        // commit writes synchronously, so the URL is in place before the manager is created.
        AppContext.getPrefs().edit().putString("update_server_url", server.getBaseUrl()).commit();
        app.setServerIp(Board.HOST);
        UpdateManager.getInstance(); // its checks start once the clock moves on
        board.start();
        // the board's announcement gives its version, customer id and board code
        byte[] frame = board.announcementFrame();
        // Hands the whole frame, from offset 0, straight to the packet handler, with no network in
        // between.
        new ScanDevice().onPacketReceived(frame, 0, frame.length);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the link flag that discovery set, so the next test starts with no board heard.
        app.setDeviceLinkUp(false);
        dropUpdateManager();
        board.close();
        server.close();
    }

    @Test
    public void newerFilesWithMatchingMd5AreReadyInstalledAndSentToTheBoard() throws Exception {
        // The payloads are compared whole with what lands on disk and on the board.
        byte[] apk = "apk of the next version".getBytes();
        byte[] firmware = "firmware of the next board version".getBytes();
        // One above the installed versionCode makes the app release newer, and the board release
        // is set 100 above the board's version.
        server.publishApp(app.getPackageInfo().versionCode + 1, "next", "Auto", apk);
        server.publishBoard(app.getCameraParam().getStorageKey(), board.versionCode + 100, "next", "Manual", firmware);

        runChecks();

        SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertTrue(UpdateManager.getInstance().hasUpdateReady());
        // AppSavePath and BoardSavePath in the config preferences record where each download was
        // saved.
        assertArrayEquals(apk, Files.readAllBytes(new File(config.getString("AppSavePath", "")).toPath()));
        assertArrayEquals(firmware, Files.readAllBytes(new File(config.getString("BoardSavePath", "")).toPath()));
        // A ready app update starts the package installer view on the saved APK.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(config.getString("AppSavePath", ""), install.getData().getPath());

        // startUpgrade sends the firmware to the board; the loop allows about 10 s for the board
        // to hold it.
        UpdateManager.getInstance().startUpgrade();
        for (int i = 0; i < 100 && board.getFirmware() == null; i++) Thread.sleep(100);
        assertArrayEquals(firmware, board.getFirmware());
        // the upgrade then waits until the board has gone
        board.close();
        Thread.sleep(100);
        // Clearing the link flag signals that the board has gone, which lets the waiting upgrade
        // work on the update thread finish.
        app.setDeviceLinkUp(false);
        awaitUpdateThread();
    }

    @Test
    public void wrongMd5OrOlderBoardVersionIsNotReady() throws Exception {
        File apk = server.publishApp(app.getPackageInfo().versionCode + 1, "next", "Auto", "apk".getBytes());
        // Rewriting the file after publishing makes its content differ from the MD5 the server
        // advertises.
        Files.write(apk.toPath(), "apk changed after its MD5 was taken".getBytes());
        server.publishBoard(app.getCameraParam().getStorageKey(), board.versionCode - 100, "old", "Manual",
                "firmware of an older board version".getBytes());

        runChecks();

        SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals("", config.getString("AppSavePath", ""));
        // A download whose MD5 does not match is not kept in the files directory.
        assertFalse(new File(app.getFilesDir(), apk.getName()).exists());
        // The server's older board version is still recorded, even though nothing is made ready.
        assertEquals(String.valueOf(board.versionCode - 100), config.getString("BoardServeVersion", ""));
        assertFalse(UpdateManager.getInstance().hasUpdateReady());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** An app version JSON longer than one read (1 KB) is read whole and its file fetched. */
    @Test
    public void appVersionJsonOfSeveralReadsIsFetched() throws Exception {
        // 250 repeats of a 5-character word make 1250 characters of notes, more than one 1 KB
        // read.
        server.publishApp(app.getPackageInfo().versionCode + 1, "next ".repeat(250), "Manual", "apk".getBytes());
        server.publishBoard(app.getCameraParam().getStorageKey(), board.versionCode + 100, "next", "Manual", "firmware".getBytes());

        runChecks();

        SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        // AppServeVersion holding the new code shows the whole JSON was read and parsed.
        assertEquals(String.valueOf(app.getPackageInfo().versionCode + 1), config.getString("AppServeVersion", ""));
    }

    /** A board version JSON longer than one read (1 KB) is read whole and its file fetched. */
    @Test
    public void boardVersionJsonOfSeveralReadsIsFetched() throws Exception {
        server.publishApp(app.getPackageInfo().versionCode + 1, "next", "Manual", "apk".getBytes());
        server.publishBoard(app.getCameraParam().getStorageKey(), board.versionCode + 100, "next ".repeat(250), "Manual", "firmware".getBytes());

        runChecks();

        SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals(String.valueOf(board.versionCode + 100), config.getString("BoardServeVersion", ""));
    }

    /** Moves the clock on until the board and app checks have fetched their JSON and files. */
    private void runChecks() throws Exception {
        // Each round moves the clock 500 ms and sleeps 50 ms of real time so that network threads
        // can progress, for about 100 rounds at most. The two checks together are expected to make
        // four requests.
        for (int i = 0; i < 100 && server.getRequests().size() < 4; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals(4, server.getRequests().size());
        awaitUpdateThread();
    }

    /** Waits until the update thread has done its work, and what that queued (the install). */
    private void awaitUpdateThread() throws Exception {
        // Posts a runnable that posts another. The first runs after everything already queued, and
        // the second after whatever that earlier work posted in turn, such as the install.
        final CountDownLatch done = new CountDownLatch(1);
        final Handler handler = new Handler(updateThread().getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        done.countDown();
                    }
                });
            }
        });
        // Waiting at most 10 s fails the test instead of hanging it if the thread is stuck.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** UpdateManager is a singleton: an earlier test's instance is stopped and dropped. */
    private static void dropUpdateManager() throws Exception {
        // instance is a static field, so it is read with a null target.
        Object old = field("instance").get(null);
        // Quitting the old instance's handler thread keeps its pending checks from running into
        // this test.
        if (old != null) {
            ((HandlerThread) field("handlerThread").get(old)).quit();
            field("instance").set(null, null);
        }
    }

    private HandlerThread updateThread() throws Exception {
        return (HandlerThread) field("handlerThread").get(UpdateManager.getInstance());
    }

    /**
     * Looks up a declared field of UpdateManager by name and opens it to reflection; an unknown
     * name throws NoSuchFieldException.
     */
    private static Field field(String name) throws Exception {
        Field field = UpdateManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
