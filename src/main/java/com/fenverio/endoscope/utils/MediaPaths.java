package com.fenverio.endoscope.utils;

import com.fenverio.endoscope.AppContext;

import java.io.File;

/**
 * Where the files that belong to a media file are kept: a recording's thumbnail is
 * thumbnail/NAME.jpg under the media folder (CameraOperation.toggleRecord saves it).
 */
public class MediaPaths {
    private static MediaPaths instance;

    public static synchronized MediaPaths getInstance() {
        if (instance == null) {
            instance = new MediaPaths();
        }
        return instance;
    }

    /** The thumbnail of the recording at that path. */
    public String getRelatedPath(String file) {
        String name = new File(file).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole; "a.b.mp4" gives thumbnail/a.b.jpg under
        // storagePath.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return AppContext.storagePath + "thumbnail" + File.separator + name + ".jpg";
    }
}
