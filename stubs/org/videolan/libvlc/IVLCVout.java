// Stand-in for libVLC's IVLCVout (org.videolan.libvlc, not served by any registry): the video output
// of the stand-in MediaPlayer: where it draws decoded frames and whom it tells their size.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

public interface IVLCVout {

    interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void setVideoView(TextureView videoTextureView);

    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
