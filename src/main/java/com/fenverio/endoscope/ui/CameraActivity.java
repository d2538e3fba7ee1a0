/*
 * Plays the board's stream on a SurfaceView through CameraPlayer and drives it from five buttons
 * and from board events. The player is created in onCreate, started on each resume only when an
 * address was passed, stopped in onPause and released in onDestroy. With an address, the
 * CameraManager control link is started and this screen's listener attached; onDestroy detaches it
 * while the manager runs. Snapshots from the button and from the board key use the same path
 * builder.
 */
package com.fenverio.endoscope.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.utils.CameraManager;
import com.fenverio.endoscope.utils.DateUtils;
import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.endoscope.widget.PlaceSearchDialog;
import com.fenverio.utils.CameraPlayer;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * The camera screen: plays the board at "connect_ip" (no address: opens without playing), takes
 * snapshots and recordings, toggles the display mode, runs the frequency search and opens the
 * settings. The board's GPIO key takes a snapshot; its ADC levels go to the frequency dialog.
 */
public class CameraActivity extends BaseActivity implements View.OnClickListener {

    private String connectIp;
    private CameraPlayer player;
    /**
     * Flipped on each record press and handed to toggleRecord, so this flag alone decides what is
     * asked for; it starts false and pausing does not reset it.
     */
    private boolean recording = false;
    /**
     * Built anew on each frequency search press; the listener checks it for null and for showing,
     * so levels arriving before the first search or after the dialog closes are ignored.
     */
    private PlaceSearchDialog placeSearchDialog;

    // 1: GPIO key pressed (level 1; the read at start reports 0) -> snapshot, 3: ADC level -> the
    // open frequency dialog
    private CameraManager.CameraListener cameraListener = new CameraManager.CameraListener() {
        @Override
        public int onEvent(int msgType, final int data, int size) {
            // runOnUiThread puts takeSnapShot on the main thread, whichever thread delivers the
            // event.
            if (msgType == 1 && data == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        takeSnapShot();
                    }
                });
            } else if (msgType == 3) {
                if (placeSearchDialog != null && placeSearchDialog.isShowing()) {
                    placeSearchDialog.setCurrentAd(data);
                }
            }
            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // A missing extra gives null, which isEmpty treats like "", so both mean no playback and
        // no control link.
        connectIp = getIntent().getStringExtra("connect_ip");

        // Created even without an address, because onPause, onDestroy and the buttons call it with
        // no null check.
        player = new CameraPlayer(this, connectIp, null);
        player.setSurface((SurfaceView) findViewById(R.id.player_surface));

        findViewById(R.id.btn_snapshot).setOnClickListener(this);
        findViewById(R.id.btn_record).setOnClickListener(this);
        findViewById(R.id.btn_display_mode).setOnClickListener(this);
        findViewById(R.id.btn_freq_search).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);

        if (!StringUtils.isEmpty(connectIp)) {
            CameraManager.start(connectIp);
            CameraManager.getInstance().setListener(cameraListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!StringUtils.isEmpty(connectIp)) {
            // Playback restarts on every resume to match the stop in onPause.
            player.start();
        }
    }

    @Override
    protected void onPause() {
        player.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // isRunning is false when onCreate had no address and so did not start the manager;
        // detaching keeps later events from calling into this destroyed screen.
        if (CameraManager.isRunning()) {
            CameraManager.getInstance().setListener(null);
        }
        player.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_snapshot:
                takeSnapShot();
                break;
            case R.id.btn_record:
                // Flipped before the call, so the first press passes true and the second false.
                recording = !recording;
                player.getVideoOperation().toggleRecord(recording);
                break;
            case R.id.btn_display_mode:
                player.toggleDisplayMode();
                break;
            case R.id.btn_freq_search:
                showPlaceSearchDialog();
                break;
            case R.id.btn_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
    }

    private void takeSnapShot() {
        // FILE_NAME_PATTERN has second resolution, so a key press and a button press within the
        // same second build the same path.
        String path = AppContext.storagePath + "snap/" + DateUtils.getCurrentTime(DateUtils.FILE_NAME_PATTERN) + ".jpg";
        CameraParam param = AppContext.getInstance().getCameraParam();
        // The size is the width and height stored in the app's CameraParam, not the size of the
        // surface view.
        player.getVideoOperation().takeSnapShot(path, param.width, param.height);
    }

    // Each progress change sets the board's frequency and asks for its level at that frequency.
    private void showPlaceSearchDialog() {
        placeSearchDialog = new PlaceSearchDialog.Builder(this)
                .setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                        // Runs on every progress change, user-made or not, since fromUser is not
                        // checked. Each change sets the frequency first and then asks for the
                        // level, which comes back as a type-3 event to the listener above.
                        CameraManager.getInstance().setFrequency(value);
                        CameraManager.getInstance().requestAdc();
                    }

                    @Override
                    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    }
                })
                .build();
        placeSearchDialog.show();
    }
}
