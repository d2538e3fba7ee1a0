// Stand-in for the VR library's PanoStatus constants (com.fenverio.video.vrlib, not in the tree):
// the playback state kept in PanoParams.
package com.fenverio.video.vrlib.constant;

public final class PanoStatus {
    public static final int IDLE = 0;
}
