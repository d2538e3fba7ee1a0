/*
 * Runs the GL stream views and controllers under Robolectric against a Board on this machine,
 * calling the renderer callbacks by hand with null GL objects. Each test builds its view or
 * controller, calls onSurfaceCreated and onSurfaceChanged with a 1920x1080 (or turned) size, then
 * polls with waitFor until the board's picture size shows in the mvp matrix, read by reflection
 * through mvp. setUp starts the Board and points the app's default host at it; tearDown closes it.
 * Other tests tap, pinch, toggle, pause and resume, restart, or post handler messages and check
 * the matrix or the playback state afterwards.
 */
package com.fenverio.endoscope.test;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenverio.endoscope.AppContext;
import com.fenverio.gesture.GestureCallback;
import com.fenverio.standin.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.video.VideoOperation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GL stream views run their code up to the GL calls (no-ops here): the board's stream
 * goes into their external texture, and its size, pinch, tap, split screen and display mode shape
 * the projection; the VR renderer hands its texture over.
 */
@RunWith(RobolectricTestRunner.class)
public class GlStreamViewsTest {
    /**
     * A new Board for each test instance, started in setUp.
     */
    private final Board board = new Board();

    @Before
    public void setUp() throws Exception {
        board.start();
        AppContext.getInstance().defaultHost = Board.HOST;
    }

