/*
 * Plays a StreamPlayer's video inside a GLSurfaceView: the player decodes into a Surface over a
 * SurfaceTexture bound to an external OES texture, and each frame draws that texture onto a quad.
 * splitScreen starts true and nothing here changes it, so every frame is drawn twice in
 * side-by-side half-width viewports. The Surface is rebuilt and bound to the player directly on
 * the GL thread in onSurfaceChanged, while start and stop rebind it or detach it. Rotation stays
 * at 0 and scale at 1, so view and video size changes are the only inputs to mvpMatrix; display
 * mode, split screen, pause and mute requests are ignored.
 */
package com.fenverio.gesture;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.test.GlProgramFactory;
import com.fenverio.endoscope.test.RawResourceReader;
import com.fenverio.endoscope.test.StreamPlayer;
import com.fenverio.utils.CameraPlayerControl;
import com.fenverio.utils.TouchFilter;
import com.fenverio.video.vrlib.common.VrProjection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.video.VideoOperation;

/**
 * Simple player class to manage the playback on the preview.
 */
public class TestPreviewRenderer implements CameraPlayerControl {

    /**
     * Sends its messages to handler, a plain Handler on the constructing thread's looper with no
     * handleMessage override, so they are not acted on here.
     */
    private StreamPlayer player;
    private final Activity activity;
    /**
     * Null until the first onSurfaceChanged; kept through stop so start can bind it again.
     */
    private Surface surface;

    private GLSurfaceView glView;
    /**
     * Identity until the first updateMatrix; rebuilt only on the GL thread.
     */
    private float[] mvpMatrix = new float[16];
    private int programId;
    private int videoWidth, videoHeight;
    int textureLocation, texCoordLocation, mvpLocation, positionLocation, textureTransformLocation;
    /**
     * Guarded by the renderer lock: set by frameListener, cleared by onDrawFrame after
     * updateTexImage.
     */
    private boolean frameAvailable = false;
    private SurfaceTexture surfaceTexture;

    private int viewWidth, viewHeight;

    // Adjust to show more of the video (but could be distorted).
    private static float halfSize = 1.0f;
    /**
     * Clip-space corners, two floats each: top-left, bottom-left, bottom-right, top-right.
     */
    private static float[] vertexCoords = {
            -halfSize, halfSize,
            -halfSize, -halfSize,
            halfSize, -halfSize,
            halfSize, halfSize};

    private static short[] drawOrder = {0, 1, 2, 0, 2, 3};

    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;

    /**
     * One (s, t, 0, 1) per corner in vertexCoords, top-left taking (0, 1).
     */
    private float[] texCoords = {
            0.0f, 1.0f, 0.0f, 1.0f,
            0.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f
    };

    private int[] textureIds = new int[1];
    private FloatBuffer texCoordBuffer;
    private final float[] modelMatrix = new float[16];
    private float rotation = 0;
    private float[] textureMatrix = new float[16];

    private boolean playing;
    private volatile boolean needsUpdate = true;
    /**
     * Never changed here, so both updateMatrix and onDrawFrame always work with half the view
     * width.
     */
    private boolean splitScreen = true;
    /**
     * Zero until onSurfaceCreated sets it to 1; updateMatrix only runs from onDrawFrame, after
     * that.
     */
    private float scale;

    private final Handler callerHandler;
    Handler handler = new Handler();

