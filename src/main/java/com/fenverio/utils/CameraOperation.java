/*
 * Wraps one LibVLC MediaPlayer that plays a camera's network stream, passes Wi-Fi state and player
 * events to a message Handler, and records and snapshots the stream. The constructor builds the
 * player and a work Handler on the application's camera thread. setPlayParam always runs its work
 * there, and startPlay does too unless playSynchronously is set. Video output is bound through
 * setSurface, attachTextureView or attachSurface, each of which detaches the current views first;
 * detachSurface undoes the binding. Player events reach msgHandler through eventListener, while
 * wifiReceiver, added by register and removed by unregister, sends its own codes for Wi-Fi loss,
 * connection and weak signal.
 */
package com.fenverio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.utils.DateUtils;
import com.fenverio.vlc.util.VlcInstance;
import com.fenverio.vlc.util.VlcOptions;

import java.io.File;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.video.VideoOperation;

public class CameraOperation implements VideoOperation
{
    /**
     * Full path of the .avi file named by the latest toggleRecord call; it stays null until the
     * first call.
     */
    private String recordName;

    @Override
    public String getCurRecordName()
    {
        Log.d("mika", "getCurRecordName mCurRecordName:" + recordName);
        return recordName;
    }

    /**
     * When true, startPlay runs its setup on the calling thread instead of posting it to
     * workHandler.
     */
    public boolean playSynchronously;

    @Override
    public boolean isConnectting()
    {
        return connecting;
    }

    @Override
    public void setConnectting(boolean connectting)
    {
        this.connecting = connectting;
    }

    /**
     * Set and read only by callers, through isConnectting and setConnectting.
     */
    private boolean connecting;

    private String ip;
    private static final String TAG = "e";
    /**
     * Bound to the looper of the application's camera thread, so the play parameters and
     * startPlay's setup run there in the order they were posted.
     */
    private Handler workHandler;
    private Handler msgHandler = null;

    private IVLCVout.Callback voutCallback;

    //Status
    private int stateUnknown = -1;
    private int stateConnected = 1;
    private int stateDisconnected = 2;

    /**
     * Reset to unknown by register, then set from each Wi-Fi NETWORK_STATE_CHANGED broadcast that
     * reports DISCONNECTED or CONNECTED.
     */
    private int state = stateUnknown;

    /**
     * The vout callback must be stored before createMediaPlayer runs, because that method
     * registers it on the new player's video output.
     */
    public CameraOperation(IVLCVout.Callback callback, String ip, Handler msgHandler)
    {
        this.msgHandler = msgHandler;
        this.ip = ip;
        this.voutCallback = callback;
        workHandler = new Handler(AppContext.getInstance().getCameraThread().getLooper());
        mediaPlayer = createMediaPlayer();
    }


    private MediaPlayer createMediaPlayer()
    {
        LibVLC libVLC = getLibVlc();
        MediaPlayer mediaPlayer = new MediaPlayer(libVLC);
        String aout = "android_audiotrack";
        // audioTrackOk records whether the player accepted the Android AudioTrack audio output.
        audioTrackOk = mediaPlayer.setAudioOutput(aout) && aout.equals("android_audiotrack");
        mediaPlayer.getVLCVout().addCallback(voutCallback);
        return mediaPlayer;
    }

    /**
     * startPlay and playUrl build their Media from the same VlcInstance.get() result, so the
     * player and its media share one LibVLC instance.
     */
    private static LibVLC getLibVlc()
    {
        return VlcInstance.get();
    }


    public void setIp(String ip)
    {
        this.ip = ip;
    }

