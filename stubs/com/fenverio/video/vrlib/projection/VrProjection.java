// The GL stream views' projection under the name TestPreviewRenderer and GestureCallback use; it is
// common.VrProjection (com.fenverio.video.vrlib, not in the tree; the project's own logic).
package com.fenverio.video.vrlib.projection;

public class VrProjection {

    public static void computeProjection(int videoWidth, int videoHeight, int viewWidth, int viewHeight,
            int mode, float[] matrix) {
        com.fenverio.video.vrlib.common.VrProjection.calculateMatrix(videoWidth, videoHeight, viewWidth,
                viewHeight, mode, matrix);
    }
}
