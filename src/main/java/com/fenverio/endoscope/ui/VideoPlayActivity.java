/*
 * Full-screen player screen that plays the path given in the "video_path" extra through a
 * CameraOperation, with a bottom popup holding a seek bar, time labels and a play/pause button.
 * Player events arrive as messages on eventHandler, which updates the times and seek bar, closes
 * the screen at end of media and resizes the surface after onNewLayout stores new video
 * dimensions. Playback starts in onResume once the surface is attached, and onPause stops it and
 * finishes the activity, so a session is never resumed. Touches go to a GestureDetector whose
 * onDown toggles the popup.
 */
package com.fenverio.endoscope.ui;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.utils.CameraOperation;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.MediaPlayer;

@SuppressWarnings("deprecation")
public class VideoPlayActivity extends BaseActivity implements IVLCVout.Callback {
	private static final String TAG = "VideoPlayActivity";

	// 0 最佳适配, 1 水平适配, 2 垂直适配, 3 填充, 4 16:9, 5 4:3, 6 原始尺寸
	private int aspectMode = 3;

	private CameraOperation mediaPlayer = null;
	private String videoPath = null;
	private RelativeLayout rootLayout;
	private RelativeLayout controlLayout; // 控制栏
	private LinearLayout buttonLayout;
	private FrameLayout surfaceFrame;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Set to a quarter of the screen height by readScreenSize; like screenWidth it is only read
	 * for logging, and being static it is shared by all instances.
	 */
	private static int controlHeight; // 控制栏高度
	private static int screenMargin; // 上下边距
	private PopupWindow controllerPopup = null;
	private GestureDetector gestureDetector; // 监听手势
	private boolean controllerShowing = false;// 控制栏的显示状态

	private SeekBar seekBar = null; // 视屏播放进度条
	private TextView durationText = null; // 时长
	private TextView playedText = null; // 已播放时长
	private ImageButton extraButton1 = null; // 预留按钮
	private ImageButton extraButton2 = null; // 预留按钮
	private ImageButton playPauseButton = null; // 播放暂停
	private ImageButton extraButton3 = null; // 预留按钮
	private ImageButton extraButton4 = null; // 预留按钮

	/**
	 * Playback state as the play/pause button sees it; only that button flips it, and player
	 * events never change it.
	 */
	private boolean isPaused = false;
	/**
	 * These sizes are written by onNewLayout and read by updateVideoSize when the 65539 message is
	 * handled.
	 */
	private int videoHeight;
	private int videoWidth;
	private int visibleHeight;
	private int visibleWidth;
	private int sarNum;
	private int sarDen;
	private int pendingCount = 0;

