/*
 * Shows a live preview like GLViewMediaActivity, but hands rendering and playback to a
 * TestPreviewRenderer used as a CameraPlayerControl. The activity owns only the full-screen window
 * and the GLSurfaceView. onCreate passes the view to the helper through setSurface before any
 * lifecycle callback can call start. After that, resume, pause and destroy map to start,
 * hidePlayer and release.
 */
package com.fenverio.endoscope.test;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.fenverio.gesture.TestPreviewRenderer;
import com.fenverio.utils.CameraPlayerControl;

public class GLViewMediaActivityWithHelper extends AppCompatActivity {


    private GLSurfaceView glView;


    private static String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    CameraPlayerControl playbackHelper;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestStoragePermissions(this);
        glView = new GLSurfaceView(this);
        setContentView(glView);
        // The Handler is created on the UI thread, so messages posted to it are handled there.
        playbackHelper = new TestPreviewRenderer(this, com.fenverio.endoscope.AppContext.getInstance().defaultHost, new Handler());
        playbackHelper.setSurface(glView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playbackHelper.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing only hides and stops the player; the helper is released only in onDestroy.
        playbackHelper.hidePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playbackHelper.release();
    }


    /**
     * When write access is not yet granted, requests both storage permissions under request code
     * 1.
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
