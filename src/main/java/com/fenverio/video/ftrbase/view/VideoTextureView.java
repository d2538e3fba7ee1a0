package com.fenverio.video.ftrbase.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The TextureView CameraPlayer plays into; its size is set by the layout code, so the picture
 * itself is shown untransformed.
 */
public class VideoTextureView extends TextureView {

    public VideoTextureView(Context context) {
        super(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops any transform, so the video fills the view as laid out.
     */
    public void resetMatrix() {
        // A fresh Matrix is the identity, so any scale or offset set earlier is cleared, not
        // combined with the new one.
        setTransform(new Matrix());
    }
}
