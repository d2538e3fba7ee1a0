/*
 * Connects a StreamPlayer to a VR renderer on a GLSurfaceView, serving as the CameraPlayerControl
 * the activity drives and as the SceneController the renderer works with. setSurface must come
 * first because it configures the view and builds the renderer. setMode takes a video texture id
 * and makes the player's output Surface from it, and setTransform latches the newest frame into
 * that texture. Player events pass through playerHandler, which updates the connecting flag,
 * cancels the reconnect watchdog when video output appears and forwards each event to
 * eventHandler. While playing, the watchdog restarts the stream every 3 seconds until a Vout event
 * arrives or stop is called.
 */
package com.fenverio.endoscope.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.fenverio.utils.CameraPlayerControl;
import com.fenverio.utils.TouchFilter;
import com.fenverio.video.vrlib.GestureController;
import com.fenverio.video.vrlib.SceneController;
import com.fenverio.video.vrlib.VrRenderer;
import com.fenverio.video.vrlib.common.PanoParams;
import com.fenverio.video.vrlib.constant.PanoMode;
import com.fenverio.video.vrlib.constant.PanoStatus;
import com.fenverio.video.vrlib.renderer.RendererBuilder;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.video.VideoOperation;

public class VrEndoscopeController implements CameraPlayerControl, SceneController {

    private GLSurfaceView glView;
    private String TAG = VrEndoscopeController.class.getSimpleName();
    private Handler eventHandler;
    private StreamPlayer player;
    private VrRenderer vrRenderer;
    private PanoParams panoParams;
    private GestureController panoHelper;
    private final Activity activity;
    private Boolean playing = false;
    protected SizeListener sizeListener;
    private long lastFrameTime;

    protected SurfaceTexture surfaceTexture;
    private Surface surface;

    public VrEndoscopeController(Activity activity, String url, Handler eventHandler) {
        this.activity = activity;
        this.eventHandler = eventHandler;
        panoParams = new PanoParams(activity);
        // Field initializers run before the constructor body, so voutCallback and playerHandler
        // are already set even though they are declared further down.
        player = new StreamPlayer(voutCallback, "", playerHandler);
        player.resetState();
    }

    @Override
    public VideoOperation getVideoOperation() {
        return player;
    }

    /**
     * Requires an earlier setSurface, since glView is used here. Watchdog message 1 is queued 3 s
     * ahead: a Vout event cancels it, otherwise restartPlayback runs.
     */
    @Override
    public void start() {
        glView.onResume();
        playing = true;
        configurePlayer();
        // surface exists only after setMode, which binds the Surface and starts the player itself.
        if (surface != null) {
            player.bindSurface(surface);
        }
        player.startPlay();
        reconnectHandler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void stop() {
        playing = false;
        // The pending watchdog is removed first, so a queued restart cannot resume playback after
        // stop.
        reconnectHandler.removeMessages(1);
        hidePlayer();
        glView.onPause();
    }

    public void configurePlayer() {
        player.setStreamUrl("");
        player.setConnectting(true);
        player.setPlayParam();
    }

    @Override
    public void hidePlayer() {
        player.detachSurface();
        player.stopPlay();
    }

    @Override
    public void release() {
        player.release();
    }

    /**
     * Handles messages on the looper of the thread that built this controller. Stopped and
     * EndReached clear the connecting flag; every message, handled or not, goes on to eventHandler
     * with the same what.
     */
    private final Handler playerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MediaPlayer.Event.Stopped:
                    getVideoOperation().setConnectting(false);
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.i(TAG, "MediaPlayer.Event.EndReached");
                    getVideoOperation().setConnectting(false);
                    break;
                case MediaPlayer.Event.Vout:
                    // Video output is up, cancel the pending reconnect
                    reconnectHandler.removeMessages(1);
                    break;
                default:
                    break;
            }

            eventHandler.sendEmptyMessage(msg.what);
        }
    };
    private final int firstIndex = 0;
    private final int secondIndex = 1;


    /**
     * Acts only on message 1; each restartPlayback queues it again, so retries repeat every 3000
     * ms until a Vout event or stop removes it.
     */
    private Handler reconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                restartPlayback();
            }
        }
    };

    // Restarts the stream and schedules another retry in 3 seconds
    private void restartPlayback() {
        // hidePlayer detaches the output and stops the current media first, so the rebind and
        // startPlay begin from a player with no media set.
        hidePlayer();
        configurePlayer();
        if (surface != null) {
            player.bindSurface(surface);
        }
        player.startPlay();
        reconnectHandler.sendEmptyMessageDelayed(1, 3000);
    }


    @Override
    public void onPause() {

    }

    @Override
    public void setSurface(Object view) {
        this.glView = (GLSurfaceView) view;
        initVrRenderer(activity);
    }


    private void initVrRenderer(Context context) {
        // GLSurfaceView requires the client version to be set before setRenderer. The PanoParams
        // built in the constructor is replaced here by one made from the given context.
        glView.setEGLContextClientVersion(2);
        panoParams = new PanoParams(context);
        panoParams.setPanoStatus(PanoStatus.IDLE);
        vrRenderer = RendererBuilder.newBuilder()
                .setParams(panoParams)
                .setSceneController(this)
                .setEnabled(true)
                .setType(3)
                .build();
        glView.setRenderer(vrRenderer);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        glView.setClickable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeps the EGL context, and with it the video texture behind surfaceTexture, across
            // onPause where the device supports it.
            glView.setPreserveEGLContextOnPause(true);
        }
        panoParams.setDisplayMode(PanoMode.DUAL_SCREEN);
        panoParams.setInteractiveMode(PanoMode.MOTION);
        panoHelper = new GestureController(panoParams, vrRenderer);
    }

    @Override
    public void setMode(int videoTextureId) {
        surfaceTexture = new SurfaceTexture(videoTextureId);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
        surface = new Surface(surfaceTexture);
        player.bindSurface(surface);
        player.startPlay();
    }

    @Override
    public void toggleDisplayMode() {

    }

    @Override
    public void setTransform(float[] matrix) {
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(matrix);
    }

    @Override
    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    @Override
    public void setVisible(boolean visible) {

    }

    @Override
    public void setMuted(boolean mute) {

    }

    @Override
    public TouchFilter getPlayerInfo() {
        return null;
    }

    SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Request a redraw at most every 33 ms
            long currentTime = System.currentTimeMillis();
            // Example: with lastFrameTime at 1000 ms, a frame at 1016 gives 16 and is skipped,
            // while one at 1040 gives 40, requests a render and becomes the new reference. The
            // first frame always passes because lastFrameTime starts at 0.
            long deltaTime = currentTime - lastFrameTime;
            if(deltaTime > 33){
                lastFrameTime = currentTime;
                glView.requestRender();
            }
        }
    };

    IVLCVout.Callback voutCallback = new IVLCVout.Callback() {
        @Override
        public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
            // Reports the new video width and height only when a listener has been set.
            if(sizeListener != null){
                sizeListener.onSizeChanged(width,height);
            }
        }

        @Override
        public void onSurfacesCreated(IVLCVout vlcVout) {

        }

        @Override
        public void onSurfacesDestroyed(IVLCVout vlcVout) {

        }


    };
}
