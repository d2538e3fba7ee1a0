// Stand-in for the VR library's VrRenderer (com.fenverio.video.vrlib, not in the tree), a plain
// renderer: it makes the external OES texture and hands it to its SceneController (setMode), asks
// it for the texture transform every frame (setTransform), and clears one viewport per eye.
package com.fenverio.video.vrlib;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.fenverio.video.vrlib.common.PanoParams;
import com.fenverio.video.vrlib.constant.PanoMode;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VrRenderer implements GLSurfaceView.Renderer {
    private final PanoParams params;
    private final SceneController sceneController;
    private final boolean enabled;
    private final float[] textureMatrix = new float[16];
    private int viewWidth, viewHeight;

    public VrRenderer(PanoParams params, SceneController sceneController, boolean enabled) {
        this.params = params;
        this.sceneController = sceneController;
        this.enabled = enabled;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        sceneController.setMode(textureIds[0]);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!enabled) {
            return;
        }
        sceneController.setTransform(textureMatrix);
        int eyes = params.getDisplayMode() == PanoMode.DUAL_SCREEN ? 2 : 1;
        for (int eye = 0; eye < eyes; eye++) {
            GLES20.glViewport(eye * viewWidth / eyes, 0, viewWidth / eyes, viewHeight);
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }
}