    IVLCVout.Callback vlcCallback = new IVLCVout.Callback() {
        @Override
        public void onSurfacesCreated(IVLCVout ivlcVout) {

        }

        @Override
        public void onSurfacesDestroyed(IVLCVout ivlcVout) {

        }

        @Override
        public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
            // Updates the video size that updateMatrix passes to VrProjection.
            videoWidth = width;
            videoHeight = height;
            needsUpdate = true;
        }
    };

    GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            scale=1.0f;//初始化缩放值
            // The program, the geometry buffers and the OES texture are all created while the new
            // GL context is current.
            loadShaders();
            createGeometryBuffers();
            createSurfaceTexture();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewWidth = width;
            viewHeight = height;
            needsUpdate = true;
            // The old surface is detached from the player before it is released, then a new one
            // over the same SurfaceTexture is bound and playback restarts, all on the GL thread.
            if (surface != null) {
                player.detachSurface();
                surface.release();
            }
            surface = new Surface(surfaceTexture);
            player.bindSurface(surface);
            player.startPlay();
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Locking on renderer pairs with frameListener so a frame signalled between the check
            // and the clear is not lost.
            synchronized (renderer) {
                if (frameAvailable) {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(textureMatrix);
                    frameAvailable = false;
                }
            }

            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // With splitScreen always true, a 1920-pixel-wide view draws two 960-pixel viewports
            // at x = 0 and x = 960.
            int viewWidthInUse = viewWidth;

            if (splitScreen) {
                viewWidthInUse /= 2;
            }

            if (needsUpdate) {
                needsUpdate = false;
                updateMatrix();
            }

            if (!splitScreen) {
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                drawFrame(); // Normal, single-view mode
            } else {
                GLES20.glViewport(0, 0, viewWidthInUse, viewHeight);
                drawFrame(); // View for left eye
                GLES20.glViewport(viewWidthInUse, 0, viewWidthInUse, viewHeight);
                drawFrame(); // View for right eye
            }
        }
    };

    SurfaceTexture.OnFrameAvailableListener frameListener =
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
                    // Only raises the flag; updateTexImage runs later on the GL thread.
                    synchronized (renderer) {
                        frameAvailable = true;
                    }
                }
            };

    private String tag = TestPreviewRenderer.class.getSimpleName();

    public TestPreviewRenderer(Activity activity, String rtspUrl, Handler responseHandler) {
        super();

        this.activity = activity;
        this.callerHandler = responseHandler;
        // The player takes the camera address at construction and is reset before first use.
        player= new StreamPlayer(vlcCallback, AppContext.getInstance().cameraAddress,handler);
        player.resetState();
    }

    @Override
    public void setSurface(Object view) {
        // Must be called before start or stop, which both use glView.
        glView = (GLSurfaceView) view;
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        glView.setClickable(true);
    }


    @Override
    public void start() {
        glView.onResume();
        // A surface hidden by hidePlayer is shown again.
        if (surface != null) {
            player.bindSurface(surface);
            player.startPlay();
        }

        // The view is resumed even when no camera address is set. A null or blank address leaves
        // the stream settings unchanged.
        if(AppContext.getInstance().cameraAddress==null||AppContext.getInstance().cameraAddress.trim().equals("")){
            return;
        }
        // Reached only with a non-blank address, which startStream then hands to the player.
        playing = true;
        startStream();
    }

    @Override
    public void stop() {
        // Detaches and stops right away on the calling thread; the surface is kept so start can
        // bind it again.
        playing = false;
        hidePlayer();

        glView.onPause();
    }

    public void startStream() {
        // Sets the stream URL, marks the player connecting, then applies the play parameters;
        // surface binding happens elsewhere.
        player.setStreamUrl(AppContext.getInstance().cameraAddress);
        player.setConnectting(true);
        player.setPlayParam();
    }

    @Override
    public void hidePlayer() {
        player.detachSurface();
        player.stopPlay();
    }

    /*
     * Release the player and its resources
     */
    @Override
    public void release() {
        // Releases the player first, then the Surface and the SurfaceTexture, each only if it was
        // created.
        player.release();
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }


    private void updateMatrix() {
        int w = viewWidth;
        if (splitScreen) {
            w /= 2;
        }
        // Projection mode is fixed at 3. Since splitScreen is always true, w is half the view: 960
        // for a 1920-pixel width.
        VrProjection.calculateMatrix(videoWidth, videoHeight, w, viewHeight, 3, mvpMatrix);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, rotation, 0, 0, 1);
        // Scale is applied to vertices before the z rotation, and both before the projection.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 1.0F);
        // Matrix.multiplyMM must not write into an input, so the product goes through temp.
        float[] temp = new float[16];
        Matrix.multiplyMM(temp, 0, mvpMatrix, 0, modelMatrix, 0);
        System.arraycopy(temp, 0, mvpMatrix, 0, temp.length);
    }

    /**
     * Must run on the GL thread; links the raw-resource shaders and caches the locations drawFrame
     * needs.
     */
    private void loadShaders() {
        String vertexShaderSource = RawResourceReader.readRawResource(activity, R.raw.vetext_sharder);
        String fragmentShaderSource = RawResourceReader.readRawResource(activity, R.raw.fragment_sharder);
        int vertexShaderId = GlProgramFactory.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        int fragmentShaderId = GlProgramFactory.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        // Prepare shaders and OpenGL program.
        programId = GlProgramFactory.createProgram(vertexShaderId, fragmentShaderId,
                new String[]{"texture", "uMVPMatrix", "vPosition", "vTexCoordinate", "textureTransform"});
        GLES20.glUseProgram(programId);

        textureLocation = GLES20.glGetUniformLocation(programId, "texture");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "vTexCoordinate");
        mvpLocation = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
        positionLocation = GLES20.glGetAttribLocation(programId, "vPosition");
        textureTransformLocation = GLES20.glGetUniformLocation(programId, "textureTransform");
    }

    private void createGeometryBuffers() {
        // Direct buffers in native order: 2 bytes per index and 4 per float, with position reset
        // so GL reads from the start.
        ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(drawOrder.length * 2);
        indexByteBuffer.order(ByteOrder.nativeOrder());
        this.indexBuffer = indexByteBuffer.asShortBuffer();
        this.indexBuffer.put(drawOrder);
        this.indexBuffer.position(0);

        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vertexByteBuffer.asFloatBuffer();
        this.vertexBuffer.put(vertexCoords);
        this.vertexBuffer.position(0);
    }

    private void createSurfaceTexture() {
        ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
        texCoordByteBuffer.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = texCoordByteBuffer.asFloatBuffer();
        this.texCoordBuffer.put(texCoords);
        this.texCoordBuffer.position(0);

        // Keeps the quad drawable before the first updateMatrix.
        Matrix.setIdentityM(mvpMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textureIds, 0);
        checkGlError("Texture generate");
        // A SurfaceTexture can only stream into an external OES texture, so that target is bound.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        checkGlError("Texture bind");

        surfaceTexture = new SurfaceTexture(textureIds[0]);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
    }

    /**
     * Draws into the viewport set by onDrawFrame, with two floats per position, four per texture
     * coordinate and the texture on unit 0.
     */
    private void drawFrame() {
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 4, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, textureMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, drawOrder.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    /**
     * Drains every queued GL error, one per glGetError call, logging each under a fixed tag.
     */
    public void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("SurfaceTest", op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * Display mode, split screen and pause requests are ignored, so the view stays split.
     */
    @Override
    public void toggleDisplayMode() {
    }

    @Override
    public void toggleSplitScreen(boolean split) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public TouchFilter getPlayerInfo() {
        return null;
    }

    @Override
    public org.videolan.libvlc.video.VideoOperation getVideoOperation() {
        // The StreamPlayer itself serves as the VideoOperation.
        return player;
    }

    @Override
    public void setMuted(boolean mute) {

    }
}
