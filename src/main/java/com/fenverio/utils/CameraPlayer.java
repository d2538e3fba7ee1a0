/*
 * Drives a CameraOperation from an Activity: it binds a SurfaceView or VideoTextureView, starts
 * and stops the camera stream, sizes the view to the video's aspect ratio and reconnects when
 * playback stalls. start connects and shows the player, which polls every 100 ms until a surface
 * is ready and then calls startPlay; stop and hidePlayer undo this. Player events and Wi-Fi codes
 * from CameraOperation arrive on eventHandler, which updates the playing flag and arms
 * timeoutHandler on the camera thread. eventHandler also forwards each message's what to the
 * Activity's handler. A timeout message calls reconnect, which restarts the stream and checks
 * again until TimeChanged marks playback live.
 */
package com.fenverio.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.video.ftrbase.view.VideoTextureView;

import java.lang.ref.SoftReference;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.video.VideoOperation;

public class CameraPlayer implements CameraPlayerControl, IVLCVout.Callback
{
    private String tag = CameraPlayer.class.getSimpleName();
    /**
     * Created in the constructor with this player as vout callback and eventHandler as the message
     * target.
     */
    private final CameraOperation cameraOperation;

    @Override
    public VideoOperation getVideoOperation()
    {
        return getCameraOperation();
    }

    /**
     * Set by TimeChanged and cleared by Stopped and EndReached; while it is true, reconnect does
     * nothing.
     */
    private boolean playing;

    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Modes that updateLayout understands. toggleDisplayMode only switches between FILL and either
     * BEST_FIT or 16_9_LOOSELY.
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    private static final int SURFACE_16_9_LOOSELY = 7;
    private int displayMode = SURFACE_BEST_FIT;

    private SurfaceView surfaceView;
    private VideoTextureView textureView;
    /**
     * Non-null while the TextureView's surface exists; scheduleStartPlay waits for it.
     */
    private SurfaceTexture surfaceTexture;
    private boolean visible;

    /**
     * True from a start with a usable IP until stop; both reconnect and the replay on Wi-Fi
     * connection require it.
     */
    private Boolean foreground = false;

