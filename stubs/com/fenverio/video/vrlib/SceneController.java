// Stand-in for the VR library's SceneController (com.fenverio.video.vrlib, not in the tree): what a
// VrRenderer asks of the video source: take the texture to fill (setMode), give the texture
// transform of the newest frame (setTransform), and report the video size to a SizeListener.
package com.fenverio.video.vrlib;

public interface SceneController {

    interface SizeListener {
        void onSizeChanged(int width, int height);
    }

    void setMode(int videoTextureId);

    void setTransform(float[] matrix);

    void setSizeListener(SizeListener sizeListener);
}
