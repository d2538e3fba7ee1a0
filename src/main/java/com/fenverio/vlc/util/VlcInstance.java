package com.fenverio.vlc.util;

import com.fenverio.endoscope.AppContext;

import org.videolan.libvlc.LibVLC;

/**
 * The app's one LibVLC, made on first use; every player and media is made from it.
 */
public class VlcInstance {
    private static LibVLC libVLC;

    /**
     * Synchronized so that two threads calling on first use cannot create two LibVLC instances.
     */
    public static synchronized LibVLC get() {
        if (libVLC == null) {
            libVLC = new LibVLC(AppContext.getInstance());
        }
        return libVLC;
    }
}
