// Stand-in for libVLC's Media (org.videolan.libvlc, not served by any registry): what the stand-in
// MediaPlayer plays: an http:// MJPEG stream or a recorded MJPEG .avi file.
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** A local file path. */
    public Media(LibVLC libVLC, String path) {
        this(libVLC, Uri.fromFile(new File(path)));
    }

    /** libVLC's caching, clock and decoder options: the stand-in player reads and shows each frame as it comes. */
    public void addOption(String option) {
    }

    /** The stand-in's Media sends no events of its own; callers only clear the listener. */
    public void setEventListener(VLCEvent.Listener<VLCEvent> listener) {
    }

    /** Holds no native resources. */
    public void release() {
    }
}
