/*
 * Plays a camera video stream inside a GLSurfaceView. The player decodes into a Surface that wraps
 * a SurfaceTexture bound to an external OES texture, and the GL renderer draws that texture onto a
 * quad, once or twice side by side in split-screen mode. Player events arrive on messageHandler on
 * the worker thread, which reacts to some of them and then forwards every event code to the
 * caller's handler. glHandler runs on the same looper; it attaches a fresh Surface after the GL
 * surface changes, hides the player, and restarts the stream 3 seconds after start, rescheduling
 * until a Vout event or stop removes the pending restart. Rotation, zoom, display mode, split
 * screen and video size only set needsUpdate, and the next drawn frame rebuilds mvpMatrix from
 * them.
 */
package com.fenverio.gesture;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.test.GlProgramFactory;
import com.fenverio.endoscope.test.RawResourceReader;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.utils.CameraOperation;
import com.fenverio.utils.CameraPlayerControl;
import com.fenverio.utils.NetUtils;
import com.fenverio.utils.ResultCallback;
import com.fenverio.utils.TouchFilter;
import com.fenverio.video.vrlib.common.VrProjection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.video.VideoOperation;

/**
 * Simple player class to manage the playback on the preview.
 */
public class GestureCallback implements CameraPlayerControl {

    /**
     * Built in the constructor with vlcCallback and messageHandler, so its layout changes and
     * playback events come back into this class.
     */
    private final CameraOperation player;
    /**
     * Returned by getPlayerInfo as the TouchFilter for this view.
     */
    private GestureHandler controls;
    private final Activity activity;
    /**
     * Current Surface over surfaceTexture, null until the first MSG_ATTACH_SURFACE; each attach
     * replaces it and releases the old one only after the player has been stopped and detached.
     */
    private Surface surface;

    private GLSurfaceView glView;
    /**
     * Projection times model matrix, identity until the first updateMatrix; written and read only
     * on the GL thread.
     */
    private float[] mvpMatrix = new float[16];
    private int programId;
    /**
     * Set from onNewLayout and zero before the first layout, so the first projection is computed
     * with a zero video size.
     */
    private int videoWidth, videoHeight;
    int textureLocation, texCoordLocation, mvpLocation, positionLocation, textureTransformLocation;
    /**
     * Guarded by the renderer lock: the frame listener sets it, and onDrawFrame clears it after
     * consuming the frame.
     */
    private boolean frameAvailable = false;
    private SurfaceTexture surfaceTexture;

    private int viewWidth, viewHeight;

    // Adjust to show more of the video (but could be distorted).
    private static float halfSize = 1.0f;
    /**
     * Quad corners in clip space, two floats each, ordered top-left, bottom-left, bottom-right,
     * top-right.
     */
    private static float[] vertexCoords = {
            -halfSize, halfSize,
            -halfSize, -halfSize,
            halfSize, -halfSize,
            halfSize, halfSize};

    /**
     * Indices into vertexCoords; drawFrame passes all six to glDrawElements.
     */
    private static short[] drawOrder = {0, 1, 2, 0, 2, 3};

    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;

    /**
     * One (s, t, 0, 1) entry per vertexCoords corner, so top-left takes (0, 1) and bottom-right
     * takes (1, 0) before textureMatrix is applied in the shader.
     */
    private float[] texCoords = {
            0.0f, 1.0f, 0.0f, 1.0f,
            0.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f
    };

    /**
     * Slot for the single external OES texture name generated in createSurfaceTexture.
     */
    private int[] textureIds = new int[1];
    private FloatBuffer texCoordBuffer;
    /**
     * Rebuilt on each updateMatrix as a z-axis rotation followed by a uniform scale.
     */
    private final float[] modelMatrix = new float[16];
    /**
     * Degrees, stepped by 90 and wrapped by rotateImage and onPause, so it stays one of 0, 90, 180
     * or 270.
     */
    private float rotation = 0;
    /**
     * Filled by getTransformMatrix after each updateTexImage and sent to the shader as
     * textureTransform.
     */
    private float[] textureMatrix = new float[16];

