// Stand-in for the VR library's PanoMode constants (com.fenverio.video.vrlib, not in the tree):
// the display mode (one picture or one per eye) and the interactive mode of a PanoParams.
package com.fenverio.video.vrlib.constant;

public final class PanoMode {
    public static final int SINGLE_SCREEN = 1;
    public static final int DUAL_SCREEN = 2;
    public static final int MOTION = 3;
}