    @Override
    public void setPlayParam()
    {
        // Runs on the camera thread. It returns without sending anything when ip is null, empty or
        // only whitespace; otherwise the stream controller sends the play parameters for this ip.
        workHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (ip == null || ip.trim().equals(""))
                {
                    return;
                }
                //设置启动参数
                AppContext.getInstance().getStreamController().sendPlayParam(ip);
            }
        });
    }

    @Override
    public void setMsgHandler(Handler msgHandler)
    {
        this.msgHandler = msgHandler;
    }


    @Override
    public void setVoutCallback(IVLCVout.Callback voutCallback)

    {
        this.voutCallback = voutCallback;
    }


    public void register()
    {
        // Resetting first means a stale value from an earlier registration is not kept once the
        // next Wi-Fi broadcast arrives.
        state = stateUnknown;
        AppContext.getInstance().getNetworkReceiver().addListener(wifiReceiver);
    }

    public void unregister()
    {
        AppContext.getInstance().getNetworkReceiver().removeListener(wifiReceiver);
    }

    /**
     * Reads the broadcast Intent from the first argument and ignores the three ints; every path
     * returns null.
     */
    private ResultCallback<Boolean> wifiReceiver = new ResultCallback<Boolean>()
    {
        @Override
        public Boolean process(Object o, int i, int i1, int i2)
        {
            Intent intent = (Intent) o;
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager
                        .EXTRA_NETWORK_INFO);
                // Network changes that are not Wi-Fi end here, without touching state or sending a
                // message.
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
                {
                    return null;
                }

                // States other than DISCONNECTED and CONNECTED, such as CONNECTING, leave state
                // unchanged and send nothing.
                if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED))
                {
                    state = stateDisconnected;
                    if (msgHandler != null)
                    {
                        // wifi disconnected
                        msgHandler.sendEmptyMessage(131075);
                    }
                }
                else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
                {
                    state = stateConnected;

                    if (msgHandler != null)
                    {
                        // wifi connected
                        msgHandler.sendEmptyMessage(131074);
                    }
                }
            }
            else if (action.equals(WifiManager.RSSI_CHANGED_ACTION))
            {
                // Level 0 or 1 counts as weak, and that includes the 0 returned when no BSSID is
                // known.
                int signalStrength = getSignalLevel(AppContext.getInstance());
                Log.i(TAG, "当前信号 " + signalStrength);
                //当前WiFi信号弱的时候，给出提示
                if (signalStrength <= 1)
                {
                    if (msgHandler != null)
                    {
                        // weak wifi signal
                        msgHandler.sendEmptyMessage(131076);
                    }
                }
            }
            return null;
        }


        // Returns 0 when the connection has no BSSID, so an unassociated radio is reported like
        // the weakest signal; otherwise the RSSI is bucketed into five levels, for example -50 dBm
        // gives 4.
        public int getSignalLevel(Context context)
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getBSSID() != null)
            {
                // 通过WifiManager.calculateSignalLevel将信号进行转换，传入rssi。获取到一0到4之间的数值。
                return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
            }
            return 0;
        }
    };


    /**
     * Created once in the constructor and reused for every stream; stopPlay clears its media but
     * keeps the player.
     */
    private MediaPlayer mediaPlayer;

    private boolean audioTrackOk = false;


    /**
     * Views are detached before the new surface is set, because the vout accepts a new surface or
     * view only while detached; the callback is added again before the views are reattached.
     */
    public void setSurface(Surface surface)
    {
        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.detachViews();
        vlcVout.setVideoSurface(surface, null);
        vlcVout.addCallback(voutCallback);

        vlcVout.attachViews();
    }

    /**
     * CameraPlayer uses this to avoid reattaching a TextureView that is already bound.
     */
    public boolean isViewsAttached()
    {
        return mediaPlayer.getVLCVout().areViewsAttached();
    }

    /**
     * Follows the same detach, set and attach order as setSurface, with a TextureView as the
     * target.
     */
    public void attachTextureView(TextureView textureView)
    {
        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.detachViews();
        vlcVout.addCallback(voutCallback);
        vlcVout.setVideoView(textureView);

        vlcVout.attachViews();
    }

    @Override
    public void setVideoTrackEnabled(boolean enabled)
    {
        mediaPlayer.setVideoTrackEnabled(enabled);

    }

    private SurfaceView surfaceView;

    @Override
    public void attachSurface(SurfaceView surfaceView)
    {
        this.surfaceView = surfaceView;
        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.detachViews();
        vlcVout.addCallback(voutCallback);
        vlcVout.setVideoView(surfaceView);

        vlcVout.attachViews();


    }

    /**
     * The callback is removed before detaching, so surface callbacks from the detach do not reach
     * it; each attach method adds it back.
     */
    @Override
    public void detachSurface()
    {
        IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.removeCallback(voutCallback);
        vlcVout.detachViews();
    }

    /**
     * Builds a Media from the stream URL for ip, adds deinterlacing when the camera parameters
     * mark the feed as interlaced, and starts playback with eventListener attached.
     */
    @Override
    public void startPlay()
    {
        Runnable runnable;

        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                Uri uri = Uri.parse(AppContext.getInstance().buildStreamUrl(ip));
                Media media = new Media(VlcInstance.get(), uri);
                mediaPlayer.setVideoTrackEnabled(true);
                VlcOptions.setMediaOptions(media, AppContext.getInstance(), 3);
                media.addOption("display-rightnow=1");
                CameraParam cameraParam = AppContext.getInstance().getCameraParam();
                if (cameraParam.interlace == 1)
                {
                    media.addOption("deinterlace=1");
                }
                mediaPlayer.setMedia(media);
                // The player holds its own reference to the media after setMedia, so this local
                // reference is released at once.
                media.release();

                // interlace == 1 both adds the deinterlace option to the media and selects the
                // yadif filter on the player; any other value leaves both off.
                if (cameraParam.interlace == 1)
                {
                    mediaPlayer.setDeinterlaceFilter("yadif");
                }

                mediaPlayer.setEventListener(eventListener);
                mediaPlayer.play();
            }
        };

        // In asynchronous mode the setup is queued on the camera thread behind any setPlayParam
        // already posted, so the parameters go out before the stream opens.
        if (playSynchronously)
        {
            runnable.run();
        }
        else
        {
            workHandler.post(runnable);
        }
    }

    /**
     * Plays any MRL on the calling thread with the same media options as startPlay, but without
     * deinterlacing or the display-rightnow option.
     */
    public void playUrl(String mrl)
    {
        Media media = new Media(VlcInstance.get(), mrl);
        mediaPlayer.setVideoTrackEnabled(true);
        VlcOptions.setMediaOptions(media, AppContext.getInstance(), 3);
        mediaPlayer.setMedia(media);
        media.release();

        mediaPlayer.setEventListener(eventListener);
        mediaPlayer.play();
    }

    /**
     * Forwards twelve event types to msgHandler as empty messages whose what is the event type;
     * all other events are dropped.
     */
    private final MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener()
    {
        @Override
        public void onEvent(MediaPlayer.Event event)
        {
            handleEvent(event);
        }


        public void handleEvent(MediaPlayer.Event event)
        {
            switch (event.type)
            {
                case MediaPlayer.Event.EndReached:
                    Log.i(TAG, "MediaPlayer.Event.EndReached");
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.Playing:
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.Paused:
                    Log.i(TAG, "MediaPlayer.Event.Paused");
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.i(TAG, "MediaPlayer.Event.Stopped");
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.Vout:
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.ESAdded:
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.ESDeleted:
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                case MediaPlayer.Event.PausableChanged:
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Pauses first if playing, then turns the video track off. Only when media is set, it clears
     * both listeners before stop, so events raised by stopping do not reach msgHandler, and
     * releases the media after detaching it from the player.
     */
    @Override
    public void stopPlay()
    {
        if (mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
        }
        mediaPlayer.setVideoTrackEnabled(false);
        Media media = mediaPlayer.getMedia();
        // With no media set, nothing is stopped; the only effects are the pause and the disabled
        // video track.
        if (media != null)
        {
            media.setEventListener(null);
            mediaPlayer.setEventListener(null);

            mediaPlayer.stop();
            mediaPlayer.setMedia(null);

            media.release();
        }
    }

    public void pausePlayer()
    {
        mediaPlayer.pause();
    }


    public void resumePlayer()
    {
        mediaPlayer.play();
    }

    @Override
    public boolean takeSnapShot(String outPath, int width, int height)
    {
        return mediaPlayer.takeSnapShot(outPath, width, height);
    }

    /**
     * Both start and stop calls reset recordName to a new timestamped .avi path. A thumbnail is
     * taken only when recording is true, at 320x240 unless CameraParam gives a positive size.
     */
    @Override
    public boolean toggleRecord(boolean recording)
    {
        String recordDir = AppContext.storagePath + "record" + File.separator;
        // One base name serves both files: base B gives record/B.avi and thumbnail/B.jpg under
        // storagePath.
        String baseName = DateUtils.getCurrentTime(DateUtils.FILE_NAME_PATTERN);
        recordName = recordDir + baseName + ".avi";
        Log.d("mika", "toggleRecord mCurRecordName:" + recordName);
        // The player receives the directory and base name separately. recordName is built here
        // with an .avi suffix and is not read back from the player.
        boolean result = mediaPlayer.toggleRecord(recordDir, baseName);
        if (recording)
        {
            int thumbWidth = 320;
            int thumbHeight = 240;
            CameraParam param = AppContext.getInstance().getCameraParam();
            if (param.width > 0 && param.height > 0)
            {
                thumbWidth = param.width;
                thumbHeight = param.height;
            }

            takeSnapShot(AppContext.storagePath + "thumbnail" + File.separator + baseName + ".jpg",
                    thumbWidth, thumbHeight); // 保存录像缩略图
        }

        return result;
    }

    public long getLength()
    {
        return mediaPlayer.getLength();
    }

    public long getTime()
    {
        return mediaPlayer.getTime();
    }

    public long seekTo(long time)
    {
        return mediaPlayer.setTime(time);
    }

    @Override
    public IVLCVout getVLCVout()
    {
        return mediaPlayer.getVLCVout();
    }

    @Override
    @MainThread
    public boolean isPlaying()
    {
        return mediaPlayer.isPlaying();
    }
}
