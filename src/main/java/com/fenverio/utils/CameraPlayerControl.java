package com.fenverio.utils;

import org.videolan.libvlc.video.VideoOperation;

/**
 * Playback controls shared by camera players; setSurface accepts either a texture view or a
 * SurfaceView.
 */
public interface CameraPlayerControl
{
    /** Players that have no visibility of their own ignore it. */
    default void setVisible(boolean visible) {
    }

    /** Players that draw no split screen ignore it. */
    default void toggleSplitScreen(boolean split) {
    }

    void start();

    void stop();

    void toggleDisplayMode();

    void setMuted(boolean mute);

    void setSurface(Object view);

    TouchFilter getPlayerInfo();

    void onPause();

    void hidePlayer();

    void release();

    VideoOperation getVideoOperation();
}