    @After
    public void tearDown() {
        board.close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 20 ms, about 8 s, before the final assert fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // the views' own delayed messages (worker thread included) follow the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The x and y scale (column 0) and the rotated x (column 1) of the view's mvp matrix. */
    private static float[] mvp(Object view, GLSurfaceView.Renderer renderer) {
        // Draws one frame first so the matrix holds the latest size, zoom and turn; indices 0, 1,
        // 4 and 5 are the upper-left 2x2 of the column-major matrix, so {1.5, 0, 0, 1} is x scaled
        // by 1.5 and {0, 1, -1.5, 0} is the same picture turned a quarter.
        renderer.onDrawFrame(null);
        float[] m = ReflectionHelpers.getField(view, "mvpMatrix");
        return new float[]{m[0], m[1], m[4], m[5]};
    }

    /**
     * Builds one event with a pointer for each x, ids 0 upward, all at y 500.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 500;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void glViewMediaActivityShowsTheStreamTurnedAndZoomed() throws Exception {
        GLViewMediaActivity activity = Robolectric.buildActivity(GLViewMediaActivity.class).setup().get();
        GLSurfaceView glView = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 1920, 1080);
        // the board's 640x480 fills each 960x1080 half: 1440 wide
        waitFor(() -> mvp(activity, activity)[0] == 1.5f);
        // 1440 / 960 = 1.5 in x, and y stays 1.
        assertArrayEquals(new float[]{1.5f, 0, 0, 1}, mvp(activity, activity), 1e-4f);

        // A tap at one point; the 500 ms idle lets its delayed handling run, after which the
        // scales sit in the turned positions.
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertArrayEquals(new float[]{0, 1, -1.5f, 0}, mvp(activity, activity), 1e-4f);

        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        // The second pointer goes down with pointer index 1 encoded in the action bits.
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 700));
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 900));
        // The zoom multiplies the fitted scales: y becomes 1.25 and x 1.5 × 1.25 = 1.875, still
        // turned.
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 1000));
        // spread from 800 to 1000: zoom 1.25
        assertArrayEquals(new float[]{0, 1.25f, -1.875f, 0}, mvp(activity, activity), 1e-4f);
    }

    @Test
    public void helperActivityDrawsTheStreamInBothHalves() throws Exception {
        GLViewMediaActivityWithHelper activity = Robolectric.buildActivity(GLViewMediaActivityWithHelper.class).setup().get();
        GLSurfaceView glView = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // GLSurfaceView exposes no getter for its renderer, so its private mRenderer field is
        // read.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        Object helper = ReflectionHelpers.getField(activity, "playbackHelper");
        // The helper's matrix gets the same 1.5 as GLViewMediaActivity's.
        waitFor(() -> mvp(helper, renderer)[0] == 1.5f);
        activity.finish();
    }

    @Test
    public void gestureCallbackSplitsTheScreenAndTogglesTheFit() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.getInstance().setServerIp(Board.HOST);
        GLSurfaceView glView = new GLSurfaceView(activity);
        GestureCallback player = new GestureCallback(activity, "", new Handler());
        // The surface is given before start.
        player.setSurface(glView);
        player.start();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        // 640x480 across 1920x1080: 1440 high
        waitFor(() -> mvp(player, renderer)[0] != 1 || mvp(player, renderer)[3] != 1);
        // Here the picture fills the view's longer side: 1440 / 1080 = 1.3333 in y, x stays 1.
        assertArrayEquals(new float[]{1, 0, 0, 1.3333f}, mvp(player, renderer), 1e-4f);
        player.toggleDisplayMode();
        // After the toggle the picture fits the 1080 height, 1440 wide: 1440 / 1920 = 0.75.
        assertArrayEquals(new float[]{0.75f, 0, 0, 1}, mvp(player, renderer), 1e-4f);
        player.toggleSplitScreen(true);
        // In split screen each half is 960 wide: 1440 / 960 = 1.5.
        assertArrayEquals(new float[]{1.5f, 0, 0, 1}, mvp(player, renderer), 1e-4f);
        player.stop();
        player.release();
    }

    @Test
    public void vrRendererTakesTheStreamIntoItsTexture() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> events = new ArrayList<>();
        // The handler records each message's what, so the test can wait for the player's events.
        VrEndoscopeController controller = new VrEndoscopeController(activity, "", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        });
        GLSurfaceView glView = new GLSurfaceView(activity);
        controller.setSurface(glView);
        controller.start();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        // Playing, then Vout: the stream's pictures go to the Surface of the handed-over texture
        waitFor(() -> events.contains(260) && events.contains(274));
        renderer.onDrawFrame(null);
        controller.stop();
    }

    @Test
    public void helperActivityShowsTheStreamAgainAfterAPause() throws Exception {
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<GLViewMediaActivityWithHelper> controller = Robolectric.buildActivity(GLViewMediaActivityWithHelper.class).setup();
        GLSurfaceView glView = (GLSurfaceView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        waitFor(() -> mvp(controller.get().playbackHelper, renderer)[0] == 1.5f);
        controller.pause().resume();
        VideoOperation player = controller.get().playbackHelper.getVideoOperation();
        // After the resume the helper's player must be playing again, with its views attached to
        // its VLCVout.
        waitFor(() -> player.isPlaying() && player.getVLCVout().areViewsAttached());
        controller.get().finish();
    }

    @Test
    public void glViewMediaActivityPlaysAgainAfterAPause() throws Exception {
        ActivityController<GLViewMediaActivity> controller = Robolectric.buildActivity(GLViewMediaActivity.class).setup();
        GLViewMediaActivity activity = controller.get();
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 1920, 1080);
        waitFor(() -> mvp(activity, activity)[0] == 1.5f);
        controller.pause().resume();
        // streamPlayer is private, so it is read by reflection.
        StreamPlayer player = ReflectionHelpers.getField(activity, "streamPlayer");
        waitFor(player::isPlaying);
    }

    @Test
    public void helperActivityFitsTheStreamToTheTurnedView() throws Exception {
        GLViewMediaActivityWithHelper activity = Robolectric.buildActivity(GLViewMediaActivityWithHelper.class).setup().get();
        GLSurfaceView glView = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        waitFor(() -> mvp(activity.playbackHelper, renderer)[0] == 1.5f);
        // Turned to 1080x1920, the halves are 540 wide.
        renderer.onSurfaceChanged(null, 1080, 1920);
        // the 640x480 picture fills each 540x1920 half's height: 2560 wide
        assertArrayEquals(new float[]{4.7407f, 0, 0, 1}, mvp(activity.playbackHelper, renderer), 1e-4f);
        activity.finish();
    }

    @Test
    public void gestureCallbackTakesWifiBackWithAShortCameraAddress() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.getInstance().setServerIp("10.0.0.1");
        final List<Integer> events = new ArrayList<>();
        GestureCallback player = new GestureCallback(activity, "", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        });
        // Marks the player as playing, so the message is handled as it would be during playback.
        ReflectionHelpers.setField(player, "playing", true);
        // Wi-Fi is back, with this phone (0.0.0.0 here) off the board's network: no restart
        ReflectionHelpers.<Handler>getField(player, "messageHandler").sendEmptyMessage(131074);
        // The same what must reach the test's Handler.
        waitFor(() -> events.contains(131074));
        player.release();
    }

    @Test
    public void vrRendererKeepsItsTextureWhenStartedAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VrEndoscopeController controller = new VrEndoscopeController(activity, "", new Handler());
        GLSurfaceView glView = new GLSurfaceView(activity);
        controller.setSurface(glView);
        controller.start();
        // Only onSurfaceCreated runs, so the texture exists before the stop and the second start.
        ReflectionHelpers.<GLSurfaceView.Renderer>getField(glView, "mRenderer").onSurfaceCreated(null, null);
        controller.stop();
        controller.start();
        // the pictures still go to the Surface of the handed-over texture, not to the GL view
        assertNotNull(ReflectionHelpers.getField(controller.getVideoOperation().getVLCVout(), "surface"));
        controller.stop();
    }
}