	// 监听手势
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return super.onSingleTapUp(event);

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Every touch down toggles the popup, so any tap on the video shows or hides the
			// controls.
			if (!controllerShowing) {
				showController();
			} else {
				hideController();
			}
			return super.onDown(e);
		}
	};

	// 消息处理
	private final Handler eventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MediaPlayer.Event.Paused:
				Log.i(TAG, "MediaPlayer.Event.Paused");
				break;
			case MediaPlayer.Event.Stopped:
				Log.i(TAG, "MediaPlayer.Event.Stopped");
				break;
			// Posted by onNewLayout after it stores the sizes, so the resize runs on the main
			// thread.
			case 65539:
				updateVideoSize();
				break;
			case MediaPlayer.Event.TimeChanged: // 播放进度更新
				long totalTime = mediaPlayer.getLength();
				long curTime = mediaPlayer.getTime();
				// Length and time are in milliseconds, and the seek bar max equals the length, so
				// progress is in milliseconds too. curTime is cast to int before dividing: 3725000
				// ms gives 3725 s, hour 1, minute 62 % 60 = 2, second 5, shown as 01:02:05.
				// Nothing updates while the length is zero or negative.
				if (totalTime > 0) {
					seekBar.setMax((int) totalTime);
					seekBar.setProgress((int) curTime);
					int viewTime = (int) curTime / 1000;
					int hour = viewTime / (60 * 60);
					int minute = viewTime / 60 % 60;
					int second = viewTime % 60;
					playedText.setText(String.format("%02d:%02d:%02d", hour, minute, second));
				}
				break;
			case MediaPlayer.Event.Playing: // 时长
				// The duration label uses the same formula when playing starts; if the length is
				// not yet known, the label stays unset.
				totalTime = mediaPlayer.getLength();
				if (totalTime > 0) {
					int viewTime = (int) totalTime / 1000;
					int hour = viewTime / (60 * 60);
					int minute = viewTime / 60 % 60;
					int second = viewTime % 60;
					durationText.setText(String.format("%02d:%02d:%02d", hour, minute, second));
				}
				break;
			case MediaPlayer.Event.EncounteredError:
			case MediaPlayer.Event.PositionChanged:
			case MediaPlayer.Event.SeekableChanged:
			case MediaPlayer.Event.PausableChanged:
			case MediaPlayer.Event.Vout:
				break;
			case MediaPlayer.Event.EndReached:
				Log.i(TAG, "MediaPlayer.Event.EndReached");
				closeActivity();
				break;
			case 131074:
				mediaPlayer.isConnectting();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is why it comes first; Android rejects window
		// features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, // 全屏
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, // 保持屏幕常亮
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_play_activity);
		rootLayout = (RelativeLayout) findViewById(R.id.rl_video_player);
		surfaceFrame = (FrameLayout) findViewById(R.id.player_surface_framelayout);
		surfaceView = (SurfaceView) findViewById(R.id.surface_play_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setFormat(PixelFormat.RGBX_8888);

		videoPath = getIntent().getStringExtra("video_path");
		// eventHandler is handed over here, and the cases in handleMessage are the event codes
		// this screen reacts to; register is paired with unregister in onDestroy.
		mediaPlayer = new CameraOperation(this, AppContext.getInstance().label, eventHandler);
		if (mediaPlayer == null) {
			finish();
		}
		mediaPlayer.register();
		gestureDetector = new GestureDetector(this, gestureListener);
		initControls();
	}

	void initControls() {
		// The popup is shown from an idle callback that runs once (returning false removes it)
		// after the first layout, because a PopupWindow needs its anchor view attached to a
		// window. By then controllerPopup has been assigned further down.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				if (controllerPopup != null && surfaceFrame.isShown()) {
					controllerPopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
					controllerShowing = true;
				}
				Log.d(TAG, "queueIdle");
				return false;
			}
		});
		controlLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.video_play_control, null);
		controllerPopup = new PopupWindow(controlLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		buttonLayout = (LinearLayout) findViewById(R.id.linerlayout_button);
		durationText = (TextView)controlLayout.findViewById(R.id.duration); //时长
		playedText = (TextView)controlLayout.findViewById(R.id.has_played); //已播放时长

		playPauseButton = (ImageButton)controlLayout.findViewById(R.id.button3);
		// 读屏幕尺寸
		readScreenSize();
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isPaused starts false, so the first tap pauses, and the flag is flipped after
				// each tap.
				if (isPaused) {
					playPauseButton.setBackgroundResource(R.drawable.pause_button);
					mediaPlayer.resumePlayer();
				} else {
					playPauseButton.setBackgroundResource(R.drawable.play_button);
					mediaPlayer.pausePlayer();
				}
				isPaused = !isPaused;
			}
		});

		seekBar = (SeekBar)controlLayout.findViewById(R.id.seekbar);
		seekBar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d(TAG, "seekBar setOnKeyListener");
				return false;
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. setProgress calls from the TimeChanged case report
				// fromUser false, so they never feed back into seekTo.
				if (fromUser)
					mediaPlayer.seekTo(progress); // 进行seek
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		surfaceView.setVisibility(View.VISIBLE);
		// The surface is attached before playUrl so the video has an output when playback begins.
		mediaPlayer.attachSurface(surfaceView);
		mediaPlayer.playUrl(videoPath);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		surfaceView.setVisibility(View.GONE);
		mediaPlayer.detachSurface();
		mediaPlayer.stopPlay();
		// A popup still showing when the activity window goes would leak its window, so it is
		// dismissed and the flag reset before finishing.
		if (controllerPopup.isShowing()) {
			controllerPopup.dismiss();
		}
		controllerShowing = false;
		// Leaving the screen ends it for good; this instance never reaches onResume again.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		mediaPlayer.unregister();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		// Reports with a zero width or height are dropped and leave the stored sizes unchanged.
		if (width * height == 0)
			return;

		// store video size
		this.videoHeight = height;
		this.videoWidth = width;
		this.visibleHeight = visibleHeight;
		this.visibleWidth = visibleWidth;
		this.sarNum = sarNum;
		this.sarDen = sarDen;
		eventHandler.sendEmptyMessage(65539);
	}

	@Override
	public void onSurfacesCreated(IVLCVout vout) {
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vout) {
	}

	private void updateVideoSize() {

		// Decor view sizes are 0 before the first layout; that case is caught below and logged.
		int sw = getWindow().getDecorView().getWidth();
		int sh = getWindow().getDecorView().getHeight();
		double dw = sw, dh = sh;
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// The decor size can lag an orientation change, so if its longer side disagrees with the
		// current orientation the two are swapped; for example, 1920x1080 reported in portrait
		// becomes dw 1080 and dh 1920.
		if (sw > sh && isPortrait || sw < sh && !isPortrait) {
			dw = sh;
			dh = sw;
		}

		if (dw * dh == 0 || videoWidth * videoHeight == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}

		// compute the aspect ratio
		double ar, vw;
		// An equal numerator and denominator mean square pixels, so the visible size gives the
		// ratio directly. Otherwise the width is scaled by the sample aspect ratio: 720x576
		// visible with SAR 16:15 gives vw 768 and ar 768/576 ≈ 1.33.
		if (sarDen == sarNum) {
			/* No indication about the density ratio, use desired aspect ratio */
			vw = visibleWidth;
			ar = (double) visibleWidth / visibleHeight;
		} else {
			/* Use video aspect ratio if SAR != 1 */
			vw = visibleWidth * (double) sarNum / sarDen;
			ar = vw / visibleHeight;
		}

		// compute the display aspect ratio
		double dar = dw / dh;

		// Best fit on a 1920x1080 window (dar ≈ 1.78) with a 4:3 video (ar ≈ 1.33): dar is not
		// below ar, so dw becomes 1080 × 1.33 = 1440 and the frame is 1440x1080 with bars at the
		// sides. Modes 1 and 2 match one side only and may exceed the window.
		switch (aspectMode) {
		case 0: // best fit
			if (dar < ar)
				dh = dw / ar;
			else
				dw = dh * ar;
			break;
		case 4: // 16:9
			if (dar < 16.0 / 9.0)
				dh = dw / (16.0 / 9.0);
			else
				dw = dh * (16.0 / 9.0);
			break;
		case 5: // 4:3
			if (dar < 4.0 / 3.0)
				dh = dw / (4.0 / 3.0);
			else
				dw = dh * (4.0 / 3.0);
			break;
		case 6: // origin
			dh = visibleHeight;
			dw = vw;
			break;
		case 1: // fit horizontal
			dh = dw / ar;
			break;
		case 2: // fit vertical
			dw = dh * ar;
			break;
		case 3: // fill
			break;
		}

		// set display size
		SurfaceView surface = surfaceView;
		SurfaceHolder holder = surfaceHolder;

		// The buffer is fixed to the decoded size, and the surface is enlarged by the
		// decoded/visible ratio so the visible region alone spans the frame. For example, a
		// decoded height of 1088 with visible 1080 and dh 1080 gives 1088, and the frame, floored
		// to dw x dh, crops the extra rows.
		holder.setFixedSize(videoWidth, videoHeight);
		ViewGroup.LayoutParams lp = surface.getLayoutParams();
		lp.width = (int) Math.ceil(dw * videoWidth / visibleWidth);
		lp.height = (int) Math.ceil(dh * videoHeight / visibleHeight);
		surface.setLayoutParams(lp);

		// set frame size (crop if necessary)
		lp = surfaceFrame.getLayoutParams();
		lp.width = (int) Math.floor(dw);
		lp.height = (int) Math.floor(dh);
		surfaceFrame.setLayoutParams(lp);

		surface.invalidate();
	}

	// 计算屏幕分辨率 和 控制栏准确高度
	private void readScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight(); // 屏幕的高度
		screenWidth = display.getWidth(); // 屏幕的宽度
		// For example, a 1080-pixel-high display gives 270.
		controlHeight = screenHeight / 4;
	}

	private void hideController() {
		// Does nothing when the popup is already hidden, leaving the flag unchanged.
		if (controllerPopup.isShowing()) {
			controllerPopup.dismiss();
			controllerShowing = false;
			Log.d(TAG, "hideController");
		}
	}

	private void showController() {
		controllerPopup.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
		controllerShowing = true;
		Log.d(TAG, "showController screenWidth:" + screenWidth + ";controlHeight:" + controlHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "come to onTouchEvent");
		// 将该Activity上的触碰事件交给 GestureDetector来处理
		return gestureDetector.onTouchEvent(event);
	}

	private void closeActivity() {
		// 关闭activity
		finish();
	}
}