    @Override
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }


    /**
     * Attaches the player as soon as the texture exists and detaches it before the texture is
     * destroyed. Returning true lets the TextureView release the SurfaceTexture itself.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener()
    {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1)
        {
            CameraPlayer.this.surfaceTexture = surfaceTexture;
            cameraOperation.attachTextureView(textureView);
        }


        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1)
        {
            CameraPlayer.this.surfaceTexture = surfaceTexture;
        }


        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
        {
            cameraOperation.detachSurface();
            CameraPlayer.this.surfaceTexture = null;
            return true;
        }


        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
        {
        }
    };

    /**
     * Non-null while the SurfaceView's surface exists; scheduleStartPlay treats that as ready.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder)
        {
            CameraPlayer.this.surfaceHolder = surfaceHolder;
        }


        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2)
        {
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            CameraPlayer.this.surfaceHolder = null;
        }
    };
    private SoftReference<Activity> activityRef;

    private final int stateDisconnected = 0;
    private final int stateConnected = 1;

    private SoftReference<Handler> handlerRef;
    private int defaultDisplayMode = SURFACE_BEST_FIT;

    /**
     * Registering at once means Wi-Fi messages reach eventHandler from construction until release
     * calls unregister.
     */
    public CameraPlayer(final Activity activity, String connectedIP, Handler handler)
    {
        handlerRef = new SoftReference<Handler>(handler);
        activityRef = new SoftReference<Activity>(activity);
        cameraOperation = new CameraOperation(this, AppContext.getInstance().connectedIp, eventHandler);
        cameraOperation.register();
    }

    /**
     * Refreshes the IP from AppContext, marks a connect in progress and queues the play parameters
     * on the camera thread. A startPlay queued later on that thread runs after them.
     */
    public void connectCamera()
    {
        cameraOperation.setIp(AppContext.getInstance().connectedIp);
        cameraOperation.setConnectting(true);
        cameraOperation.setPlayParam();
    }

    public void showPlayer()
    {
        Activity activity = activityRef.get();
        // Set before scheduling so that the poll in scheduleStartPlay is allowed to start
        // playback.
        playRequested = true;
        // View visibility must change on the UI thread; the SurfaceView wins when both views are
        // set.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (surfaceView != null)
                {
                    surfaceView.setVisibility(View.VISIBLE);
                }
                else if (textureView != null)
                {
                    textureView.setVisibility(View.VISIBLE);
                }
            }
        });

        scheduleStartPlay();
    }

    @Override
    public void hidePlayer()
    {
        // Clearing the flag stops any pending poll from starting playback.
        playRequested = false;
        activityRef.get().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (surfaceView != null)
                {
                    surfaceView.setVisibility(View.GONE);
                }
                else if (textureView != null)
                {
                    textureView.setVisibility(View.GONE);
                }
            }
        });

        // A SurfaceView is detached here. A TextureView stays attached, because its listener
        // detaches it when the texture is destroyed.
        if (textureView == null)
        {
            cameraOperation.detachSurface();
        }

        cameraOperation.stopPlay();
    }

    /**
     * Only stops Wi-Fi monitoring.
     */
    @Override
    public void release()
    {
        cameraOperation.unregister();
    }

    /**
     * True from showPlayer until hidePlayer.
     */
    private boolean playRequested;

    // Retries every 100 ms until a surface is ready, then starts playback
    private void scheduleStartPlay()
    {
        // new Handler() binds to the calling thread's looper, so showPlayer needs a thread with a
        // looper; reconnect calls it from the camera thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!playRequested)
                {
                    return;
                }

                // The TextureView path is tried first. The player is attached only if it is not
                // attached yet, since onSurfaceTextureAvailable may already have done so.
                if (surfaceTexture != null && textureView != null && textureView.getSurfaceTexture() != null)
                {
                    if (!cameraOperation.isViewsAttached())
                    {
                        cameraOperation.attachTextureView(textureView);
                    }


                    cameraOperation.startPlay();
                }
                else if (surfaceView != null && surfaceHolder != null)
                {
                    // A SurfaceView is attached on every start because hidePlayer detached it.
                    cameraOperation.attachSurface(surfaceView);
                    cameraOperation.startPlay();
                }
                else
                {
                    // Reposts itself, so the poll goes on every 100 ms until a surface appears or
                    // playRequested is cleared.
                    new Handler().postDelayed(this, 100);
                }
            }
        }, 100);
    }

    @Override
    public void setSurface(Object object)
    {
        // Any object that is not a VideoTextureView is cast to SurfaceView, so passing another
        // type throws ClassCastException.
        if (object instanceof VideoTextureView)
        {
            textureView = (VideoTextureView) object;
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
        else
        {
            surfaceView = (SurfaceView) object;
            surfaceView.getHolder().setFormat(PixelFormat.RGBX_8888);
            surfaceView.getHolder().addCallback(surfaceCallback);
        }
    }

    public CameraOperation getCameraOperation()
    {
        return cameraOperation;
    }

    @Override
    public void start()
    {

        // Does nothing when connectedIp is null or blank. Downscaled eye or MPC cameras start in
        // the loose 16:9 mode; all others start in the default best-fit mode.
        if (AppContext.getInstance().connectedIp != null && !AppContext.getInstance().connectedIp.trim()
                .equals(""))
        {
            foreground = true;
            if (AppContext.getInstance().eyeCameraDownscaled || AppContext.getInstance().mpcCameraDownscaled)
            {
                displayMode = SURFACE_16_9_LOOSELY;
            }
            else
            {

                displayMode = defaultDisplayMode;
            }

            connectCamera();
            showPlayer();
        }
    }

    @Override
    public void stop()
    {
        // Clearing foreground and the pending timeout before hidePlayer keeps reconnect from
        // restarting the stream afterwards.
        foreground = false;

        timeoutHandler.removeMessages(1);
        hidePlayer();
    }


    @Override
    public void setMuted(boolean muted)
    {
    }

    @Override
    public void toggleDisplayMode()
    {
        // FILL goes back to the mode start would pick; every other mode goes to FILL. updateLayout
        // changes views, so this has to run on the UI thread.
        if (displayMode == SURFACE_FILL)
        {
            if (AppContext.getInstance().eyeCameraDownscaled || AppContext.getInstance().mpcCameraDownscaled)
            {
                displayMode = SURFACE_16_9_LOOSELY;
            }
            else
            {

                displayMode = SURFACE_BEST_FIT;
            }
        }
        else
        {
            displayMode = SURFACE_FILL;
        }

        updateLayout();
    }

    /**
     * Last sizes reported by onNewLayout; updateLayout computes from them.
     */
    private int videoHeight, videoWidth;
    private int sarNum, sarDen;
    private int visibleWidth, visibleHeight;

    @Override
    public TouchFilter getPlayerInfo()
    {
        return null;
    }

    @Override
    public void onPause()
    {
    }

    /**
     * A zero width or height is ignored. The layout work is handed to eventHandler because it
     * touches views.
     */
    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int
            visibleHeight, int sarNum, int sarDen)
    {
        if (width * height == 0)
        {
            return;
        }

        this.videoHeight = height;
        this.videoWidth = width;

        this.visibleHeight = visibleHeight;
        this.visibleWidth = visibleWidth;

        this.sarNum = sarNum;
        this.sarDen = sarDen;
        // 3 asks the event handler to recompute the layout
        eventHandler.sendEmptyMessage(3);
    }

    /**
     * Sizes the frame to the display box for the chosen mode, and makes the video view larger than
     * the frame by the ratio of buffer size to visible size, so the frame crops the invisible
     * border.
     */
    public void updateLayout()
    {
        Activity activity = activityRef.get();
        FrameLayout surfaceFrame = (FrameLayout) activity.findViewById(R.id.player_surface_frame);

        ViewGroup.LayoutParams layoutParams = surfaceFrame.getLayoutParams();
        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.rl_player);

        int width = layout.getWidth();
        int height = layout.getHeight();

        double dw = width, dh = height;

        boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration
                .ORIENTATION_PORTRAIT;

        // Swaps the sides when they disagree with the orientation: a 1080x1920 layout reported in
        // landscape becomes 1920x1080.
        if (width > height && isPortrait || width < height && !isPortrait)
        {
            dw = height;
            dh = width;
        }

        // Both size checks return before any division by a zero size.
        if (dw * dh == 0)
        {
            Log.e(tag, "Invalid surface size");
            return;
        }

        if (videoWidth * videoHeight == 0)
        {
            Log.e(tag, "Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar, vw;
        // Equal sar parts mean square pixels. Otherwise the visible width is stretched by
        // sarNum/sarDen: 720x576 at 16:15 gives vw 768 and ar 1.333.
        if (sarDen == sarNum)
        {
            /* No indication about the density, assuming 1:1 */
            vw = visibleWidth;
            ar = (double) visibleWidth / visibleHeight;
        }
        else
        {
            /* Use the specified aspect ratio */
            vw = (double) visibleWidth * sarNum / sarDen;
            ar = vw / visibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        // Most cases shrink one side of the box to match ar. For example, best fit in a 1920x1080
        // box with ar 4:3 has dar 1.78 > 1.33, so dw becomes 1080 * 1.333 = 1440.
        switch (displayMode)
        {
            case SURFACE_BEST_FIT:
                if (dar < ar)
                {
                    dh = dw / ar;
                }
                else
                {
                    dw = dh * ar;
                }
                //添加120像素
                if (visibleWidth == 720 && visibleHeight == 576)
                {
                    // Only for a 720x576 visible picture, best fit widens the box by 120 pixels
                    // after fitting.
                    dw += 120;
                }
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;
                break;
            // Fill stretches the shorter side by ar. A portrait 1080x1920 box with ar 16:9 gets dw
            // 3413, and the frame crops the overflow.
            case SURFACE_FILL:

                if (dw < dh)
                {
                    dw = dh * ar;
                }
                else
                {
                    dh = dw / ar;
                }
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Same as 16:9 for a box narrower than 16:9. A wider box gets dh times the fixed
            // factor instead, so 2400x1080 becomes 1704 wide.
            case SURFACE_16_9_LOOSELY:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * 1.5777777777777777;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Uses the visible picture size, with its width corrected for sar, and ignores the
            // layout size.
            case SURFACE_ORIGINAL:
                dh = visibleHeight;
                dw = vw;
                break;
        }

        if (surfaceView != null)
        {
            // The buffer is fixed to the full video size and the view is scaled so that only the
            // visible part fills the frame. Video 1920x1088 with 1920x1080 visible in a 1280x720
            // box gives a view of 1280x726.
            surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);

            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = (int) Math.ceil(dw * videoWidth / visibleWidth);
            lp.height = (int) Math.ceil(dh * videoHeight / visibleHeight);
            surfaceView.setLayoutParams(lp);

            // set frame size (crop if necessary)
            ViewGroup.LayoutParams frameParams = surfaceFrame.getLayoutParams();
            // Flooring the frame while ceiling the view keeps the view at least as large as the
            // frame.
            frameParams.width = (int) Math.floor(dw);
            frameParams.height = (int) Math.floor(dh);
            surfaceFrame.setLayoutParams(frameParams);
            surfaceView.invalidate();
        }
        else
        {
            // Uses the same sizing as the SurfaceView path, without fixing a buffer size.
            textureView.resetMatrix();
            ViewGroup.LayoutParams lp = textureView.getLayoutParams();
            lp.width = (int) Math.ceil(dw * videoWidth / visibleWidth);
            lp.height = (int) Math.ceil(dh * videoHeight / visibleHeight);
            textureView.setLayoutParams(lp);

            // set frame size (crop if necessary)
            ViewGroup.LayoutParams frameParams = surfaceFrame.getLayoutParams();
            frameParams.width = (int) Math.floor(dw);
            frameParams.height = (int) Math.floor(dh);
            surfaceFrame.setLayoutParams(frameParams);
            textureView.invalidate();
        }
    }

    /**
     * Runs on the camera thread. Message 1 is the stall timeout, and handling it removes any other
     * pending 1 before reconnecting.
     */
    private Handler timeoutHandler = new Handler(AppContext.getInstance().getCameraThread()
            .getLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case 1:
                    removeMessages(1);
                    reconnect();
                    break;
            }
        }
    };

    /**
     * Skipped while TimeChanged has marked playback live, or after stop. Otherwise it restarts and
     * sets another 6 s check, so retries repeat until frames flow.
     */
    private void reconnect()
    {
        if (playing || !foreground)
        {
            return;
        }

        // Restarts in this order: stop and detach, resend the play parameters, then poll for a
        // surface and play.
        hidePlayer();
        connectCamera();
        showPlayer();

        timeoutHandler.sendEmptyMessageDelayed(1, 6000);
    }


    /**
     * Created during field initialisation on the constructing thread's looper, so updateLayout
     * runs there; the player must be built on the UI thread for the view work.
     */
    private MessageHandler eventHandler = new MessageHandler();

    /**
     * Installed by a Stopped event while the stream controller is connected. Closed and init
     * statuses are ignored; the first other status schedules a reconnect 100 ms later and
     * uninstalls the filter, so it fires only once.
     */
    ResultCallback<Boolean> cameraStatusFilter = new ResultCallback<Boolean>()
    {
        @Override
        public Boolean process(Object o, int i, int i1, int i2)
        {
            MediaDeviceMessageProtos.MediaDeviceMessage statusMsg = (MediaDeviceMessageProtos.MediaDeviceMessage) o;
            if (statusMsg.getCameraStatus() == MediaDeviceMessageProtos.MediaDeviceMessage.CameraStatus
                    .CAMERA_STATUS_CLOSED ||
                    statusMsg.getCameraStatus() == MediaDeviceMessageProtos.MediaDeviceMessage.CameraStatus
                            .CAMERA_STATUS_INIT)
            {
            }
            else
            {
                timeoutHandler.sendEmptyMessageDelayed(1, 100);
                AppContext.getInstance().setCameraStatusFilter(null);
            }
            return null;
        }
    };


    private class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Paused:
                    break;
                // sent by onNewLayout
                case 3:
                    updateLayout();
                    break;
                case MediaPlayer.Event.Vout:
                    break;
                case MediaPlayer.Event.Stopped:
                    //视频播放断开时，若WiFi是能连上的，立即做一次摄像头重启
                    playing = false;
                    // If the stream controller is disconnected, a reconnect runs after 1 s. If it
                    // is connected, the connect flag is cleared and the status filter waits for
                    // the camera to come up before reconnecting.
                    if (!AppContext.getInstance().getStreamController().isConnected())
                    {
                        timeoutHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    else
                    {
                        getCameraOperation().setConnectting(false);
                        AppContext.getInstance().setCameraStatusFilter(cameraStatusFilter);
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    playing = false;
                    Log.i(tag, "MediaPlayer.Event.EndReached");
                    break;
                case MediaPlayer.Event.EncounteredError:
                    break;
                case MediaPlayer.Event.TimeChanged:
                    playing = true;
                    Log.i(tag, "MediaPlayer.Event.TimeChanged");
                    break;
                case MediaPlayer.Event.PositionChanged:
                    // Each position update pushes the stall timeout 2.5 s ahead, so reconnect
                    // fires only after updates have stopped for that long.
                    timeoutHandler.removeMessages(1);
                    timeoutHandler.sendEmptyMessageDelayed(1, 2500);
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    break;
                case MediaPlayer.Event.PausableChanged:
                    break;
                // wifi disconnected
                case 131075:
                    Toast.makeText(activityRef.get(), R.string.wifi_lost, Toast.LENGTH_SHORT).show();
                    // Clearing the connect flag allows the next Wi-Fi-connected message to replay.
                    cameraOperation.setConnectting(false);
                    cameraOperation.stopPlay();
                    break;
                // wifi connected
                case 131074:
                {
                    Activity activity = activityRef.get();
                    Log.e(tag, "----------------AppContext.getInstance().connectedIP" + AppContext
                            .getInstance().connectedIp);
                    Log.e(tag, "----------------m_cameraOperation.isConnectting()" +
                            cameraOperation.isConnectting());
                    Log.e(tag, "----------------isForeground" + foreground);
                    // Replays only when no connect is in progress and the player is in the
                    // foreground. The first 9 characters of the saved IP (up to its last dot for a
                    // shorter one) must prefix the local address.
                    if (!cameraOperation.isConnectting() && foreground && AppContext.getInstance().connectedIp != null && !
                            AppContext.getInstance().connectedIp.trim().equals(""))
                    {
                        String curIP = NetUtils.getLocalIpAddress(activity);
                        Log.e(tag, "----------------curIP" + curIP);
                        // An IP whose last dot is at index 9 gives its first 9 characters; one
                        // whose last dot is at index 6 gives its first 7, dot included.
                        if (curIP.startsWith(AppContext.getInstance().connectedIp.substring(0,
                                Math.min(9, AppContext.getInstance().connectedIp.lastIndexOf('.') + 1))))
                        {
                            Log.e(tag, "m_cameraOperation.startPlay()" + curIP);
                            // The flag is set before starting so that later connected broadcasts
                            // do not start a second play.
                            cameraOperation.setConnectting(true);
                            cameraOperation.startPlay();
                        }
                    }
                    break;
                }
                // weak wifi signal
                case 131076:
                    Toast.makeText(activityRef.get(), R.string.wifi_low_strength, Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }

            // Each message, handled or not, is then passed on by its what to the Activity's
            // handler while that handler is still referenced.
            Handler handler = handlerRef.get();
            if (handler != null)
            {
                handler.sendEmptyMessage(msg.what);
            }
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout)
    {
    }


    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout)
    {
    }
}
