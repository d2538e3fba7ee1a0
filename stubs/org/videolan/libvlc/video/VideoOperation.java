// Stand-in for org.videolan.libvlc.video.VideoOperation (not served by any registry): the playback
// operations the app's players (CameraOperation, StreamPlayer) offer their screens.
package org.videolan.libvlc.video;

import android.os.Handler;
import android.view.SurfaceView;

import org.videolan.libvlc.IVLCVout;

public interface VideoOperation {
    void setMsgHandler(Handler handler);

    void setVoutCallback(IVLCVout.Callback voutCallback);

    void setPlayParam();

    void attachSurface(SurfaceView surfaceView);

    void detachSurface();

    void startPlay();

    void stopPlay();

    boolean takeSnapShot(String path, int width, int height);

    boolean toggleRecord(boolean recording);

    String getCurRecordName();

    boolean isConnectting();

    void setConnectting(boolean connecting);

    IVLCVout getVLCVout();

    void setVideoTrackEnabled(boolean enabled);

    boolean isPlaying();
}