    /**
     * Set by start and cleared by stop; surface attachment, periodic restarts and the reconnect on
     * code 131074 all check it first.
     */
    private boolean playing;
    /**
     * Volatile because UI and worker threads set it while the GL thread reads and clears it.
     */
    private volatile boolean needsUpdate = true;
    private boolean splitScreen;

    /**
     * Receives every event code after messageHandler has handled it.
     */
    private final Handler callerHandler;

    /**
     * Only onNewLayout acts; surface creation and destruction are ignored.
     */
    IVLCVout.Callback vlcCallback = new IVLCVout.Callback() {
        @Override
        public void onSurfacesCreated(IVLCVout ivlcVout) {

        }

        @Override
        public void onSurfacesDestroyed(IVLCVout ivlcVout) {

        }

        @Override
        public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
            videoWidth = width;
            videoHeight = height;
            // The new video size reaches mvpMatrix on the next drawn frame.
            needsUpdate = true;
        }
    };

    /**
     * Uniform zoom used by updateMatrix, reset to 1 on every new GL surface and kept within range
     * by adjustZoom.
     */
    private float scale=1.0f;//添加可缩放功能

    private GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            scale=1.0f;//初始化缩放值
            // Order matters: the program must exist before uniform locations are read, and the OES
            // texture must exist before the SurfaceTexture that wraps it, all with the new GL
            // context current.
            loadShaders();
            createGeometryBuffers();
            createSurfaceTexture();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            viewWidth = width;
            viewHeight = height;
            needsUpdate = true;

            // Attachment is deferred 100 ms to glHandler; if the size changes again inside that
            // window, the older message sees a newer one pending and returns, so only the last
            // change attaches.
            glHandler.sendEmptyMessageDelayed(MSG_ATTACH_SURFACE, 100);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Holding the renderer lock across the check and the clear keeps a frame signalled
            // between them from being lost.
            synchronized (renderer) {
                if (frameAvailable) {
                    surfaceTexture.updateTexImage();
                    surfaceTexture.getTransformMatrix(textureMatrix);
                    frameAvailable = false;
                }
            }

            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // In split mode each eye gets half the width; a 1080-pixel-wide view draws two
            // 540-pixel viewports at x = 0 and x = 540.
            int viewWidthInUse = viewWidth;

            if (splitScreen) {
                viewWidthInUse /= 2;
            }

            // Rebuilt here on the GL thread, so setters on other threads never touch mvpMatrix
            // directly.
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

    /**
     * Runs on whatever thread SurfaceTexture signals from, so it only raises the flag and leaves
     * updateTexImage to onDrawFrame.
     */
    SurfaceTexture.OnFrameAvailableListener frameListener =
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
                    synchronized (renderer) {
                        frameAvailable = true;
                    }
                }
            };

    private String tag = GestureCallback.class.getSimpleName();

    /**
     * Transfer the player messages to the caller's handler.
     */
    private final Handler messageHandler = new Handler(AppContext.getInstance().getWorkerThread().getLooper()) {//视频播放消息
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Paused:
                    break;
                case MediaPlayer.Event.Stopped:
                    // On Stopped and EndReached, installing messageProcessor lets the next camera
                    // status message schedule a restart.
                    player.setConnectting(false);
                    AppContext.getInstance().setMessageProcessor(messageProcessor);
                    break;
                // Code 3 calls onRenderReady, which has an empty body.
                case 3:
                    onRenderReady();
                    break;
                case MediaPlayer.Event.Vout:
                    // A video output event cancels the pending restart, which ends the 3-second
                    // restart loop begun by start.
                    glHandler.removeMessages(MSG_RESTART);
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.i(tag, "MediaPlayer.Event.EndReached");
                    player.setConnectting(false);
                    AppContext.getInstance().setMessageProcessor(messageProcessor);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    break;
                case MediaPlayer.Event.TimeChanged:
                    break;
                case MediaPlayer.Event.PositionChanged:
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    break;
                case MediaPlayer.Event.PausableChanged:
                case MediaPlayer.Event.ESAdded:
                case MediaPlayer.Event.ESDeleted:
                    break;
                case 131075:
                    // Toasts must be shown on the UI thread, so the wifi_lost message is posted
                    // there; playback is then stopped here.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(activity, R.string.wifi_lost, Toast.LENGTH_SHORT);
                            toast.show();
                    }
                    });

                    player.setConnectting(false);
                    player.stopPlay();
                    break;
                case 131074:
                    // Reconnects only while playing, when no connection attempt is under way and a
                    // camera address is set, and only if the local IP has the address prefix.
                    if (player.isConnectting() == false
                            && playing
                            && AppContext.getInstance().cameraAddress != ""
                            ) {
                        String curIP = NetUtils.getLocalIpAddress(activity);
                        Log.e(tag, "----------------curIP" + curIP);
                        // The current IP is compared with the first nine characters of
                        // cameraAddress, or with fewer when its last dot comes sooner, so a short
                        // address is compared by its network part.
                        String cameraAddress = AppContext.getInstance().cameraAddress;
                        // If cameraAddress has no dot, lastIndexOf returns -1, the prefix length
                        // is 0, and startsWith then matches any curIP.
                        if (curIP.startsWith(cameraAddress.substring(0, Math.min(9, cameraAddress.lastIndexOf('.') + 1)))) {//能从摄像机回调中，保证摄像机和移动端WIFI相连接
                            Log.e(tag, "m_cameraOperation.startPlay()" + curIP);
                            player.setConnectting(true);
                            player.startPlay();
                        }
                    }
                    break;
                case 131076:
                    // Code 131076 only shows the wifi_low_strength toast; playback continues.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(activity, R.string.wifi_low_strength, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });

                    break;
            }
            // Every code, handled above or not, is forwarded to the caller.
            callerHandler.sendEmptyMessage(msg.what);
        }
    };
    private final int MSG_IDLE = 0;
    /**
     * Message codes for glHandler; MSG_RESTART is also removed by messageHandler on a Vout event
     * and by stop.
     */
    private final int MSG_RESTART = 126320641;
    private final int MSG_ATTACH_SURFACE = 126320642;
    private final int MSG_HIDE_PLAYER = 126320643;

    /**
     * Shares the worker looper with messageHandler, so restarts, surface attachment and player
     * events run one at a time on that thread.
     */
    private Handler glHandler = new Handler(AppContext.getInstance().getWorkerThread().getLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RESTART:
                    restartStream();
                    break;
                case MSG_ATTACH_SURFACE:
                    if (hasMessages(MSG_ATTACH_SURFACE)) {//如果又来消息了,就忽略本次,等着以后再来吧
                        return;
                    }
                    // Same lock as restartStream and the hide step, so swapping the surface never
                    // overlaps a restart or hide.
                    synchronized (GestureCallback.this) {
                        if (!playing) {
                            return;
                        }
                        // The player is stopped and detached before the old surface is released,
                        // so it is not left holding a released surface.
                        if (surface != null) {
                            player.stopPlay();
                            player.detachSurface();

                            surface.release();
                        }

                        // Needs surfaceTexture from onSurfaceCreated; this message is only sent
                        // from onSurfaceChanged, which follows it.
                        surface=new Surface(surfaceTexture);
                        player.setSurface(surface);
                        player.startPlay();
                    }

                    break;

                case MSG_HIDE_PLAYER:
                    synchronized (GestureCallback.this) {
                        hidePlayer();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Installed after Stopped or EndReached; once a camera status other than CLOSED or INIT
     * arrives, it schedules a restart in 100 ms and uninstalls itself so it fires once.
     */
    ResultCallback<Boolean> messageProcessor = new ResultCallback<Boolean>() {
		@Override
		public Boolean process(Object result, int status, int requestCode, int resultCode) {
			MediaDeviceMessageProtos.MediaDeviceMessage mdMsg = (MediaDeviceMessageProtos.MediaDeviceMessage) result;
			if (mdMsg.getCameraStatus() != MediaDeviceMessageProtos.MediaDeviceMessage.CameraStatus.CAMERA_STATUS_CLOSED
				    && mdMsg.getCameraStatus() != MediaDeviceMessageProtos.MediaDeviceMessage.CameraStatus.CAMERA_STATUS_INIT) {
			    glHandler.sendEmptyMessageDelayed(MSG_RESTART, 100);
			    AppContext.getInstance().setMessageProcessor(null);
			}
			return null;
		}
	};

    /**
     * Read by updateMatrix to choose the projection mode.
     */
    private int displayMode = 0;

    /**
     * Creates the gesture handler and a player for the current camera address, registers the
     * player and sets it to play synchronously.
     */
    public GestureCallback(Activity activity, String rtspUrl, Handler responseHandler) {
        super();

        this.activity = activity;
        this.callerHandler = responseHandler;
        controls = new GestureHandler(activity, this);
        player = new CameraOperation(
                vlcCallback
                , AppContext.getInstance().cameraAddress
                , messageHandler
        );
        player.register();
        player.playSynchronously = true;
    }

    public CameraOperation getPlayer() {
        return player;
    }

    @Override
    public void setSurface(Object view) {
        glView = (GLSurfaceView) view;
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            glView.setPreserveEGLContextOnPause(true);
        }
    }


    @Override
    public void start() {
        glView.onResume();

        if(AppContext.getInstance().cameraAddress==""){
            return;
        }
        playing = true;
        startStream();
        glHandler.sendEmptyMessageDelayed(MSG_RESTART, 3000);
    }

    @Override
    public void stop() {
        playing = false;
        glHandler.removeMessages(MSG_ATTACH_SURFACE);
        glHandler.removeMessages(MSG_RESTART);
        glHandler.sendEmptyMessage(MSG_HIDE_PLAYER);

        glView.onPause();
    }

    @Override
    public void toggleDisplayMode() {
        // displayMode only ever alternates between 0 and 3.
        if (displayMode==3){
            displayMode=0;
        } else{
            displayMode=3;
        }
        // The new projection mode applies on the next drawn frame.
        needsUpdate = true;
    }

    public void startStream() {
        // Points the player at the current camera address and marks it connecting before setting
        // the play parameters; no surface is attached here.
        player.setIp(AppContext.getInstance().cameraAddress);
        player.setConnectting(true);
        player.setPlayParam();
    }

    @Override
    public void hidePlayer() {
        player.detachSurface();
        player.stopPlay();
    }

    /**
     * Does nothing until MSG_ATTACH_SURFACE has created a surface.
     */
    public void attachSurface() {
        if(surface!=null){
            player.setSurface(surface);
            player.startPlay();
        }
    }

    /*
     * Release the player and its resources
     */
    @Override
    public void release() {
        // Undoes the register call made in the constructor.
        player.unregister();
    }

    /**
     * Must run on the GL thread with a current context; compiles and links the raw-resource
     * shaders and caches the locations that drawFrame uses.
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
        // Two bytes per short, native byte order so GL reads the values as written, and position
        // reset to 0 so GL reads from the start.
        ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(drawOrder.length * 2);
        indexByteBuffer.order(ByteOrder.nativeOrder());
        this.indexBuffer = indexByteBuffer.asShortBuffer();
        this.indexBuffer.put(drawOrder);
        this.indexBuffer.position(0);

        // Four bytes per float: 8 floats give a 32-byte buffer.
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vertexByteBuffer.asFloatBuffer();
        this.vertexBuffer.put(vertexCoords);
        this.vertexBuffer.position(0);
    }

    private void createSurfaceTexture() {
        // 16 floats, so 64 bytes; the shader reads four components per vertex.
        ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
        texCoordByteBuffer.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = texCoordByteBuffer.asFloatBuffer();
        this.texCoordBuffer.put(texCoords);
        this.texCoordBuffer.position(0);

        // Identity keeps the first frames drawable until updateMatrix runs.
        Matrix.setIdentityM(mvpMatrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(1, textureIds, 0);
        checkGlError("Texture generate");
        // Bound as GL_TEXTURE_EXTERNAL_OES because a SurfaceTexture can only stream into an
        // external texture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        checkGlError("Texture bind");

        // Frames the player writes to the Surface over this texture become visible to GL only
        // after updateTexImage in onDrawFrame.
        surfaceTexture = new SurfaceTexture(textureIds[0]);
        surfaceTexture.setOnFrameAvailableListener(frameListener);
    }

    /**
     * Draws into whatever viewport onDrawFrame has set; positions are read as two floats and
     * texture coordinates as four floats per vertex, with the texture on unit 0.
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
     * glGetError returns one queued error per call, so the loop runs until all are cleared and
     * logs each one.
     */
    public void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(tag, op + ": glError " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * The projection is sized for one eye's width. The model is scaled first, then rotated about
     * z: with scale 2 and rotation 90, corner (1, 1) becomes (2, 2) and then (-2, 2) before
     * projection.
     */
    private void updateMatrix() {
        int w = viewWidth;
        if (splitScreen) {
            w /= 2;
        }
        // displayMode 3 selects projection mode 2. Every other value selects mode 3.
        int projectionMode = displayMode != 3 ? 3 : 2;
        VrProjection.calculateMatrix(videoWidth, videoHeight, w, viewHeight, projectionMode, mvpMatrix);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, rotation, 0, 0, 1);
        Matrix.scaleM(modelMatrix, 0, scale, scale, 1.0F);
        // Matrix.multiplyMM must not write into one of its inputs, so the product goes to temp and
        // is copied back.
        float[] temp = new float[16];
        Matrix.multiplyMM(temp, 0, mvpMatrix, 0, modelMatrix, 0);
        System.arraycopy(temp, 0, mvpMatrix, 0, temp.length);
    }

    public void onRenderReady() {
    }

    public void rotateImage() {
        // Wraps at a full turn: 270 + 90 = 360, and 360 % 360 = 0.
        rotation += 90.0f;
        rotation = rotation % 360;
        needsUpdate = true;
    }

    public void adjustZoom(float delta) {
        // Equals scale + delta - 1: from 1.0, a delta of 1.2 gives 1.2, and from 0.3, a delta of
        // 0.5 gives -0.2, which the clamp raises to 0.122.
        scale -= 1.0f - delta;
        // Keep the zoom within its allowed range
        scale = Math.max(0.122f, Math.min(3.0f, scale));
        needsUpdate = true;
        Log.i("Renderer", "mscale=====>" + scale);
    }

    @Override
    public void toggleSplitScreen(boolean split) {
        // updateMatrix and onDrawFrame read this to halve the width per eye.
        splitScreen = split;
        needsUpdate = true;
    }

    @Override
    public void onPause() {
        // Advances the rotation by one 90-degree step, as rotateImage does.
        rotation += 90.0f;
        rotation = rotation % 360;
        needsUpdate = true;
    }

    @Override
    public TouchFilter getPlayerInfo() {
        return controls;
    }

    @Override
    public org.videolan.libvlc.video.VideoOperation getVideoOperation() {
        return getPlayer();
    }

    @Override
    public void setMuted(boolean mute) {
    }

    // Restarts the stream and schedules the next restart while playing.
    private void restartStream() {
        // Under the same lock as surface attachment: returns without rescheduling once playing is
        // false, which ends the loop; otherwise it hides the player, restarts the stream and
        // reattaches any existing surface.
        synchronized (this) {
            if (!playing) {
                return;
            }
            hidePlayer();
            startStream();
            attachSurface();
        }
        // Scheduled outside the lock, so the loop runs every 3 seconds until stop or a Vout event
        // removes the pending message.
        glHandler.sendEmptyMessageDelayed(MSG_RESTART, 3000);
    }
}
