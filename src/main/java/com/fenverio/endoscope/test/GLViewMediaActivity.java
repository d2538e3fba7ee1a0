/*
 * Plays a network video stream through libVLC into an OpenGL ES 2.0 texture and draws it as a
 * textured quad, either once full screen or twice side by side. GLSurfaceView sets the order of
 * work. onSurfaceCreated builds the shader program, the quad buffers and the external texture with
 * its SurfaceTexture. onSurfaceChanged then records the surface size and starts the StreamPlayer
 * on a Surface that wraps that SurfaceTexture. Each decoded frame sets frameAvailable, and
 * onDrawFrame latches it into the texture before drawing. Gestures and player layout changes only
 * update rotation, scale or video size and set matrixDirty, so the MVP matrix is rebuilt on the GL
 * thread at the next frame.
 */
package com.fenverio.endoscope.test;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenverio.endoscope.R;
import com.fenverio.video.vrlib.common.VrProjection;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.videolan.libvlc.IVLCVout;

public class GLViewMediaActivity extends AppCompatActivity implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {

    private Context context;
    private GLSurfaceView glView;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private StreamPlayer streamPlayer;
    /**
     * The SurfaceTexture frame callback sets this and onDrawFrame clears it, both while holding
     * the lock on this activity.
     */
    private boolean frameAvailable = false;
    int textureLocation;
    int texCoordLocation;
    int positionLocation;
    int textureTransformLocation;
    int mvpMatrixLocation;

    /**
     * Each vertex has four components (s, t, 0, 1) so it can be multiplied by the 4x4
     * SurfaceTexture transform; entries pair in order with the QUAD_VERTICES corners, so the
     * top-left corner (-1, 1) samples t = 1.
     */
    private float[] textureCoordData = new float[]{
            0.0f, 1.0f, 0.0f, 1.0f,
            0.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f
    };
    private static float QUAD_EXTENT = 1.0f;
    private static float[] QUAD_VERTICES = {-QUAD_EXTENT, QUAD_EXTENT, -QUAD_EXTENT, -QUAD_EXTENT, QUAD_EXTENT, -QUAD_EXTENT, QUAD_EXTENT, QUAD_EXTENT};

    private static short[] QUAD_INDICES = {0, 1, 2, 0, 2, 3};

    private ShortBuffer indexBuffer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureCoordBuffer;
    private int[] textureIds = new int[1];

    private final float[] modelMatrix = new float[16];
    private float[] mvpMatrix;
    /**
     * Filled from SurfaceTexture.getTransformMatrix each time a new frame is latched.
     */
    private float textureTransformMatrix[];

    private int videoWidth;
    private int videoHeight;

    private int surfaceWidth;
    private int surfaceHeight;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Zoom factor for the model matrix; onSurfaceCreated resets it to 1 and applyScale clamps it.
     */
    private float mscale;

    private int programHandle;

    private static String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * When true, each frame is drawn twice, into the left and right halves, and the projection
     * uses the half width.
     */
    private boolean splitScreen = true; // Toggle for split screen

    private float rotationAngle = 0;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestStoragePermissions(this);

        mvpMatrix = new float[16];
        textureTransformMatrix = new float[16];

        context = this;
        glView = new GLSurfaceView(this);
        setContentView(glView);
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(this);
        glView.setClickable(true);

