package com.fenverio.vlc.util;

import android.content.Context;

import org.videolan.libvlc.Media;

/**
 * Options for the media the players open. Flags: 1 a live stream from the board (little caching,
 * no clock syncing, so the picture follows the camera), 2 software decoding.
 */
public class VlcOptions {

    /** The context is that of the player; the options do not depend on it. */
    public static void setMediaOptions(Media media, Context context, int flags) {
        if ((flags & 1) != 0) {
            // Caching of 150 ms keeps the delay short. With clock syncing off, frames show as they
            // arrive.
            media.addOption(":network-caching=150");
            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");
        }
        if ((flags & 2) != 0) {
            // Forces the avcodec software decoder.
            media.addOption(":codec=avcodec,all");
        }
    }
}
