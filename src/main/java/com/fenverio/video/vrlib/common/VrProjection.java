// The projection of the GL stream views (the project's own logic). It scales the -1..1 video quad
// so the picture keeps its aspect ratio in the view, by the rules CameraPlayer lays its SurfaceView
// out with: mode 2 fits the view's height; mode 3 (fill) fits the view's longer side, cropping the
// rest.
package com.fenverio.video.vrlib.common;

import android.opengl.Matrix;

public class VrProjection {

    public static void calculateMatrix(int videoWidth, int videoHeight, int viewWidth, int viewHeight,
            int mode, float[] matrix) {
        Matrix.setIdentityM(matrix, 0);
        // Before the first frame (or the first layout) there is no size to keep
        if (videoWidth * videoHeight == 0 || viewWidth * viewHeight == 0) {
            return;
        }
        double ar = (double) videoWidth / videoHeight;
        double dw = viewWidth, dh = viewHeight;
        // For example, a 640x480 video in a 960x1080 view gives dw = 1080 * 4/3 = 1440, so x
        // scales by 1.5. In a 1920x1080 view outside mode 2, dh = 1440, so y scales by 1.333.
        if (mode == 2 || dw < dh) {
            dw = dh * ar;
        } else {
            dh = dw / ar;
        }
        Matrix.scaleM(matrix, 0, (float) (dw / viewWidth), (float) (dh / viewHeight), 1f);
    }
}