        // Pinch to scale, single tap to rotate
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                applyScale(scale);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                rotate90();
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });

        glView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event, but the tap detector is fed only while no
                // pinch is in progress, so lifting the fingers after a pinch is not taken as a tap
                // that rotates the picture.
                boolean ret = scaleDetector.onTouchEvent(event);
                if (!scaleDetector.isInProgress()){
                    ret = gestureDetector.onTouchEvent(event);
                }
                return ret;
            }
        });
    }

    /**
     * Runs on the GL thread from onSurfaceChanged, after setupTexture has created surfaceTexture.
     * The player is built once and reused; on later calls the previous Surface is detached and
     * released, and a fresh Surface on the same SurfaceTexture is bound before playback restarts.
     */
    private void startVideoStream() {
        if (streamPlayer == null) {
            streamPlayer = new StreamPlayer(new IVLCVout.Callback() {
                @Override
                public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
                    // Update video dimensions
                    videoWidth = width;
                    videoHeight = height;
                    matrixDirty = true; // Mark matrix as dirty
                }

                @Override
                public void onSurfacesCreated(IVLCVout vlcVout) {
                }

                @Override
                public void onSurfacesDestroyed(IVLCVout vlcVout) {
                }
            }, com.fenverio.endoscope.AppContext.getInstance().defaultHost, handler
            );
            streamPlayer.resetState();
        }
        // StreamPlayer.startPlay builds its URL from the application's default host, so the empty
        // value set here does not choose the stream.
        streamPlayer.setStreamUrl("");
        streamPlayer.setConnectting(true);
        streamPlayer.setPlayParam();

        if (surface != null) {
            streamPlayer.detachSurface();
            surface.release();
        }
        surface = new Surface(surfaceTexture);
        streamPlayer.bindSurface(surface);
        streamPlayer.startPlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // streamPlayer is created only in onSurfaceChanged, so on the first resume it is still
        // null and playback starts from there instead.
        if (streamPlayer != null) {
            streamPlayer.startPlay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (streamPlayer != null) {
            streamPlayer.stopPlay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (streamPlayer != null) {
            streamPlayer.release();
        }
        if (surface != null) {
            surface.release();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Create the shaders, images
        mscale = 1;
        createShaderProgram();
        createGeometryBuffers();
        setupTexture();
    }

    private volatile boolean matrixDirty = true; // Flag to track if MVP matrix needs recalculation

    /**
     * Rebuilds mvpMatrix as projection × rotation × scale, so each vertex is scaled first, then
     * rotated about the view axis, then projected. In split mode the view width is halved: a
     * 2400×1080 surface gives a 1200×1080 eye. Example: with mscale 2 and rotationAngle 90, the
     * corner (1, 1) becomes (2, 2) and then (-2, 2) before projection.
     */
    private void updateMvpMatrix() {
        final float[] tempMatrix = new float[16];
        int viewWidth = surfaceWidth / (splitScreen ? 2 : 1);
        VrProjection.calculateMatrix(videoWidth, videoHeight, viewWidth, surfaceHeight, 3, mvpMatrix);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, rotationAngle, 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(modelMatrix, 0, this.mscale, this.mscale, 1);
        // multiplyMM's result must not overlap either input, so the product goes into a temporary
        // array and is then copied back.
        Matrix.multiplyMM(tempMatrix, 0, mvpMatrix, 0, modelMatrix, 0);
        System.arraycopy(tempMatrix, 0, mvpMatrix, 0, tempMatrix.length);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        matrixDirty = true;
        // Playback starts here rather than in onCreate because the SurfaceTexture it renders into
        // exists only after onSurfaceCreated.
        startVideoStream();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // updateTexImage must run on the thread that owns the GL context, so the frame callback
        // only sets a flag and the latch happens here. The shared lock means a frame that arrives
        // during the latch sets the flag only after it is cleared, so that frame is not lost.
        synchronized (this) {
            if (frameAvailable) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(textureTransformMatrix);
                frameAvailable = false;
            }
        }
        // Clear the screen
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); // Clear with black
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Uses the same halving as updateMvpMatrix so the viewport and the projection agree.
        int halfScreenWidth = surfaceWidth / (splitScreen ? 2 : 1);
        // Update MVP matrix if dirty
        if (matrixDirty) {
            matrixDirty = false;
            updateMvpMatrix();
        }
        if(!splitScreen){
            // Draw full screen
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
            drawQuad();
        }else{
            // Draw left eye
            GLES20.glViewport(0, 0, halfScreenWidth, surfaceHeight);
            drawQuad();
            // Draw right eye
            GLES20.glViewport(halfScreenWidth, 0, halfScreenWidth, surfaceHeight);
            drawQuad();
        }
    }

    public void rotate90() {
        rotationAngle += 90;
        // Keeps the angle at 0, 90, 180 or 270: a tap at 270 gives 360 % 360 = 0.
        rotationAngle = rotationAngle % 360;
        matrixDirty = true; // Mark matrix as dirty when rotating
    }

    public void applyScale(float scale) {
        // Adds the per-event change of the detector's factor instead of multiplying by it:
        // starting from 1.0, factors 1.05 and then 0.90 give 1.05 and then 0.95. The result is
        // clamped to 0.122..3.
        mscale -= (1 - scale);
        mscale = Math.max(0.122f, Math.min(3f, mscale)); // Limit scale to a safe range
        matrixDirty = true; // Mark matrix as dirty when scaling
        Log.i("Renderer","mscale=====>"+mscale);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (this) {
            frameAvailable = true;
        }
    }

    /**
     * Reads both GLSL sources from raw resources, then compiles and links them through
     * GlProgramFactory with the listed names. It then looks up each location that drawQuad uses.
     * Must run on the GL thread while the context is current.
     */
    private void createShaderProgram() {
        String vertexShaderSrc = RawResourceReader.readRawResource(context, R.raw.vetext_sharder);

        String fragmentShaderSrc = RawResourceReader.readRawResource(context, R.raw.fragment_sharder);

        int vertexShader = GlProgramFactory.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderSrc);
        int fragmentShader = GlProgramFactory.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSrc);
        programHandle = GlProgramFactory.createProgram(vertexShader, fragmentShader, new String[]{
                "texture",
                "uMVPMatrix",
                "vPosition",
                "vTexCoordinate",
                "textureTransform"
        });
        GLES20.glUseProgram(programHandle);

        // Get the uniform and attribute handles
        textureLocation = GLES20.glGetUniformLocation(programHandle, "texture");
        texCoordLocation = GLES20.glGetAttribLocation(programHandle, "vTexCoordinate");
        mvpMatrixLocation = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        positionLocation = GLES20.glGetAttribLocation(programHandle, "vPosition");
        textureTransformLocation = GLES20.glGetUniformLocation(programHandle, "textureTransform");
    }

    private void createGeometryBuffers() {
        // (# of coordinate values * 2 bytes per short)
        ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(QUAD_INDICES.length * 2);
        indexByteBuffer.order(ByteOrder.nativeOrder());
        indexBuffer = indexByteBuffer.asShortBuffer();
        indexBuffer.put(QUAD_INDICES);
        ((Buffer) indexBuffer).position(0);

        // (# of coordinate values * 4 bytes per float)
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexByteBuffer.asFloatBuffer();
        vertexBuffer.put(QUAD_VERTICES);
        ((Buffer) vertexBuffer).position(0);
    }

    /**
     * The texture must be generated and bound as GL_TEXTURE_EXTERNAL_OES before the SurfaceTexture
     * wraps its id, and startVideoStream later needs the SurfaceTexture created here.
     */
    private void setupTexture() {
        ByteBuffer texturesByteBuffer = ByteBuffer.allocateDirect(4 * textureCoordData.length);
        texturesByteBuffer.order(ByteOrder.nativeOrder());
        textureCoordBuffer = texturesByteBuffer.asFloatBuffer();
        textureCoordBuffer.put(textureCoordData);
        ((Buffer) textureCoordBuffer).position(0);

        // Stays identity until the first updateMvpMatrix, which runs on the first frame because
        // matrixDirty starts true.
        Matrix.setIdentityM(mvpMatrix, 0);

        //Texture generation
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textureIds, 0);
        checkGlError("Texture generate");
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        checkGlError("Texture bind");
        surfaceTexture = new SurfaceTexture(textureIds[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
    }


    /**
     * Sets the attributes, texture unit 0 and both matrices on every call, so it can be drawn
     * several times per frame under whatever viewport is current; both attributes are disabled
     * again afterwards.
     */
    private void drawQuad() {
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        // Bind texture
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(textureLocation, 0);

        // Use the texture coordinates
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 4, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);

        // Set up the transformation matrices
        GLES20.glUniformMatrix4fv(textureTransformLocation, 1, false, textureTransformMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);

        // Now draw the quad item
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, QUAD_INDICES.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        // Clean up
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
    }

    public void checkGlError(String glOperation) {
        int error;
        // glGetError returns one queued error per call, so the loop drains and logs every error
        // until GL_NO_ERROR.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("SurfaceTest", glOperation + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * Checks only the write permission but requests both storage permissions under request code 1;
     * nothing is asked if write access is already granted.
     */
    public static void requestStoragePermissions(Activity activity) {
        // Check if we have storage permissions
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission, so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    STORAGE_PERMISSIONS,
                    1
            );
        }
    }

}
