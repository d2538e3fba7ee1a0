/*
 * Wraps a libVLC MediaPlayer for one live stream, sending decoded video to a Surface or
 * SurfaceView and relaying player events as Handler messages. Both callers set the connecting
 * flag, bind an output Surface and call startPlay, which posts the media setup to the main thread.
 * stopPlay tears the media down on the calling thread. Layout changes go to the IVLCVout.Callback
 * given at construction, and each relayed event reaches msgHandler as a message whose what equals
 * the libVLC event type.
 */
package com.fenverio.endoscope.test;

import android.net.Uri;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.fenverio.endoscope.AppContext;
import com.fenverio.vlc.util.VlcInstance;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;
import org.videolan.libvlc.video.VideoOperation;

public class StreamPlayer implements VideoOperation {
    private static final String TAG = "a";
    private SurfaceView surfaceView;
    private Handler msgHandler = null;
    private String streamUrl, recordName;
    private int NO_STATE = -1;
    private int STATE_STARTING = 1;
    private int STATE_RUNNING = 2;
    private int state = NO_STATE;
    private boolean audioTrackEnabled = false;
    private boolean connecting;
    private MediaPlayer mediaPlayer;
    private IVLCVout.Callback voutCallback;
    private Handler mainHandler;

    /**
     * Relays only the listed event types, each as an empty message whose what is the event type;
     * other types are dropped. msgHandler must be set before playback starts because every relayed
     * event uses it.
     */
    private final MediaPlayer.EventListener eventListener = new MediaPlayer.EventListener() {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            handleEvent(event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.Playing: {
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.Paused: {
                    Log.i(TAG, "MediaPlayer.Event.Paused");
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.Stopped: {
                    Log.i(TAG, "MediaPlayer.Event.Stopped");
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.EndReached: {
                    Log.i(TAG, "MediaPlayer.Event.EndReached");
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.EncounteredError: {
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.TimeChanged: {
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.PositionChanged: {
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.SeekableChanged: {
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.PausableChanged: {
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.Vout: {
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.ESAdded: {
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
                case MediaPlayer.Event.ESDeleted: {
                    msgHandler.sendEmptyMessage(event.type);
                    break;
                }
            }
        }
    };

    private static LibVLC obtainLibVlc() {
        return VlcInstance.get();
    }
    /**
     * The main-looper handler lets startPlay run its libVLC setup on the main thread, whatever
     * thread calls it.
     */
    public StreamPlayer(IVLCVout.Callback voutCallback,String streamUrl, Handler msgHandler){
        this.msgHandler = msgHandler;
        this.streamUrl = streamUrl;
        this.voutCallback = voutCallback;
        this.mainHandler = new Handler(AppContext.getInstance().getMainLooper());
        mediaPlayer = createMediaPlayer();
    }
    /**
     * The vout callback is registered here, added again on each bindSurface or attachSurface, and
     * removed by detachSurface.
     */
    private MediaPlayer createMediaPlayer() {
        final MediaPlayer mediaPlayer = new MediaPlayer(obtainLibVlc());
        audioTrackEnabled = mediaPlayer.setAudioOutput("android_audiotrack") && "android_audiotrack".equals("android_audiotrack");
        mediaPlayer.getVLCVout().addCallback(voutCallback);
        return mediaPlayer;
    }

    public void setStreamUrl(String url) {
        this.streamUrl = url;
    }

    @Override
    public void setMsgHandler(Handler handler) {
        this.msgHandler = handler;
    }

    @Override
    public void setVoutCallback(IVLCVout.Callback voutCallback) {
        this.voutCallback = voutCallback;
    }

    @Override
    public void setPlayParam() {

    }

    public void resetState() {
        state = NO_STATE;
    }

    /**
     * Detaches any previous output first so that the new Surface replaces it; the callback is
     * added again because detachSurface removes it.
     */
    public void bindSurface(Surface surface) {
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.detachViews();
        vlcVout.setVideoSurface(surface,null);
        vlcVout.addCallback(voutCallback);
        vlcVout.attachViews();
    }

    @Override
    public void attachSurface(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        if(surfaceView != null){
            surfaceView.setVisibility(View.VISIBLE);
        }
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.detachViews();
        vlcVout.addCallback(voutCallback);
        vlcVout.setVideoView(surfaceView);
        vlcVout.attachViews();
    }

    @Override
    public void detachSurface() {
        if(surfaceView != null){
            surfaceView.setVisibility(View.GONE);
        }
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.removeCallback(voutCallback);
        vlcVout.detachViews();
    }

    @Override
    public void startPlay() {
        // Runs later on the main looper, in order with other posted work. The URL is rebuilt from
        // the default host on every start, independent of the streamUrl field.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String streamURL = AppContext.getInstance().buildStreamUrl(AppContext.getInstance().defaultHost);
                final Uri uri = Uri.parse(streamURL);
                final Media m = new Media(VlcInstance.get(), uri);
                mediaPlayer.setVideoTrackEnabled(true);
                m.addOption("display-rightnow=1");
                mediaPlayer.setMedia(m);
                // The player holds its own reference to the media after setMedia, so the local
                // reference is released right away.
                m.release();
                mediaPlayer.setEventListener(eventListener);

                mediaPlayer.play();
            }
        });

    }

    @Override
    public void stopPlay() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        mediaPlayer.setVideoTrackEnabled(false);

        // With no media set, only the pause and video-track steps above take effect. The listeners
        // are cleared before stop, so events from this teardown do not reach msgHandler.
        final Media m = mediaPlayer.getMedia();
        if (m != null) {
            m.setEventListener(null);
            mediaPlayer.setEventListener(null);
            mediaPlayer.stop();
            mediaPlayer.setMedia(null);
            m.release();
        }

    }

    @Override
    public boolean takeSnapShot(String parentPath, int width, int height) {
        return false;
    }

    @Override
    public boolean toggleRecord(boolean enabled) {
        return false;
    }

    @Override
    public String getCurRecordName() {
        Log.d("avery", "getCurRecordName mCurRecordName:" + recordName);
        return recordName;
    }

    @Override
    public boolean isConnectting() {
        return connecting;
    }

    @Override
    public void setConnectting(boolean state) {
        connecting = state;
    }

    @Override
    public IVLCVout getVLCVout() {
        return mediaPlayer.getVLCVout();
    }

    @Override
    public void setVideoTrackEnabled(boolean enabled) {
        mediaPlayer.setVideoTrackEnabled(enabled);
    }

    @Override
    @MainThread
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void release() {}
}
