/*
 * Runs the in-call screen, showing either the local camera preview and remote video surfaces or an
 * audio-call layout, and keeps them in step with a bound background service. User actions (menu
 * items, buttons, back key, proximity sensor) become Bundles carrying a "Command" string that
 * SendMessageToService passes to the service, and the service's replies arrive in messageHandler,
 * which updates the shared flags bRunVideo, bConnected, bInBackground, bClosing and the hold and
 * mute flags. When GlobalStorage selects software video, the activity opens the camera itself on a
 * HandlerThread and pushes each preview buffer to VideoDevInterface. Surfaces are rebuilt in every
 * onResume, and the service is told the surfaces are ready only once both local and remote
 * surfaces exist.
 */
package com.calmelio.beehd.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmelio.beehd.defs.CallVideoDirection;
import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipClientWinType;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaStreamInfo;
import com.calmelio.beehd.defs.RvV2oipMediaType;
import com.calmelio.beehd.defs.RvV2oipTransferState;
import com.calmelio.beehd.utils.AudioDevInterface;
import com.calmelio.beehd.utils.AudioFileCallback;
import com.calmelio.beehd.utils.AudioLoopback;
import com.calmelio.beehd.utils.VideoDevInterface;
import com.draratro.mobile.ep.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as the callback for both surface holders, the camera preview, the proximity
 * sensor, button clicks and the contact list, so each callback tells its source apart by holder
 * identity or view id.
 */
public class VideoAct extends ClientActivity implements
		SurfaceHolder.Callback, Camera.PreviewCallback, CompileTimeCondition, SensorEventListener,
		View.OnClickListener, android.widget.AdapterView.OnItemClickListener {
	/**
	 * Runtime class name, also used as the wake lock tag and as the camera thread name.
	 */
	private final String LOG_TAG = this.getClass().getName();
	private static final boolean PRINT_DEBUGINFO = true;
	/**
	 * Return code from PushPreviewBuffer that makes onPreviewFrame skip the next camera frame.
	 */
	public static final int RV_ERROR_TRY_AGAIN = -9;
	/**
	 * Initialised with the application context in onCreate; supplies IM session ids, the contact
	 * list and the message history.
	 */
	GlobalStorage mStorage = new GlobalStorage();
	// this value contains the current uri in focus (for example in the messages contact list)
	private String uri = new String("");
	/**
	 * Local preview view; null after going to the background until setVideoSurface finds it again.
	 */
	AppSurfaceView mLocalVideoSurface = null;
	AppSurfaceView mRemoteVideoSurface = null;
	/**
	 * mHolder and mSurface belong to the local preview, rHolder and rSurface to the remote video;
	 * surfaceCreated compares the holder it gets against these to decide which one was created.
	 */
	SurfaceHolder mHolder = null;
	SurfaceHolder rHolder = null;
	Surface mSurface;
	Surface rSurface;
	Dialog dialogCalling;

	// "entrance" to the thread, AKA "communication bridge"
	private HandlerThread mThread = null;

	/**
	 * Preview size. changeJavaCameraResolution overwrites it with the size the camera actually
	 * accepted, and it sets the callback buffer size and the dimensions pushed with each frame.
	 */
	int CameraWidth = 1280;
	int CameraHeight = 720;

	/**
	 * Set after a try-again result so that exactly one following frame is skipped.
	 */
	boolean bDiluteFrame = false;
	Camera mCamera;
	VideoDevInterface devInt = null;

	/**
	 * True while the call shows video. onCreate overwrites it from
	 * GlobalStorage.bVideoActUseVideo, and the upgrade, downgrade and surface-switch messages
	 * change it.
	 */
	boolean bRunVideo = true;
	private CallVideoDirection mVideoDirection = CallVideoDirection.InOut;
	/**
	 * Set once by MSG_CLOSE_VIDEO_ACTIVITY; afterwards dropCall sends no Disconnect and dial-tone
	 * messages are ignored.
	 */
	boolean bClosing = false;
	boolean bConnected = false;
	boolean bInBackground = false;
	/**
	 * Flipped by each audio mute change made before the call connects, so muting and then unmuting
	 * leaves it false and nothing is sent on connect.
	 */
	boolean bSendMuteAfterConnection = false;
	String strRemoteName = null;
	/**
	 * Last known remote video size; surfaceCreated and setCameraDisplayOrientation lay out the
	 * remote view with it.
	 */
	int mRemoteWidth = 640;
	int mRemoteHeight = 480;
	/**
	 * Forces the first TRANSMITTER configure message to restart the camera even when the requested
	 * size matches the current one.
	 */
	private boolean mFirstConfigureSurface = true;

	private AudioLoopback mAudioLoopback = null;
	private OrientationEventListener orientationListener = null;

	Menu mMenu;
	PowerManager mPowerManager;
	PowerManager.WakeLock mWakeLock;
	/** The call-waiting tone, released when the waiting call is answered or ends. */
	ToneGenerator mWaitingTone;
	SensorManager mSensorManager;
	Sensor mProximity;
	PowerManager.WakeLock mProxyLock;
	WifiManager.WifiLock mWifiLock;
	boolean isFirstPreviewFrame = true;

	boolean isMuteAudio = false;
	boolean isMuteVideo = false;
	boolean isRemoteMuteAudio = false;
	boolean isRemoteMuteVideo = false;
	boolean mRemoteVideoDowngraded = false;
	boolean mLocalVideoDowngraded = false;
	/**
	 * 0 means speaker off and 1 means on; toggleSpeakerState flips it modulo 2, and
	 * setSpeakerState may overrule it depending on headset and call type.
	 */
	int speakerState = 0;
	boolean isLocalHold = false;
	boolean isRemoteHold = false;
	boolean mShowLimited = false;
	/**
	 * Camera index passed to Camera.open; switchCamera and the OpenCamera fallback flip it between
	 * 0 and 1.
	 */
	int activeCameraId = 1;// 0 is back camera
	/**
	 * mCurrentRotation is the display orientation given to the camera, and at 90 or 270
	 * onMsgConfigureSurface swaps the local width and height; mCurrentFrameRotation is sent with
	 * every preview frame.
	 */
	int mCurrentRotation = 0;
	int mCurrentFrameRotation = 0;

	public static final int SKY_MODE_NO_PARAM = 0;
	public static final int SKY_MODE_VT = 1;
	public static final int SKY_MODE_VOIP = 2;
	public static final int SKY_MODE_TDMB = 3;
	public static final int SKY_MODE_AUTOANSWER = 4;
	public static final int SKY_MODE_DEFAULT = SKY_MODE_NO_PARAM;

	// Conditioned on the compile-time condition rather than a constant,
	// so that it can depend on the GlobalStorage value
	private static boolean UseJavaCamera() {
		// Read on every call, so a change in the compile-time condition object takes effect at the
		// next check.
		return GlobalStorage.sCompileTimeCondition.isSoftwareVideo();
	}

	/**
	 * Called once per filled buffer from the queue set up by setPreviewCallbackWithBuffer.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Each frame is pushed with the current size and frame rotation, and the buffer is then
		// handed back to the camera.
		if (camera != null && data != null) {
			if (isFirstPreviewFrame) {
				isFirstPreviewFrame = false;
				Log.w(LOG_TAG, "First Preview frame " + data.length + " " + CameraWidth + "x"
						+ CameraHeight);
			}
			// Example: frame A returns the try-again code, so frame B is skipped and frame C is
			// pushed again normally.
			if (!bDiluteFrame) {
				if (devInt.PushPreviewBuffer(data, data.length, CameraWidth, CameraHeight,
						mCurrentFrameRotation) == RV_ERROR_TRY_AGAIN) {
					bDiluteFrame = true;
					Log.i(LOG_TAG, "onPreviewFrame. Dilute frame!");
				}
			} else { // after a try-again result skip one frame
				bDiluteFrame = false;
			}
			// Returning the buffer on both paths keeps the pool of ten buffers from running dry;
			// with buffered callbacks the camera drops frames when no buffer is queued.
			camera.addCallbackBuffer(data);

		}
	}

	/**
	 * Sets up window flags, the proximity sensor, wake and Wi-Fi locks and the service binding;
	 * the surfaces are built later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "OnCreate: MODEL=" + Build.MODEL);

		// The soft-input mode and window flags are set before super.onCreate and setContentView,
		// so they apply to the first layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		super.onCreate(savedInstanceState);

		Log.i(LOG_TAG, "OnCreate: bVideoActUseVideo=" + GlobalStorage.bVideoActUseVideo);

		Log.d(LOG_TAG, "Start Storage init in VideoAct.onCreate");
		mStorage.init(getApplicationContext());
		m_ImAdapter = new IMArrayAdapter(getApplicationContext(), R.layout.im_listitem);
		devInt = new VideoDevInterface();

		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Full screen is requested for every Build.MODEL except one exact model string.
		if (!Build.MODEL.contentEquals("Full Android on BlazeTablet"))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);

		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

		// The wake lock level is held in a local named for it and passed as a raw int; this lock
		// is only released in onDestroy.
		int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
		mProxyLock = mPowerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, LOG_TAG);

		final WifiManager wfm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// API 12 and later create the lock with the raw high-performance mode value and older
		// versions use WIFI_MODE_FULL. The lock is held from here until onDestroy.
		if (Build.VERSION.SDK_INT >= 12) {
			int WIFI_MODE_FULL_HIGH_PERF = 3;
			mWifiLock = wfm.createWifiLock(WIFI_MODE_FULL_HIGH_PERF, "beehd");
			Log.i(LOG_TAG, "OnCreate: qaz SDK=" + Build.VERSION.SDK_INT);
		} else {
			mWifiLock = wfm.createWifiLock(WifiManager.WIFI_MODE_FULL, "beehd");
		}
		mWifiLock.acquire();

		doBindService();

		// Decides whether onResume shows the video surfaces or the audio-call layout.
		bRunVideo = GlobalStorage.bVideoActUseVideo;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// onResume sets the same layout again and rebuilds the surfaces on it.
		setContentView(R.layout.video);
		Log.d(LOG_TAG, "OnCreate >>");
	}

	/**
	 * Turns the camera's mounting angle and the display rotation into a display orientation and a
	 * frame rotation, then lays out both surfaces again. Front example: mounted at 270 with the
	 * display at 0 gives a frame rotation of 270 and a display orientation of (360-270)%360 = 90.
	 * Back example: mounted at 90 with the display at 90 gives 0.
	 */
	public void setCameraDisplayOrientation() {
		int result = 0;
		if (mCamera == null) {
			Log.d(LOG_TAG, "setCameraDisplayOrientation - camera null");
			return;
		}

		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		Camera.getCameraInfo(activeCameraId, info);
		int degrees = 0;
		WindowManager winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		int rotation = winManager.getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			mCurrentFrameRotation = result;
			// The front camera image is mirrored, so the display orientation is the inverse of the
			// frame rotation.
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
			mCurrentFrameRotation = result;
		}

		Log.d(LOG_TAG, "setCameraDisplayOrientation change from - result " + result
				+ " mCurrentRotation = " + mCurrentRotation);
		// Must be stored before onMsgConfigureSurface runs, because that method reads it to decide
		// whether to swap the local width and height.
		mCurrentRotation = result;
		onMsgConfigureSurface(CameraWidth, CameraHeight,
				RvV2oipMediaDirection.TRANSMITTER);

		// The remote view is only laid out again when a non-zero remote size is known.
		if (mRemoteWidth != 0 && mRemoteHeight != 0) {
			Log.d(LOG_TAG, "setCameraDisplayOrientation RECEIVER");
			onMsgConfigureSurface(mRemoteWidth, mRemoteHeight,
					RvV2oipMediaDirection.RECEIVER);
		}

		Log.d(LOG_TAG, "setCameraDisplayOrientation - result " + result + " info.orientation = "
				+ info.orientation);

		mCamera.setDisplayOrientation(result);
	}

	/**
	 * Must run after setContentView, since it looks both views up in the current layout and
	 * registers this activity on both holders.
	 */
	private void setVideoSurface() {
		// Every call releases the wake lock stored in mWakeLock, then creates and acquires a new one
		// and stores it there. onDestroy releases the one stored, if it is held.
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, LOG_TAG);
		mWakeLock.acquire();
		mRemoteVideoSurface = (AppSurfaceView) findViewById(R.id.remotevideosurface);
		rHolder = mRemoteVideoSurface.getHolder();
		rHolder.addCallback(this);
		// In software video mode the remote surface is a normal RGB_565 surface and the local one
		// uses push buffers for the camera preview; otherwise only the remote surface is given
		// media-overlay z-order.
		if (UseJavaCamera()) {
			rHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			rHolder.setFormat(PixelFormat.RGB_565);
		} else {
			mRemoteVideoSurface.setZOrderMediaOverlay(true);
		}
		mRemoteVideoSurface.setVisibility(View.VISIBLE);

		mLocalVideoSurface = (AppSurfaceView) findViewById(R.id.localvideosurface);
		mHolder = mLocalVideoSurface.getHolder();

		if (UseJavaCamera()) {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mHolder.addCallback(this);

		// The local preview is always placed in the media-overlay layer so it draws above the
		// remote video.
		mLocalVideoSurface.setZOrderMediaOverlay(true);
		mLocalVideoSurface.setVisibility(AppSurfaceView.VISIBLE);
		Log.i(LOG_TAG, " setVideoSurface done ");
	}

	/**
	 * Dial pad and chat send buttons; enableExtraButtons skips any id the current layout lacks.
	 */
	private final static int[] extraButtonIds = new int[] { R.id.Button00, R.id.Button01,
		R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05, R.id.Button06, R.id.Button07,
		R.id.Button08, R.id.Button09, R.id.ButtonAsterisk, R.id.ButtonPound, R.id.chatSend };

	private void enableExtraButtons() {
		View b;
		for (int id : extraButtonIds) {
			b = findViewById(id);
			if (b != null) {
				b.setOnClickListener(this);
			}
		}
	}

	private Timer animTimer;

	/**
	 * Clears bRunVideo before showAudioCall, so raiseCallingDialog takes its audio branch and uses
	 * the buttons of the audio layout.
	 */
	private void setAudioSurface() {
		bRunVideo = false;
		if (UseJavaCamera()) {
			Log.i(LOG_TAG, "camera onDestroy, time=" + System.currentTimeMillis() + " bRunVideo ="
					+ bRunVideo);
			stopCamera();
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		findViewById(R.id.layout_audiocall).setVisibility(View.VISIBLE);

		showAudioCall();

	}

	/**
	 * Reports every supported preview size to VideoDevInterface as "w,h;" pairs, for example
	 * 1280x720 and 640x480 give "1280,720;640,480;". Outside software video mode, or when reading
	 * the parameters throws, an empty or partial string is pushed; with no camera nothing is
	 * pushed.
	 */
	private void sendSupportedRes() {
		StringBuilder ResListStr = new StringBuilder();

		if (mCamera == null) {
			Log.i(LOG_TAG, "sendSupportedRes error - mCamera = null");
			return;
		}
		if (UseJavaCamera()) {
			try {
				Camera.Parameters parameters = mCamera.getParameters();
				for (Camera.Size s : parameters.getSupportedPreviewSizes()){
					Log.v(LOG_TAG, "camera sendSupportedRes  width=" + s.width + " height= "
							+ s.height);
					ResListStr.append(s.width).append(",").append(s.height).append(";");
				}
			} catch (RuntimeException e) {
				Log.i(LOG_TAG, "sendSupportedRes error");
			}
		}
		devInt.PushCameraResStr(ResListStr.toString());
	}

	/**
	 * Looks up Sky_setCurrentMediaParam(int, int) on the runtime class of the AudioManager through
	 * reflection and invokes it with mode and param. The exceptions listed in both catch blocks
	 * are ignored.
	 */
	private void setCustomMediaParam(AudioManager am, int mode, int param) {
		Method method = null;
		try {
			method = am.getClass().getMethod("Sky_setCurrentMediaParam", int.class, int.class);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}

		try {
			method.invoke(am, mode, param);
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Stops the camera and orientation listener, drops the sensor listener, releases each lock
	 * only if it is held, and unbinds the service before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		if (UseJavaCamera()) {
			Log.i(LOG_TAG, "camera onDestroy, time=" + System.currentTimeMillis() + " bRunVideo ="
					+ bRunVideo);
			stopCamera();
			if (orientationListener != null)
				orientationListener.disable();
		}

		mSensorManager.unregisterListener((SensorEventListener) this);

		// mWakeLock is whichever lock setVideoSurface stored last.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		if (mProxyLock.isHeld()) {
			mProxyLock.release();
		}
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
		doUnbindService();
		super.onDestroy();
	}

	/**
	 * Goes to the background first, which tells the service and stops the camera, then quits the
	 * camera thread so the next startJavaCamera creates a new one.
	 */
	@Override
	public void onPause() {
		Log.d(LOG_TAG, "onPause");
		setBackgroundState_Go2Background();
		Log.d(LOG_TAG, "onPause go to background");

		if (mThread != null) {
			// Locks the same monitor that startJavaCamera holds while posting the camera open.
			synchronized (mThread) {
				mThread.quit();
			}
			mThread = null;
		}

		if (UseJavaCamera()) {
			if (orientationListener != null)
				orientationListener.disable();
		}

		super.onPause();
	}

	@Override
	public void onStart() {
		Log.d(LOG_TAG, "onStart");
		super.onStart();
	}

	@Override
	public void onRestart() {
		Log.d(LOG_TAG, "onRestart");
		super.onRestart();
	}

	/**
	 * The layout is set again on every resume and the surfaces rebuilt on it; an audio call then
	 * swaps in the audio layout, and a video call returning from the background restores the
	 * foreground state and the hold UI.
	 */
	@Override
	public void onResume() {
		Log.d(LOG_TAG, "onResume <<");
		super.onResume();

		setContentView(R.layout.video);

		setVideoSurface();
		if (!bRunVideo) {
			setAudioSurface();
		} else if (bInBackground) {
			setBackgroundState_Go2Foreground();

			if (isLocalHold || isRemoteHold) {
				if (isLocalHold)
					findViewById(R.id.localHoldIndicator).setVisibility(View.VISIBLE);
				if (isRemoteHold)
					findViewById(R.id.remoteHoldIndicator).setVisibility(View.VISIBLE);

				TextView holdText = (TextView) findViewById(R.id.HoldText);
				// With both sides on hold, the local hold text takes priority.
				if (isLocalHold)
					holdText.setText(R.string.hold_local);
				else
					holdText.setText(R.string.hold_remote);

				findViewById(R.id.HoldDialog).setVisibility(View.VISIBLE);
			}

		}

		enableExtraButtons();

		// The banner has to be shown again because setContentView replaced its view.
		if (mShowLimited) {
			TextView tv = (TextView) findViewById(R.id.limitedMessage);
			tv.setVisibility(View.VISIBLE);
		}

		if (UseJavaCamera()) {
			if (orientationListener != null)
				orientationListener.enable();
		}
		Log.d(LOG_TAG, "onResume >>");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(LOG_TAG, "surface Changed " + ((holder == mHolder) ? "local" : "remote") + ": " + width
				+ "x" + height);
	}

	// raises the video overlay z-order through a root shell
	public void fixOverlayZOrder() {
		// Runs su and writes a value to a sysfs z-order file through its stdin, then waits for the
		// process to end. Failure to start the shell or an interrupted wait shows a long toast and
		// finishes the activity.
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			os.writeBytes("echo 2 > /sys/devices/platform/omapdss/overlay3/zorder\n");
			os.writeBytes("exit\n");
			os.flush();
			try {
				p.waitFor();
				p.exitValue();
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, "zorder failed", e);
				Toast.makeText(VideoAct.this, "Application has no root permission Interupt Exception",
						Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "zorder failed", e);
			Toast.makeText(VideoAct.this, "Application has no root permission IO exception",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Called once per holder. Each branch stores its surface, lays out its view and registers it
	 * in its GlobalStorage window config; the software camera is restarted when the local surface
	 * appears.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == mHolder) {
			mSurface = holder.getSurface();

			if (UseJavaCamera())
				restartJavaCamera(CameraWidth, CameraHeight);

			Log.i(LOG_TAG, "surface Created local surface: " + CameraWidth + "x" + CameraHeight);
			onMsgConfigureSurface(CameraWidth, CameraHeight,
					RvV2oipMediaDirection.TRANSMITTER);

			GlobalStorage.previewWindowConfig.SetRvV2oipClientWindowConfig(
					RvV2oipClientWinType.Local, true, 0, 0, 0, 0, 0, 0,
					mSurface);
		} else if (holder == rHolder) {
			rSurface = holder.getSurface();
			Log.i(LOG_TAG, "surface Created remote surface: " + mRemoteWidth + "x" + mRemoteHeight);
			onMsgConfigureSurface(mRemoteWidth, mRemoteHeight,
					RvV2oipMediaDirection.RECEIVER);

			GlobalStorage.remoteWindowConfig.SetRvV2oipClientWindowConfig(
					RvV2oipClientWinType.Remote, true, 0, 0, 0, 0, 0, 0,
					rSurface);
		} else {
			Log.e(LOG_TAG, "surface Created unexpected handler");
		}

		// Runs only once both surfaces exist, whichever was created second. MSG_SURFACE_READY is
		// always sent; MSG_SEND_READY only when not returning from the background, and the test
		// mode starts instead in native video test mode.
		if (mSurface != null && rSurface != null) {
			SendMessageToService(AppService.MSG_SURFACE_READY, 0, 0, null);
			if (GlobalStorage.getVideoTestMode()) {
				if (!UseJavaCamera()) {
					Log.i(LOG_TAG, "surface Created starting video test");
					devInt.StartVideoTestMode(mSurface, rSurface);
				}
			} else {
				if (!bInBackground) {
					Log.i(LOG_TAG, "send MSG_SEND_READY");
					SendMessageToService(AppService.MSG_SEND_READY, 0, 0, null);
				}
			}
			Log.i(LOG_TAG, "surfaceCreated  surface Created   bInBackground @@@@@@@@@@@@@@@@@");
			// Cleared only after the check above, so a surface pair recreated after the background
			// does not send MSG_SEND_READY.
			bInBackground = false;
		}

		if (UseJavaCamera()) {
			if (orientationListener != null)
				orientationListener.enable();
		}

	}

	/**
	 * Only acts in software video mode. The local branch releases the camera and forgets the
	 * holder; the remote branch unregisters and clears the remote window config with a null
	 * surface.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(LOG_TAG, "surface Destroyed " + ((holder == mHolder) ? "local" : "remote")
				+ " bRunVideo=" + bRunVideo);

		if (UseJavaCamera()) {
			if (orientationListener != null)
				orientationListener.disable();
			if (holder == mHolder) {
				Log.i(LOG_TAG, "camera surface Destroyed");
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
				mHolder = null;
				mSurface = null;
			} else {
				Log.i(LOG_TAG, "remote surface Destroyed");
				if (rHolder != null) {
					rHolder.removeCallback(this);
				}
				rHolder = null;
				rSurface = null;
				GlobalStorage.remoteWindowConfig.SetRvV2oipClientWindowConfig(
						RvV2oipClientWinType.Remote, true,
						0,
						0,
						0,
						0,
						0,
						0,
						rSurface);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "onOptionsItemSelected");
		// applyMenuChoice runs first, and the superclass only sees items it did not handle.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.d(LOG_TAG, "onContextItemSelected");
		return applyMenuChoice(item) || super.onContextItemSelected(item);
	}

	/**
	 * Keeps the menu in mMenu so the mute and upgrade helpers can retitle items later. The
	 * messages item is shown only when the IMsgEnabled preference is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuInflater inflater = new MenuInflater(getApplication());
		inflater.inflate(R.menu.actions_menu, menu);

		UpdateTransferMenu(false);

		if(GlobalStorage.mPrefs.getBoolean("IMsgEnabled", false)) {
			MenuItem menuItem = menu.findItem(R.id.messages);
			if (menuItem != null) {
				menuItem.setVisible(true);
			}
		}

		Log.d(LOG_TAG, "onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Refreshes mute titles and the video item before each display. All call controls are disabled
	 * during any hold, camera switching is disabled while video is muted or held, and audio calls
	 * disable both video items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != mMenu) {
			Log.e(LOG_TAG, "onPrepareOptionsMenu: menu changed");
			mMenu = menu;
		}
		Log.d(LOG_TAG, "onPrepareOptionsMenu");
		setMuteAudioState(isMuteAudio);
		setMuteVideoState(isMuteVideo);
		SetVideoUpgradeState();

		menu.setGroupEnabled(R.id.callControls, !isLocalHold && !isRemoteHold);
		menu.findItem(R.id.switch_camera).setEnabled(
				!(isMuteVideo || isLocalHold || isRemoteHold));

		if (!bRunVideo) {
			menu.findItem(R.id.switch_camera).setEnabled(false);
			menu.findItem(R.id.mute_video).setEnabled(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Back first closes an open contact list, then an open messages panel (also hiding the
	 * contacts wrapper), and only otherwise drops the call. A layout with no contactsWrapper
	 * always drops the call.
	 */
	@Override
	public void onBackPressed() {
		View v = findViewById(R.id.contactsWrapper);
		if (v != null) {
			int vis = v.getVisibility();
			if (vis == View.VISIBLE) {
				Log.d(LOG_TAG, "onBackPressed messages toggle Visibility to invisible");
				v.setVisibility(View.INVISIBLE);
				v = findViewById(R.id.rvlogo);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
			} else if (findViewById(R.id.messagesWrapper).getVisibility() == View.VISIBLE) {
				Log.d(LOG_TAG,
						"onBackPressed message toggle Visibility to invisible and messages toggle Visibility to visible");
				findViewById(R.id.messagesWrapper).setVisibility(View.INVISIBLE);
				v.setVisibility(View.INVISIBLE);
				v = findViewById(R.id.rvlogo);
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
			} else {
				Log.d(LOG_TAG, "onBackPressed disconnect_call");
				dropCall();
			}
		} else {
			Log.d(LOG_TAG, "onBackPressed disconnect_call");
			dropCall();
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on the search key is consumed.
		return keyCode == KeyEvent.KEYCODE_SEARCH || super.onKeyLongPress(keyCode, event);
	}

	private void dropCall() {
		Log.d(LOG_TAG, "dropCall bClosing=" + bClosing);
		// In video test mode there is no call, so the test is stopped and the activity finishes
		// here. Otherwise a Disconnect command is sent once, with bClosing preventing repeats.
		// Finishing the activity is left to the MSG_CLOSE_VIDEO_ACTIVITY case in messageHandler.
		if (GlobalStorage.getVideoTestMode()) {
			Log.i(LOG_TAG, "dropCall stopping video test");
			if (!UseJavaCamera()) {
				devInt.StopVideoTestMode();
			}

			// Removing the holder callbacks first keeps surface destruction from calling back into
			// this activity while it finishes.
			if (bRunVideo) {
				if (mHolder != null) {
					mHolder.removeCallback(this);
				}
				if (rHolder != null) {
					rHolder.removeCallback(this);
				}
				if (mCamera != null) {
					mCamera.stopPreview();
				}
			}

			GlobalStorage.setVideoTestMode(false);
			finish();
		} else if (!bClosing) {
			// With bConnected false, later mute and speaker changes are no longer sent to the
			// service.
			bConnected = false;
			Bundle temp = new Bundle();
			temp.putString("Command", "Disconnect");
			SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
		}
	}

	/**
	 * Returns false for any item id not listed, letting the caller pass it on.
	 */
	private boolean applyMenuChoice(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.disconnect_call:
			Log.d(LOG_TAG, "applyMenuChoice disconnect_call");
			dropCall();
			break;
		case R.id.mute_audio:
			Log.d(LOG_TAG, "applyMenuChoice mute_audio");
			toggleMuteAudioState();
			break;
		case R.id.mute_video:
			Log.d(LOG_TAG, "applyMenuChoice mute_video");
			toggleMuteVideoState();
			break;
		case R.id.switch_camera:
			Log.d(LOG_TAG, "applyMenuChoice switch_camera");
			switchCamera();
			break;
		case R.id.call_info:
			Log.d(LOG_TAG, "applyMenuChoice call_info");
			{
				Bundle temp = new Bundle();
				temp.putString("Command", "CallInfo");
				SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
			}
			break;
		case R.id.messages:
			Log.d(LOG_TAG, "applyMenuChoice messages");
			ShowContactList(false, ContactListTargetType.Messaging);
			break;
		default:
			handled = false;
		}

		return handled;
	}

	/**
	 * Replaced by a fresh adapter each time a messaging contact is opened.
	 */
	IMArrayAdapter m_ImAdapter;
	ContactsDataAdapter m_contactListAdapter;

	/**
	 * Runs on the worker thread started by messageHandler; after a one-second sleep it posts
	 * updateRunnable to myHandler, so updateData runs on the thread that created the activity.
	 */
	private void updateMessages() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		myHandler.post(updateRunnable);

	}

	private final Handler myHandler = new Handler();
	final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			m_ImAdapter.updateData();
		}
	};

	private void UpdateTransferMenu(boolean isStarted) {
	}

	/**
	 * Opens the conversation for the clicked contact: the contact list is hidden and the messages
	 * panel shown, a new adapter is bound, the Enter key handler is installed and the contact's
	 * uri is made current. If no IM session exists for that uri, the service is asked to create
	 * one.
	 */
	private void onContactClickMessaging(AdapterView<?> parent, View view, int position, long id) {
		Log.d(LOG_TAG, "onItemClick MessagesContactsList");
		// The position passes through the global index and is consumed, reset to -1, once the
		// contact is loaded below.
		GlobalStorage.contactListEditContactIndex = position;
		toggleVisibility(findViewById(R.id.contactsWrapper));
		toggleVisibility(findViewById(R.id.messagesWrapper));
		ListView lv = (ListView) findViewById(R.id.imListView1);
		final TextView contactName = (TextView) findViewById(R.id.imContactName);
		m_ImAdapter = new IMArrayAdapter(getApplicationContext(), R.layout.im_listitem);
		lv.setAdapter(m_ImAdapter);
		editText1 = (EditText) findViewById(R.id.imEditText1);
		editText1.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean consumed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						String text = editText1.getText().toString();
						String sessionId = mStorage.getSessionId(uri);
						// The message is always stored locally, as an error when no session id is
						// known for this uri. It is only sent to the service, and the key only
						// consumed, when there is one.
						m_ImAdapter.add(new OneComment(false, sessionId == null, text));
						mStorage.IMListNewEntry(uri, editText1.getText().toString(), false, sessionId == null);
						editText1.setText("");
						Bundle temp = new Bundle();
						if (sessionId != null && temp != null) {
							temp.putString("sessionId", sessionId);
							temp.putString("text", text);
							temp.putString("uri", uri);

							SendMessageToService(AppService.MSG_MESSAGE_SENT, 0, 0, temp);
							consumed = true;
						}
					}
				}

				return consumed;
			}
		});

		// Only a negative position skips loading the contact, and then uri keeps its previous
		// value.
		if (GlobalStorage.contactListEditContactIndex >= 0) {
			GlobalStorage.ContactListEntry contact = mStorage
					.contactListGetEntry(GlobalStorage.contactListEditContactIndex);

			GlobalStorage.contactListEditContactIndex = -1;

			uri = contact.uri;
			m_ImAdapter.setUri(uri);
			m_ImAdapter.updateData();
			contactName.setText(contact.name);

		}

		doBindService();

		if (mStorage.getSessionId(uri) == null) {

			Bundle temp = new Bundle();
			temp.putString("uri", uri);
			SendMessageToService(AppService.MSG_MESSAGE_CREATE_SESSION, 0, 0, temp);
		}

		Log.d(LOG_TAG, "onItemClick MessagesContactsList End");

	}

	/**
	 * Hides the list and starts a transfer to the picked contact, using the blind flag stored by
	 * TransferPrepare.
	 */
	private void onContactClickTransfer(AdapterView<?> parent, View view, int position, long id) {
		toggleVisibility(findViewById(R.id.contactsWrapper));

		GlobalStorage.ContactListEntry entry = mStorage.contactListGetEntry(position);
		TransferStart(entry.uri, m_isTransferBlind);
	}

	/**
	 * Only clicks on the contact list view are handled, routed by the target type that
	 * ShowContactList recorded.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.messageContactListView) {
			switch (m_contactListTargetType) {
			case Messaging:
				onContactClickMessaging(parent, view, position, id);
				break;
			case Transfer:
				onContactClickTransfer(parent, view, position, id);
				break;
			}
		}
	}

	/**
	 * INVISIBLE becomes VISIBLE and returns true; VISIBLE or GONE becomes INVISIBLE and returns
	 * false.
	 */
	private boolean toggleVisibility(View v) {
		boolean shown = false;

		int vis = v.getVisibility();
		if (vis == View.INVISIBLE) {
			v.setVisibility(View.VISIBLE);
			shown = true;
		} else {
			v.setVisibility(View.INVISIBLE);
		}

		return shown;
	}

	enum ContactListTargetType {
		Messaging, Transfer
	};

	private ContactListTargetType m_contactListTargetType;
	private EditText editText1;

	/**
	 * While connected, the MuteAudio command goes out at once with arg1 1 or 0; before connection
	 * only the pending flag flips, and MSG_CALL_CONNECTED sends the final state. The menu title
	 * and button follow in both cases.
	 */
	private void MuteUnmuteAudio(boolean MuteAudioState) {
		isMuteAudio = MuteAudioState;

		if (bConnected) {
			int muteValue = isMuteAudio ? 1 : 0;
			Bundle temp = new Bundle();
			temp.putString("Command", "MuteAudio");
			SendMessageToService(AppService.MSG_SEND_COMMAND, muteValue, 0, temp);
		} else {
			bSendMuteAfterConnection = !bSendMuteAfterConnection;
		}

		setMuteAudioState(isMuteAudio);
	}

	/**
	 * The adapter is created once and reused, and attached to GlobalStorage so contact list
	 * changes reach it. The target type decides what onItemClick does with a pick.
	 */
	private void ShowContactList(boolean isContextMenu, ContactListTargetType contactListTarget) {
		m_contactListTargetType = contactListTarget;
		if (m_contactListAdapter == null) {
			m_contactListAdapter = new ContactsDataAdapter(getApplicationContext());
		}
		ListView lv = (ListView) findViewById(R.id.messageContactListView);
		lv.setAdapter(m_contactListAdapter);
		mStorage.contactListAttachAdapter(m_contactListAdapter);
		lv.setOnItemClickListener(this);
		if (isContextMenu) {
			registerForContextMenu(lv);
			lv.setOnCreateContextMenuListener(this);
		}
		View v = findViewById(R.id.rvlogo);
		if (v != null) {
			v.setVisibility(View.INVISIBLE);
		}
		v = findViewById(R.id.contactsWrapper);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// transfer support
	private boolean m_isTransferBlind;

	private void TransferPrepare(boolean isBlind) {
		// the contact picked from the list starts the transfer
		m_isTransferBlind = isBlind;
		ShowContactList(false, ContactListTargetType.Transfer);
	}

	/**
	 * Sends TransferComplete with the isComplete flag in the Bundle.
	 */
	private void TransferComplete(Boolean isComplete) {
		Log.d(LOG_TAG, "TransferComplete method. Complete: " + isComplete.toString());
		Bundle temp = new Bundle();
		temp.putString("Command", "TransferComplete");
		temp.putBoolean("isComplete", isComplete);
		SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
	}

	/**
	 * Sends TransferStart with the target uri and the blind flag.
	 */
	private void TransferStart(String uri, boolean isBlind) {
		Log.d(LOG_TAG, "transferStart method");
		Bundle temp = new Bundle();
		temp.putString("Command", "TransferStart");
		temp.putString("uri", uri);
		temp.putBoolean("isBlind", isBlind);
		SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
	}

	// //////////// Audio callbacks /////////////

	private void setNoAudioCallbacks() {
		// Selects the audio source: none, a loopback or audio files. mAudioLoopback is kept only
		// while the loopback is installed.
		AudioDevInterface.setAudioCallbacks(null);
		if (null != mAudioLoopback) {
			mAudioLoopback = null;
		}
	}

	private void setAudioLoop() {
		mAudioLoopback = new AudioLoopback();
		AudioDevInterface.setAudioCallbacks(mAudioLoopback);
	}

	private void setAudioFromFiles() {
		AudioDevInterface.setAudioCallbacks(new AudioFileCallback(getApplicationContext()));

		if (null != mAudioLoopback) {
			mAudioLoopback = null;
		}
	}

	// Opens the camera on its own looper thread and hands the result back to the caller
	private class MyHandlerThread extends HandlerThread {
		Handler mHandler = null;
		int mReturnCode = UNINITIALIZED_RETURN_CODE;
		static final int UNINITIALIZED_RETURN_CODE = 1000;

		/**
		 * The thread is started before getLooper is called, so the Handler is bound to a running
		 * looper.
		 */
		MyHandlerThread() {
			super(LOG_TAG);
			start();
			mHandler = new Handler(getLooper());
		}

		/**
		 * The sentinel is reset before posting, so a code left from an earlier open is never
		 * returned.
		 */
		void postOpenCamera() {
			Log.v(LOG_TAG, "postOpenCamera(" + activeCameraId + ")");
			mReturnCode = UNINITIALIZED_RETURN_CODE;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mReturnCode = OpenCamera();
					notifyReturnCodeSet();
				}
			});
		}

		/**
		 * Synchronized on this thread object; because startJavaCamera posts and waits while
		 * holding the same monitor, this notify cannot run before the waiter has released the
		 * monitor in wait.
		 */
		synchronized void notifyReturnCodeSet() {
			notify();
		}

		/**
		 * Must be called with this object's monitor held. The loop repeats after interrupts or
		 * spurious wakeups until OpenCamera has stored a code other than 1000.
		 */
		int waitForReturnCode() {
			do {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			} while (mReturnCode == UNINITIALIZED_RETURN_CODE);
			Log.d(LOG_TAG, "OpenCamera() >> " + mReturnCode);
			return mReturnCode;
		}

		/**
		 * Opens activeCameraId, and if that throws, flips the id and tries the other camera.
		 * Example: id 1 fails, id 0 opens and activeCameraId stays 0. Returns 0 once the preview
		 * is bound to mHolder and -1 with mCamera null when both opens fail or binding throws.
		 */
		int OpenCamera() {
			int res = -1;
			try {
				mCamera = Camera.open(activeCameraId);
			} catch (RuntimeException e) {
				activeCameraId = (activeCameraId + 1) % 2;
				try {
					mCamera = Camera.open(activeCameraId);
				} catch (RuntimeException e1) {
					Log.i(LOG_TAG, "startCamera failed error ");
					mCamera = null;
					return res;
				}
			}

			sendSupportedRes();

			Log.i(LOG_TAG, "startCamera Camera.open mCamera= " + mCamera + " rHolder=" + rHolder
					+ " holder=" + mHolder);
			try {
				mCamera.setPreviewDisplay(mHolder);
				res = 0;
			} catch (IOException exception) {
				mCamera.release();
				mCamera = null;
				Log.e(LOG_TAG, "startCamera error setPreviewDisplay mHolder= " + mHolder + " holder="
						+ mHolder);
				exception.printStackTrace();
			}

			return res;
		}

	}

	/**
	 * Returns false instead of throwing when the camera rejects the parameters.
	 */
	private boolean setCameraParameter(Camera.Parameters parameters) {
		boolean res = true;
		try {
			mCamera.setParameters(parameters);
		} catch (RuntimeException e) {
			Log.i(LOG_TAG, "camera failed to set parameters ");
			res = false;
		}
		return res;
	}

	// Picks the largest supported preview size that fits in width x height (or the smallest one)
	// and queues the callback buffers for the resulting size.
	private void changeJavaCameraResolution(int width, int height) {
		int min_width = width;
		int min_height = height;

		Camera.Parameters parameters = mCamera.getParameters();

		Camera.Size Res = parameters.getPreviewSize();
		Log.i(LOG_TAG, "camera ChangeCameraResolution try to set " + width + "x" + height
				+ "  current  " + Res.width + "x" + Res.height);
		Log.v(LOG_TAG, "################## getPreviewSize  width=" + Res.width + " height= " + Res.height);

		// When the current size already matches the request, the parameters stay as they are and
		// only the buffers are queued.
		if (Res.width != width || Res.height != height) {
			List<Camera.Size> lCamSizes = parameters.getSupportedPreviewSizes();
			// Sorts widest first; equal widths compare equal, so the sort keeps their original
			// order.
			Collections.sort(lCamSizes, new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size o1, Camera.Size o2) {
					return (o1.width == o2.width) ? 0 : ((o1.width > o2.width) ? -1 : 1);
				}
			});

			for (Camera.Size s : lCamSizes)
				Log.v(LOG_TAG, "################## getSupportedPreviewSizes width=" + s.width + " height= "
						+ s.height);

			// Each size is recorded before the check, so the loop stops at the widest fitting size
			// or, if none fits, ends on the narrowest. Example: 1920x1080, 1280x720 and 640x480
			// with a request of 1280x720 give 1280x720; a request of 320x240 ends on 640x480.
			for (Camera.Size s : lCamSizes) {
				Log.v(LOG_TAG, "camera ChangeCameraResolution getSupportedPreviewSizes width=" + s.width
						+ " height= " + s.height);
				min_width = s.width;
				min_height = s.height;
				if (s.width <= width && s.height <= height) {
					Log.v(LOG_TAG, "############# Selected getSupportedPreviewSizes ############ is  width="
							+ s.width + " height= " + s.height);
					break;
				}
			}

			// Set continuous video focus, if it's supported
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}

			// enabling antibanding if possible
			List<String> antibandingModes = parameters.getSupportedAntibanding();
			if (antibandingModes != null) {
				if (antibandingModes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
					parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
				} else if (antibandingModes
						.contains(Camera.Parameters.ANTIBANDING_50HZ)) {
					parameters.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
				}
			}

			parameters.setPreviewSize(min_width, min_height);

			List<Integer> rates = parameters.getSupportedPreviewFrameRates();
			Log.v(LOG_TAG, "camera supports FPS rates" + rates);

			List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
			StringBuilder sb = new StringBuilder(fpsRanges.size() * 20);
			for (int[] fpsRange : fpsRanges)
				sb.append(", (" + fpsRange[0] + ":" + fpsRange[1] + ")");
			Log.v(LOG_TAG, "camera supports FPS ranges" + sb.substring(2));

			Log.v(LOG_TAG, "camera supports Preview formats " + parameters.getSupportedPreviewFormats());
			Log.v(LOG_TAG, "camera current frame rate " + parameters.getPreviewFrameRate());
			int[] range = new int[2];
			parameters.getPreviewFpsRange(range);
			Log.v(LOG_TAG, "camera current FPS range (" + range[0] + ":" + range[1] + ")");
			Log.v(LOG_TAG, "camera current Preview format " + parameters.getPreviewFormat());

			if (!setCameraParameter(parameters)) {
				Log.i(LOG_TAG,
						"camera ChangeCameraResolution fail to set camera Parameters width="
								+ min_width + " height= " + min_height);
			} else {
				Log.i(LOG_TAG, "camera ChangeCameraResolution was able to set resolution "
						+ min_width + "x" + min_height);
			}

			// Reads the size back, because setParameters may have failed and left the old size in
			// place.
			Res = mCamera.getParameters().getPreviewSize();
		}

		CameraWidth = Res.width;
		CameraHeight = Res.height;

		// Allocates 1.5 bytes per pixel; 1280x720 gives 1382400 bytes, and ten such buffers are
		// queued.
		int dataBufferSize = CameraHeight * CameraWidth * 3 / 2;
		for (int bufferIndex = 0; bufferIndex < 10; ++bufferIndex) {
			Log.i(LOG_TAG, "camera ChangeCameraResolution adding camera buffer " + bufferIndex
					+ " - " + dataBufferSize);
			mCamera.addCallbackBuffer(new byte[dataBufferSize]);
		}
	}

	/**
	 * The thread is created on demand because onPause discards it. Posting and waiting happen
	 * under its monitor, so the caller blocks until OpenCamera has finished.
	 */
	private int startJavaCamera() {
		if (mThread == null) {
			mThread = new MyHandlerThread();
		}
		synchronized (mThread) {
			((MyHandlerThread) mThread).postOpenCamera();
			return ((MyHandlerThread) mThread).waitForReturnCode();
		}
	}

	/**
	 * Safe to call repeatedly; it does nothing once mCamera is null.
	 */
	private void stopCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The buffered preview callback is registered before startPreview, so the first frame already
	 * reaches onPreviewFrame. If opening fails, mCamera stays null and only a warning is logged.
	 */
	private void restartJavaCamera(int width, int height) {
		stopCamera();
		startJavaCamera();
		if (mCamera != null) {
			changeJavaCameraResolution(width, height);
			isFirstPreviewFrame = true;
			mCamera.setPreviewCallbackWithBuffer(this);
			mCamera.startPreview();
			Log.i(LOG_TAG, "restartJavaCamera startPreview width=" + CameraWidth + " height="
					+ CameraHeight);
		} else {
			Log.w(LOG_TAG, "restartJavaCamera failed width=" + width + " height=" + height);
		}
	}

	/**
	 * Ignored in audio calls. In software mode the camera restarts at the current size, and the
	 * local view keeps its height while its width follows the new aspect ratio, for example height
	 * 180 with 640x480 gives width 240. The new camera id goes to the service in arg1.
	 */
	private void switchCamera() {
		if (!bRunVideo) {
			Log.i(LOG_TAG, "ignore switchCamera in audiocall");
			return;

		}
		activeCameraId = (activeCameraId + 1) % 2;
		Log.i(LOG_TAG, "switchCamera ");
		if (UseJavaCamera()) {
			Log.i(LOG_TAG, "switchCamera res =" + CameraWidth + "x" + CameraHeight);
			restartJavaCamera(CameraWidth, CameraHeight);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLocalVideoSurface
					.getLayoutParams();
			Log.i(LOG_TAG, "switchCamera: current is " + params.width + "x" + params.height
					+ "; new is " + CameraWidth + "x" + CameraHeight);
			if (params.width != params.height * CameraWidth / CameraHeight) {
				params.width = params.height * CameraWidth / CameraHeight;
				Log.i(LOG_TAG, "switchCamera: setting to " + params.width + "x" + params.height);
				mLocalVideoSurface.setLayoutParams(params);
			}
		}
		Bundle temp = new Bundle();
		temp.putString("Command", "SwitchCamera");
		SendMessageToService(AppService.MSG_SEND_COMMAND, activeCameraId, 0, temp);

	}

	private boolean mutePictureOn = false;

	/**
	 * Turning on sends a picture path built from the current camera size; turning off sends an
	 * empty path.
	 */
	private void toggleMutePicture() {
		if (mutePictureOn) {
			setMutePicture("");
		} else {
			String pictureFilePath = "/sdcard/RV_logo_bbg_" + CameraWidth + "x" + CameraHeight
					+ ".yuv";
			setMutePicture(pictureFilePath);
		}
		mutePictureOn = !mutePictureOn;
	}

	/**
	 * A null path is sent as an empty string.
	 */
	private void setMutePicture(String s) {
		Bundle temp = null;
		if (null == s)
			s = "";
		temp = new Bundle();
		temp.putString("Command", "SetMutePicture");
		temp.putString("PictureFilePath", s);
		SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
	}

	/**
	 * Nothing is sent when captureFilePath is null; type goes out in arg1.
	 */
	private void captureScreen(int type, String captureFilePath) {
		Bundle temp = null;
		if (null != captureFilePath) {
			temp = new Bundle();
			temp.putString("Command", "CaptureScreen");
			temp.putString("CaptureFilePath", captureFilePath);
			SendMessageToService(AppService.MSG_SEND_COMMAND, type, 0, temp);
		}
	}

	/**
	 * Audio calls skip the headset check, so turning the speaker on always succeeds there.
	 */
	private void toggleSpeakerState() {
		speakerState = (speakerState + 1) % 2;
		boolean CheackHeadSet = true;

		if (!bRunVideo) // if this is audio call no need to cheack headset
			CheackHeadSet = false;

		setSpeakerState(CheackHeadSet);
	}

	/**
	 * Applies speakerState to the AudioManager and may change it. A headset blocks turning the
	 * speaker on when checked, and a video call without a headset keeps the speaker on, for
	 * example state 0 with no headset is set back to 1. The result is sent to the service only
	 * while connected, and the audio layout button is redrawn.
	 */
	private void setSpeakerState(boolean CheakHeadSet) {

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (speakerState == 1) {
			if (!CheakHeadSet) {// Force to go to speaker
				Log.i(LOG_TAG, " setSpeakerState on force");
				am.setSpeakerphoneOn(true);
			} else if (!am.isWiredHeadsetOn()) {// can only go to speaker if no headset
				Log.i(LOG_TAG, " setSpeakerState on no-headset");
				am.setSpeakerphoneOn(true);
			} else { // there is a headset
				Log.i(LOG_TAG, " setSpeakerState off since headset is plugged");
				speakerState = 0;
				am.setSpeakerphoneOn(false);
			}
		} else {
			if (!bRunVideo) { // mute speaker in audio call
				Log.i(LOG_TAG, " setSpeakerState off in audio call");
				am.setSpeakerphoneOn(false);
			} else if (CheakHeadSet && !am.isWiredHeadsetOn()) {
				// If in video call and no headset
				// we cant turn speaker off since the user will hear voice at the earphone
				Log.i(LOG_TAG, "can not setSpeakerState to off , video call and no headset");
				speakerState = 1;
				am.setSpeakerphoneOn(true);
			} else {
				Log.i(LOG_TAG, "setSpeakerState to off ,in video call ");
				speakerState = 0;
				am.setSpeakerphoneOn(false);
			}
		}

		if (bConnected) {
			Bundle temp = new Bundle();
			Log.i(LOG_TAG, "setSpeakerState MSG_SEND_COMMAND speakerState=" + speakerState);
			temp.putString("Command", "Speaker");
			SendMessageToService(AppService.MSG_SEND_COMMAND, speakerState, 0, temp);
		}
		if (!bRunVideo) {
			ImageButton btn = (ImageButton) findViewById(R.id.ButtonSpeaker);
			if (speakerState == 1) {
				btn.setBackgroundResource(R.drawable.button_pressed);
				btn.setImageResource(R.drawable.speakerphone_sel);
			} else {
				btn.setBackgroundResource(R.drawable.incall_btn);
				btn.setImageResource(R.drawable.speakerphone);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Video-call calling controls
	// -- they are causing actions on the service layer, and while at it they
	// are also updating UI

	private void MuteUnmuteVideo(boolean bIsMuteVideo) {
		// Does nothing before the call connects; the state and the indicator change only together
		// with the command.
		if (bConnected) {

			int muteValue = bIsMuteVideo ? 1 : 0;
			Bundle temp = new Bundle();
			temp.putString("Command", "MuteVideo");
			SendMessageToService(AppService.MSG_SEND_COMMAND, muteValue, 0, temp);
			setMuteVideoState(bIsMuteVideo);
		}
	}

	/**
	 * An audio or receive-only call asks to upgrade to video and forces landscape first if needed;
	 * any other video call asks to reduce to audio.
	 */
	private void UpgradeCall() {
		Bundle temp = new Bundle();
		if (!bRunVideo || (bRunVideo && mVideoDirection == CallVideoDirection.InOnly)) {
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				getResources().getConfiguration().orientation = Configuration.ORIENTATION_LANDSCAPE;
				setVideoMode(true);
			}
			temp.putString("Command", "UpgradeToVideo");
			SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
		} else {
			temp.putString("Command", "ReduceToAudio");
			SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
		}
	}

	private void toggleMuteAudioState() {
		isMuteAudio = !isMuteAudio;
		MuteUnmuteAudio(isMuteAudio);
	}

	/**
	 * The menu part needs onCreateOptionsMenu to have run; the button part applies only to the
	 * audio layout.
	 */
	private void setMuteAudioState(boolean MuteAudioState) {
		isMuteAudio = MuteAudioState;

		if (mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.mute_audio);
			if (isMuteAudio) {
				item.setTitle(R.string.unmute_audio);
				item.setIcon(R.drawable.menu_unmute_audio);
			} else {
				item.setTitle(R.string.mute_audio);
				item.setIcon(R.drawable.menu_mute_audio);
			}
		}

		if (!bRunVideo) {
			ImageButton btn = (ImageButton) findViewById(R.id.ButtonMute);
			if (isMuteAudio) {
				btn.setBackgroundResource(R.drawable.button_pressed);
				btn.setImageResource(R.drawable.call_mute_sel);
			} else {
				btn.setBackgroundResource(R.drawable.incall_btn);
				btn.setImageResource(R.drawable.call_mute);
			}
		}

	}

	/**
	 * Before connection the toggle is ignored, so isMuteVideo never changes.
	 */
	private void toggleMuteVideoState() {
		if (bConnected) {
			isMuteVideo = !isMuteVideo;
			MuteUnmuteVideo(isMuteVideo);
		}
	}

	/**
	 * When connected and not yet in the background, tells the service (arg1 1), stops the software
	 * camera and drops the surface references. Before connection it only sets the flag, which
	 * MSG_CALL_CONNECTED acts on later.
	 */
	private void setBackgroundState_Go2Background() {
		Log.d(LOG_TAG, "setBackgroundState @@@@@@@@@@@@@@@@@@@@@@@ Go2Background");
		if (bConnected) {
			if (!bInBackground) {
				Log.d(LOG_TAG, "setBackgroundState Go2Background Conncted");
				Bundle temp = new Bundle();
				temp.putString("Command", "setBackgroundState");
				SendMessageToService(AppService.MSG_SEND_COMMAND, 1, 0, temp);
				bInBackground = true;

				if (bRunVideo) {
					if (UseJavaCamera()) {
						stopCamera();
					}

					if (mHolder != null) {
						mHolder.removeCallback(this);
					}
					mLocalVideoSurface = null;
					mRemoteVideoSurface = null;
					mSurface = null;
					rSurface = null;
				}
			}
		} else {
			bInBackground = true;
		}

	}

	/**
	 * Tells the service (arg1 0), re-checks the speaker against the headset and restarts the
	 * camera; bInBackground stays set until surfaceCreated sees both surfaces.
	 */
	private void setBackgroundState_Go2Foreground() {
		Log.d(LOG_TAG, "setBackgroundState @@@@@@@@@@@@@@@@@@@@@@@ Go2Foreground");
		if (bConnected) {// check if need to connect video
			Log.d(LOG_TAG, "setBackgroundState Go2Foreground connected");
			Bundle temp = new Bundle();
			temp.putString("Command", "setBackgroundState");
			SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
			setSpeakerState(true);// turn on speaker in case of headset plugged in
			if (bRunVideo) {
				if (UseJavaCamera()) {
					restartJavaCamera(CameraWidth, CameraHeight);
				}
			}
		}
	}

	/**
	 * Uses mMenu without a null check, so it must run after the menu exists. The mute video item
	 * is shown only when storage allows video and the call sends video, that is, not audio and not
	 * InOnly.
	 */
	private void SetVideoUpgradeState() {
		MenuItem menuItem = mMenu.findItem(R.id.mute_video);
		if (!mStorage.isUseVideo())
			menuItem.setVisible(false);
		else if (!bRunVideo || (bRunVideo && mVideoDirection == CallVideoDirection.InOnly)) {
			menuItem.setVisible(false);
		} else {
			menuItem.setVisible(true);
		}
	}

	private void setMuteVideoState(boolean bIsMuteVideo) {
		if (mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.mute_video);
			if (bIsMuteVideo) {
				item.setTitle(R.string.unmute_video);
				item.setIcon(R.drawable.menu_unmute_video);
			} else {
				item.setTitle(R.string.mute_video);
				item.setIcon(R.drawable.menu_mute_video);
			}
		}

		View indicator = findViewById(R.id.localMuteVideoIndicator);
		indicator.setVisibility(bIsMuteVideo ? View.VISIBLE : View.INVISIBLE);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// calling dialog

	ImageView iconan;
	AnimationDrawable iconAnimation = null;

	/**
	 * Dismisses and then removes the dialog, so the next showDialog builds it afresh through
	 * onCreateDialog.
	 */
	private void CloseCallingDialog() {
		if (dialogCalling != null) {
			if (iconAnimation != null) {
				iconAnimation.stop();
			}
			if (animTimer != null) {
				animTimer.cancel();
			}

			dialogCalling = null;
			dismissDialog(R.layout.calling);
			removeDialog(R.layout.calling);
		}

	}

	/**
	 * The dialog id is the layout resource id, and the dialog cannot be cancelled by back.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = new Dialog(this);
		dialog.setContentView(id);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Captures the dialog during showDialog, so raiseCallingDialog can look up its views right
	 * after that call.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		dialogCalling = dialog;
	}

	/**
	 * Video calls use the calling dialog and always reset to speaker on and unmuted; audio calls
	 * wire the layout buttons and keep mute and speaker state only for a connected call. The
	 * animation drawable is set once and started by a timer task 10 ms later.
	 */
	private void raiseCallingDialog(String message, boolean animate) {
		TextView callingText;
		if (bRunVideo) {
			showDialog(R.layout.calling);

			Button cancelBut = (Button) dialogCalling.findViewById(R.id.ButtonCancel);
			cancelBut.setOnClickListener(this);
			callingText = (TextView) dialogCalling.findViewById(R.id.TextCalling);
			iconan = (ImageView) dialogCalling.findViewById(R.id.IconAnim);

			speakerState = 1;
			setSpeakerState(true);
			isMuteAudio = false;
			setMuteAudioState(isMuteAudio);

		} else {
			((ImageButton) findViewById(R.id.ButtonDrop)).setOnClickListener(this);
			((ImageButton) findViewById(R.id.ButtonMute)).setOnClickListener(this);

			// A connected call shown again keeps its mute and speaker state; a new one starts
			// unmuted with the speaker on.
			isMuteAudio = isMuteAudio && bConnected;
			setMuteAudioState(isMuteAudio);

			((ImageButton) findViewById(R.id.ButtonSpeaker)).setOnClickListener(this);
			speakerState = bConnected ? speakerState : 1;
			setSpeakerState(true);

			callingText = (TextView) findViewById(R.id.TextRemote);
			iconan = (ImageView) findViewById(R.id.IconAnim);
		}

		if (message != null)
			callingText.setText(message);

		if (animate) {

			if (iconAnimation == null) {
				iconan.setBackgroundResource(R.anim.rv_spin);
				iconAnimation = (AnimationDrawable) iconan.getBackground();
			}

			animTimer = new Timer();
			Log.i(LOG_TAG, "schedule AnimTask");
			animTimer.schedule(new AnimTask(), 10);
		}
	}

	// starts the calling animation once, shortly after the dialog is shown
	class AnimTask extends TimerTask {
		@Override
		public void run() {
			Log.i(LOG_TAG, "AnimTask.run()");
			iconAnimation.start();
			// Cancels itself so the one-shot task is not kept.
			cancel();
		}
	}

	/**
	 * Animates while ringing; once connected it shows the connected text, a static icon and the
	 * dial pad.
	 */
	private void showAudioCall() {
		raiseCallingDialog(strRemoteName, !bConnected);

		if (bConnected) {
			((TextView) findViewById(R.id.CallStatus)).setText(R.string.connected_audio_only);
			if (iconAnimation != null)
				iconAnimation.stop();
			if (animTimer != null)
				animTimer.cancel();
			iconan.setBackgroundResource(R.drawable.devise_ipela);
			enableExtraButtons();
		}
	}

	/**
	 * Fits newWidth by newHeight into the root view, or into a quarter of it for the local
	 * preview, keeping the aspect ratio. Example: remote 640x480 on a 1280x720 root gives 720*640
	 * < 1280*480, so 960x720; local 1280x720 gets a 320x180 box and comes out 320x180.
	 */
	private void onMsgConfigureSurface(int newWidth, int newHeight, RvV2oipMediaDirection direction) {
		View videoSurface = (direction == RvV2oipMediaDirection.TRANSMITTER) ? mLocalVideoSurface
				: mRemoteVideoSurface;
		if (null == videoSurface) {
			Log.e(LOG_TAG, "NEW_CONFIGURE_SURFACE: " + direction
					+ " video surface is not initialized");
			return;
		}
		if (direction == RvV2oipMediaDirection.TRANSMITTER
				&& (mCurrentRotation == 90 || mCurrentRotation == 270)) {
			int t = newWidth;
			newWidth = newHeight;
			newHeight = t;
		}
		int maxWidth = videoSurface.getRootView().getWidth(), maxHeight = videoSurface.getRootView()
				.getHeight();
		Log.i(LOG_TAG, "NEW_CONFIGURE_SURFACE: " + direction + " new is " + newWidth + " x "
				+ newHeight + " max is " + maxWidth + " x " + maxHeight);

		// the local preview takes a quarter of the screen
		if (direction == RvV2oipMediaDirection.TRANSMITTER) {
			maxWidth /= 4;
			maxHeight /= 4;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoSurface
				.getLayoutParams();
		Log.i(LOG_TAG, "NEW_CONFIGURE_SURFACE: " + direction + " current is " + params.width
				+ "x" + params.height + "; new is " + newWidth + "x" + newHeight + "; max is "
				+ maxWidth + "x" + maxHeight + " fix "
				+ (maxHeight * newWidth > maxWidth * newHeight ? "width" : "height"));

		int height = params.height;
		int width = params.width;

		// Compares the aspect ratios by cross-multiplying, so no division by zero happens here.
		if (maxHeight * newWidth < maxWidth * newHeight) {
			width = maxHeight * newWidth / newHeight;
			height = maxHeight;
			Log.i(LOG_TAG, "NEW_CONFIGURE_SURFACE: full height, padding on right");
		} else {
			height = maxWidth * newHeight / newWidth;
			width = maxWidth;
			Log.i(LOG_TAG, "NEW_CONFIGURE_SURFACE: full height, padding on bottom");
		}

		// Unchanged params return early, which avoids a needless layout pass.
		if ((params.width == width) && (params.height == height)) {
			Log.i(LOG_TAG, "NEW_CONFIGURE_SURFACE: nothing to do");
			return;
		}

		params.width = width;
		params.height = height;
		// Remote video is pinned top-left and centred vertically by its top margin; the local
		// preview is pinned top-right.
		if (direction == RvV2oipMediaDirection.RECEIVER) {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.topMargin = (maxHeight - height) / 2;
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}

		Log.i(LOG_TAG, "NEW_CONFIGURE_SURFACE: " + direction + " setting to " + params.width
				+ "x" + params.height);
		videoSurface.setLayoutParams(params);
	}

	/**
	 * Handles every message the service sends this activity, changing the shared call flags and
	 * the UI.
	 */
	@Override
	void messageHandler(Message msg) {
		Log.i(LOG_TAG, "IncomingHandler: " + msg.what);
		switch (msg.what) {

		case AppService.MSG_SET_VALUE:
			Log.i(LOG_TAG, "IncomingHandler: MSG_SET_VALUE");
			break;

		case AppService.MSG_MESSAGE_RECIEVED:
		case AppService.MSG_MESSAGE_SEND_ERROR: // instant messages changed
			// Refreshes the message list on a new thread, because updateMessages sleeps before
			// posting to the UI.
			new Thread(new Runnable() {
				@Override
				public void run() {
					updateMessages();
				}
			}).start();
			break;

		case AppService.MSG_SEND_DIALTONE:
			Log.i(LOG_TAG, "IncomingHandler: MSG_SEND_DIALTONE");
			// Ignored once connected or closing. The remote name is kept for showAudioCall.
			if (bConnected || bClosing)
				break;

			strRemoteName = (String) msg.obj;
			raiseCallingDialog((String) msg.obj, true);

			break;

		case AppService.MSG_CALL_WAITING: {
			String callerName = ((Bundle) msg.obj).getString("CallerName");
			Log.i(LOG_TAG, "IncomingHandler: MSG_CALL_WAITING " + callerName);
			Button butAccept = (Button) findViewById(R.id.ButtonAccept);
			butAccept.setOnClickListener(this);
			Button butReject = (Button) findViewById(R.id.ButtonReject);
			butReject.setOnClickListener(this);

			TextView title = (TextView) findViewById(R.id.InCallTitle);
			title.setText(R.string.waiting_call);
			if (null != callerName) {
				TextView callerText = (TextView) findViewById(R.id.TextCaller);
				callerText.setText(callerName);
			}
			findViewById(R.id.InCallDialog).setVisibility(View.VISIBLE);
			// Plays the waiting tone at volume 100 on the voice call stream until Accept or the
			// disconnect message releases it.
			mWaitingTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
			mWaitingTone.startTone(ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING);
		}
		break;

		case AppService.MSG_CALL_DISCONNECTED: // close the incoming-call and hold dialogs
			if (mWaitingTone != null)
				mWaitingTone.release();
			findViewById(R.id.InCallDialog).setVisibility(View.INVISIBLE);
			findViewById(R.id.HoldDialog).setVisibility(View.INVISIBLE);
			break;

		// Clears both hold flags, closes the calling dialog and sends a pending audio mute.
		case AppService.MSG_CALL_CONNECTED:
			Log.i(LOG_TAG, "IncomingHandler: MSG_CALL_CONNECTED start bInBackground = " + bInBackground);
			bConnected = true;
			isRemoteHold = false;
			isLocalHold = false;
			strRemoteName = (String) msg.obj;

			if (dialogCalling != null) {
				if (iconAnimation != null)
					iconAnimation.stop();
				if (animTimer != null)
					animTimer.cancel();
				dialogCalling = null;
				dismissDialog(R.layout.calling);
				removeDialog(R.layout.calling);
			}

			// A mute chosen before the call connected is sent now, in the background too.
			if (bSendMuteAfterConnection) {
				int muteValue = isMuteAudio ? 1 : 0;
				Bundle temp = new Bundle();
				temp.putString("Command", "MuteAudio");
				SendMessageToService(AppService.MSG_SEND_COMMAND, muteValue, 0, temp);
			}

			// bInBackground is cleared first because Go2Background only acts when it is false;
			// this sends the background state now that the call is connected.
			if (bInBackground) {
				Log.i(LOG_TAG, "IncomingHandler: MSG_CALL_CONNECTED while in backgound");
				bInBackground = false;
				setBackgroundState_Go2Background();
			} else {
				// Video calls start with the speaker on and video unmuted; audio calls switch to
				// the audio layout.
				if (bRunVideo) {
					isMuteVideo = false;
					speakerState = 1;
					setSpeakerState(true);
				} else {
					setAudioSurface();
					setSpeakerState(true); // Audio calls should start with speaker on
				}

				Bundle temp = new Bundle();
				temp.putString("Command", "setBackgroundState");
				// bInBackground is false on this branch, so arg1 is 0.
				int BackgroundState = bInBackground ? 1 : 0;
				SendMessageToService(AppService.MSG_SEND_COMMAND, BackgroundState, 0, temp);

				findViewById(R.id.HoldDialog).setVisibility(View.INVISIBLE);
				Log.i(LOG_TAG, "IncomingHandler: MSG_CALL_CONNECTED finish");
			}
			break;

		case AppService.MSG_VIDEO_ACTIVITY_SET_SPEAKER: {
			// The value comes from the service, so the headset check is skipped and it is applied
			// as given.
			speakerState = msg.arg1;
			boolean CheackHeadSetState = false;
			setSpeakerState(CheackHeadSetState);
			break;
		}

		// arg1 == 1 also closes the calling dialog; arg2 == 1 asks the service to restart after
		// finish has been called.
		case AppService.MSG_CLOSE_VIDEO_ACTIVITY:
			Log.i(LOG_TAG, "IncomingHandler: MSG_CLOSE_VIDEO_ACTIVITY");
			if (msg.arg1 == 1) {
				CloseCallingDialog();
			}
			bClosing = true;

			if (bRunVideo && !bInBackground) {
				if (mHolder != null) {
					mHolder.removeCallback(this);
				}
				if (rHolder != null) {
					rHolder.removeCallback(this);
				}
				if (mCamera != null) {
					stopCamera();
				}
				bRunVideo = false;
			}
			finish();
			if (msg.arg2 == 1) {
				SendMessageToService(AppService.MSG_SERVICE_RESTART, 0, 0, null);
			}
			break;

		// arg1 == 1 requests video. Video to video restarts the camera, video to audio swaps
		// layouts and stops the camera, audio to video shows the video layout in landscape, and
		// audio to audio does nothing. MSG_SURFACE_READY is sent in every case.
		case AppService.MSG_CALL_SET_AUDIO_VIDEO_SURFACE: { // switch between audio and video surfaces
			Log.d(LOG_TAG, " MSG_CALL_SET_AUDIO_VIDEO_SURFACE");
			boolean newSurfaceVideoType = (msg.arg1 == 1);
			Log.d(LOG_TAG, " MSG_CALL_SET_AUDIO_VIDEO_SURFACE bRunVideo = " + bRunVideo
					+ " newSurfaceVideoType= " + newSurfaceVideoType);
			if (bRunVideo) {
				if (newSurfaceVideoType) {
					Log.d(LOG_TAG, " MSG_CALL_SET_AUDIO_VIDEO_SURFACE restart video");
					if (UseJavaCamera()) {
						restartJavaCamera(CameraWidth, CameraHeight);
					}

				} else {
					Log.d(LOG_TAG, " MSG_CALL_SET_AUDIO_VIDEO_SURFACE  change from video to audio ");
					setAudioSurface();
					if (UseJavaCamera()) {
						stopCamera();

					}
					bRunVideo = false;
				}
			} else { // this is audio
				if (newSurfaceVideoType) {// no camera to stop
					Log.d(LOG_TAG, " MSG_CALL_SET_AUDIO_VIDEO_SURFACE  change from audio to video ");
					bRunVideo = true;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					findViewById(R.id.layout_audiocall).setVisibility(View.INVISIBLE);
					if (UseJavaCamera()) {
						restartJavaCamera(CameraWidth, CameraHeight);
					}
				} else { // audio - nothing to do
					Log.d(LOG_TAG,
							" MSG_CALL_SET_AUDIO_VIDEO_SURFACE restart audio -- do nothing");
				}
			}
			SendMessageToService(AppService.MSG_SURFACE_READY, 0, 0, null);
			break;
		}

		// arg1 == 1 marks a local hold, anything else a remote one; arg2 == 1 also shows the hold
		// dialog. The software camera stops for either kind of hold.
		case AppService.MSG_CALL_HELD: {
			boolean bLocalHold = (msg.arg1 == 1);
			boolean bActiveHold = (msg.arg2 == 1);

			if (msg.arg1 == 1)
				isLocalHold = true;
			else
				isRemoteHold = true;

			if (UseJavaCamera()) {
				stopCamera();
				Log.i(LOG_TAG, "MSG_CALL_HELD stop camera");
			}

			if (isLocalHold)
				findViewById(R.id.localHoldIndicator).setVisibility(View.VISIBLE);
			if (isRemoteHold)
				findViewById(R.id.remoteHoldIndicator).setVisibility(View.VISIBLE);

			if (bActiveHold) {
				TextView holdText = (TextView) findViewById(R.id.HoldText);
				if (bLocalHold)
					holdText.setText(R.string.hold_local);
				else
					holdText.setText(R.string.hold_remote);

				findViewById(R.id.HoldDialog).setVisibility(View.VISIBLE);
			}
			break;
		}

		// Clears one side; the text then names the hold still active, and the dialog is hidden
		// only when neither remains.
		case AppService.MSG_CALL_UNHELD: {
			boolean bLocalHold = (msg.arg1 == 1);
			boolean bActiveHold = (msg.arg2 == 1);

			if (msg.arg1 == 1)
				isLocalHold = false;
			else
				isRemoteHold = false;

			if (!isLocalHold)
				findViewById(R.id.localHoldIndicator).setVisibility(View.INVISIBLE);
			if (!isRemoteHold)
				findViewById(R.id.remoteHoldIndicator).setVisibility(View.INVISIBLE);

			TextView holdText = (TextView) findViewById(R.id.HoldText);
			if (isLocalHold)
				holdText.setText(R.string.hold_local);
			else if (isRemoteHold)
				holdText.setText(R.string.hold_remote);
			else
				findViewById(R.id.HoldDialog).setVisibility(View.INVISIBLE);
			break;
		}

		case AppService.MSG_CHANNEL_MUTED: { // mute state reported by the service
			// arg2 == 0 reports a remote mute, kept for the call info panel. Any other value
			// updates the local indicator for the channel in msg.obj.
			boolean bRemoteMute = (msg.arg2 == 0);
			RvV2oipMediaType channel = (RvV2oipMediaType) msg.obj;
			boolean bMuted = (msg.arg1 == 1);
			if (bRemoteMute)
			{
				if (channel == RvV2oipMediaType.AUDIO)
					isRemoteMuteAudio = bMuted;
				else if (channel == RvV2oipMediaType.VIDEO)
					isRemoteMuteVideo = bMuted;
			}
			else
			{
				if (channel == RvV2oipMediaType.AUDIO)
				{
					isMuteAudio = bMuted;
					View indicator = findViewById(R.id.localMuteAudioIndicator);
					indicator.setVisibility(bMuted ? View.VISIBLE : View.INVISIBLE);
				}
				else if (channel == RvV2oipMediaType.VIDEO)
				{
					isMuteVideo = bMuted;
					View indicator = findViewById(R.id.localMuteVideoIndicator);
					indicator.setVisibility(bMuted ? View.VISIBLE : View.INVISIBLE);
				}
			}

			// re-apply the layout of the visible remote surface
			if (mRemoteVideoSurface != null
					&& mRemoteVideoSurface.getVisibility() == AppSurfaceView.VISIBLE) {
				// Setting the same params again requests a new layout of the remote view.
				mRemoteVideoSurface.setLayoutParams(mRemoteVideoSurface.getLayoutParams());
			}
			break;
		}

		case AppService.MSG_MUTE_CHANNEL: {
			// Runs the same mute paths as the UI, so before connection audio only flips the
			// pending flag and video is ignored.
			RvV2oipMediaType channel = (RvV2oipMediaType) msg.obj;
			if (channel == RvV2oipMediaType.AUDIO)
				MuteUnmuteAudio(msg.arg1 == 1);
			else if (channel == RvV2oipMediaType.VIDEO)
				MuteUnmuteVideo(msg.arg1 == 1);
			break;
		}

		// Idle, Completed and Failed close the calling dialog; CallingC raises it for the transfer
		// target named in msg.obj.
		case AppService.MSG_TRANSFER_STATE: {
			RvV2oipTransferState transferState = RvV2oipTransferState.set(msg.arg2);
			Log.i(LOG_TAG, "IncomingHandler: MSG_TRANSFER_STATE " + transferState);
			strRemoteName = (String) msg.obj;

			switch (transferState) {
			case Idle:
			case Completed:
			case Failed:
				UpdateTransferMenu(false);
				if (dialogCalling != null) {
					dismissDialog(R.layout.calling);
					removeDialog(R.layout.calling);
					dialogCalling = null;
				}
				break;
			case CallingC:
				raiseCallingDialog((String) msg.obj, true);
				UpdateTransferMenu(true);
				break;
			default:
				break;
			}
		}
		break;

		case AppService.MSG_OUTGOING_CALL: {
			Bundle temp = (Bundle) msg.obj;
			raiseCallingDialog(temp.getString("uri"), true);
		}
		break;

		case 148: { // limited mode
			// The flag lets onResume show the banner again on a new layout.
			mShowLimited = true;
			TextView tv = (TextView) findViewById(R.id.limitedMessage);
			tv.setVisibility(View.VISIBLE);
		}
		break;

		case 147: { // drop call
			dropCall();
		}
		break;

		// Switches to video in landscape and sets the global flag, so a new instance also starts
		// in video. Downgrade flags are cleared only for the directions the new video direction
		// covers, and the surfaces are rebuilt only when the layout has a remote view.
		case AppService.MSG_CALL_VIDEO_UPGRADED: {
			Bundle upgrade = (Bundle) msg.obj;
			mVideoDirection = CallVideoDirection.set(upgrade.getInt("NewDirection"));
			Log.i(LOG_TAG, "IncomingHandler: MSG_CALL_VIDEO_UPGRADED " + mVideoDirection);

			getResources().getConfiguration().orientation = Configuration.ORIENTATION_LANDSCAPE;
			setVideoMode(true);
			bRunVideo = true;
			GlobalStorage.bVideoActUseVideo = true;
			switch (mVideoDirection) {
			case InOut:
				mRemoteVideoDowngraded = false;
				mLocalVideoDowngraded = false;
				break;
			case InOnly:
				mRemoteVideoDowngraded = false;
				break;
			case OutOnly:
				mLocalVideoDowngraded = false;
				break;
			default:
				break;
			}

			View v = findViewById(R.id.layout_audiocall);
			if (v != null)
				v.setVisibility(AppSurfaceView.INVISIBLE);
			v = findViewById(R.id.remotevideosurface);
			if (v != null)
				setVideoSurface();
			ShowUpgradeToast();
		}
		break;

		case AppService.MSG_CALL_VIDEO_DOWNGRADED: {
			Bundle temp = (Bundle) msg.obj;
			// NONE turns the call into audio; TRANSMITTER keeps only sending, so the remote view
			// is hidden; RECEIVER keeps only receiving, so the local view is hidden. The partial
			// cases change state only in software mode, and the toast always shows.
			RvV2oipMediaDirection eNewDirection = RvV2oipMediaDirection.set(temp.getInt("NewDirection"));
			Log.i(LOG_TAG, "IncomingHandler: MSG_CALL_VIDEO_DOWNGRADED " + eNewDirection);

			if (bRunVideo) {

				if (eNewDirection == RvV2oipMediaDirection.NONE) {
					Log.d(LOG_TAG, " MSG_CALL_VIDEO_DOWNGRADED  change from video to audio ");
					if (UseJavaCamera()) {
						setAudioSurface();

						stopCamera();
					}
					bRunVideo = false;
					mRemoteVideoDowngraded = true;
					mLocalVideoDowngraded = true;
					mVideoDirection = CallVideoDirection.None;
				} else if (eNewDirection == RvV2oipMediaDirection.TRANSMITTER) {
					if (UseJavaCamera()) {
						if (rHolder != null) {
							rHolder.removeCallback(this);
						}
						if (mRemoteVideoSurface != null) // dropped while in the background
							mRemoteVideoSurface.setVisibility(View.INVISIBLE);
						mRemoteVideoDowngraded = true;
						mVideoDirection = CallVideoDirection.OutOnly;
					}
				} else if (eNewDirection == RvV2oipMediaDirection.RECEIVER) {
					if (UseJavaCamera()) {
						if (mHolder != null) {
							mHolder.removeCallback(this);
						}
						if (mLocalVideoSurface != null) // dropped while in the background
							mLocalVideoSurface.setVisibility(View.INVISIBLE);
						mLocalVideoDowngraded = true;
						mVideoDirection = CallVideoDirection.InOnly;
					}
				}
			}
			ShowDowngradeToast();
		}
		break;

		case AppService.MSG_SET_VIDEO_DIRECTION:
			mVideoDirection = (CallVideoDirection) msg.obj;
			break;

		case AppService.MSG_CALL_INFO:
			Log.i(LOG_TAG, "IncomingHandler: MSG_CALL_INFO");
			onMsgCallInfo((RvV2oipCallInfo) msg.obj);
			break;

		// For the local side in software mode, the camera restarts when it is absent, the size
		// differs or this is the first message, and the size the camera really took replaces the
		// requested one. Otherwise the size is only recorded before laying out the view.
		case AppService.MSG_VIDEO_ACTIVITY_CONFIGURE_SURFACE: {
			Bundle temp = (Bundle) msg.obj;
			int newWidth = temp.getInt("width");
			int newHeight = temp.getInt("height");
			RvV2oipMediaDirection direction = RvV2oipMediaDirection.set(temp.getInt("direction"));
			View videoSurface = (direction == RvV2oipMediaDirection.TRANSMITTER) ? mLocalVideoSurface
					: mRemoteVideoSurface;
			if (null == videoSurface) {
				Log.e(LOG_TAG, "CONFIGURE_SURFACE: " + direction + " video surface is not initialized");
				break;
			}
			if (direction == RvV2oipMediaDirection.TRANSMITTER) {
				if (UseJavaCamera()) {
					if (mCamera == null || CameraWidth != newWidth || CameraHeight != newHeight
							|| mFirstConfigureSurface) {
						mFirstConfigureSurface = false;
						restartJavaCamera(newWidth, newHeight);
					}
					newWidth = CameraWidth;
					newHeight = CameraHeight;
				} else {
					CameraWidth = newWidth;
					CameraHeight = newHeight;
				}
			} else {
				mRemoteWidth = newWidth;
				mRemoteHeight = newHeight;
			}
			onMsgConfigureSurface(newWidth, newHeight, direction);
			break;
		}

		// Passes the delay to both views; a connected audio call that is not closing also brings
		// this activity to the front, reusing the existing instance.
		case AppService.MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY:
			Log.i(LOG_TAG, "MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY[" + msg.arg1 + "]");
			if (!isFinishing()) {
				if (mLocalVideoSurface != null) {
					mLocalVideoSurface.setDelay(msg.arg1);
				}
				if (mRemoteVideoSurface != null) {
					mRemoteVideoSurface.setDelay(msg.arg1);
				}
				if (!bRunVideo && !bClosing && bConnected) {
					Intent videoActInt = new Intent(this, VideoAct.class);
					videoActInt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					videoActInt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(videoActInt);
				}
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Skipped in the background. A null info hides the panel unless the showCallInfo preference is
	 * set. Otherwise the table is rebuilt with a header and divider, then one row and divider per
	 * stream found.
	 */
	private void onMsgCallInfo(RvV2oipCallInfo callInfo) {
		if (bInBackground) {
			return;
		}
		View callInfoView = findViewById(R.id.callInfo);
		if (callInfo == null) {
			Log.i(LOG_TAG, "IncomingHandler: MSG_CALL_INFO - txtCallInfo == null");
			boolean showCallInfo = GlobalStorage.mPrefs.getBoolean("showCallInfo", false);
			if (!showCallInfo && callInfoView != null) {
				TextView details = (TextView) findViewById(R.id.callDetails);
				details.setText("");
				callInfoView.setVisibility(View.INVISIBLE);
			}
			return;
		}

		TableLayout callMediaInfoView = (TableLayout) findViewById(R.id.callMediaInfo);

		if (callInfoView == null || callMediaInfoView == null) {
			Log.i(LOG_TAG, "IncomingHandler: MSG_CALL_INFO - txtCallInfo == null");
			return;
		}

		if (bRunVideo) {
			// Video layouts on root views taller than 720 pixels lift the panel with a 50 pixel
			// bottom margin.
			if (callInfoView.getRootView().getHeight() > 720) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) callInfoView
						.getLayoutParams();
				params.bottomMargin = 50;
				callInfoView.setLayoutParams(params);
			}
		} else {
			callMediaInfoView.setColumnCollapsed(3, true);
			callMediaInfoView.setColumnCollapsed(4, true);
		}
		callMediaInfoView.removeAllViews();
		callInfoView.setVisibility(View.VISIBLE);

		// Splits the duration in seconds into hours, minutes and seconds; 3725 gives 1, 62 - 60 =
		// 2 and 3725 - 3720 = 5, shown as "01:02:05".
		String duration = String.format(
				"%1$02d:%2$02d:%3$02d",
				TimeUnit.SECONDS.toHours(callInfo.getCallDuration()),
				TimeUnit.SECONDS.toMinutes(callInfo.getCallDuration())
				- TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(callInfo
						.getCallDuration())),
						callInfo.getCallDuration()
						- TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS
								.toMinutes(callInfo.getCallDuration())));

		StringBuilder txtCallInfo = new StringBuilder();
		txtCallInfo
		.append((callInfo.isOutgoing() ? "Outgoing " : "Incoming "))
		.append((callInfo.isAuthenticated() ? "authenticated " : ""))
		.append(callInfo.getCallProtocol())
		.append(" ")
		.append(callInfo.getCallType().toString().toLowerCase())
		.append(" call with ")
		.append(callInfo.getRemotePartyURI())
		.append("   |   Duration ")
		.append(duration);

		TextView details = (TextView) findViewById(R.id.callDetails);
		if (details != null) {
			details.setText(txtCallInfo.toString());
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		View mediaInfo = inflater.inflate(R.layout.media_info_item, null);
		callMediaInfoView.addView(mediaInfo);

		mediaInfo = inflater.inflate(R.layout.media_info_div, null);
		callMediaInfoView.addView(mediaInfo);

		// rows: local video, remote video (or presentation), local audio, remote audio
		for (int j = 0; j < 4; j++) {
			// Every row starts its scan at stream 0 and walks forward to the first stream of the
			// wanted type and direction; a null first stream ends the whole method.
			int i = 0;
			if (callInfo == null) {
				return;
			}

			RvV2oipMediaStreamInfo currInfo = callInfo.getMediaInfo().streamsStatsInfo[i];
			if (currInfo == null) {
				return;
			}
			if (j == 0) {
				while (currInfo != null
						&& (currInfo.getMediaType() != RvV2oipMediaType.VIDEO || currInfo
								.getDirection() != RvV2oipMediaDirection.TRANSMITTER)) {
					if (i < callInfo.getMediaInfo().getNumOfInfoStreams() - 1) {
						i++;
						currInfo = callInfo.getMediaInfo().streamsStatsInfo[i];
					} else {
						currInfo = null;
					}
				}
			} else if (j == 1) {
				// While the presentation channel is active, row 1 shows the received PNC stream in
				// place of remote video.
				if (mStorage.getIsPresentationChannelActive()) {
					while (currInfo != null
							&& (currInfo.getMediaType() != RvV2oipMediaType.PNC || currInfo
									.getDirection() != RvV2oipMediaDirection.RECEIVER)) {
						if (i < callInfo.getMediaInfo().getNumOfInfoStreams() - 1) {
							i++;
							currInfo = callInfo.getMediaInfo().streamsStatsInfo[i];
						} else {
							currInfo = null;
						}
					}
				} else {
					while (currInfo != null
							&& (currInfo.getMediaType() != RvV2oipMediaType.VIDEO || currInfo
									.getDirection() != RvV2oipMediaDirection.RECEIVER)) {
						if (i < callInfo.getMediaInfo().getNumOfInfoStreams() - 1) {
							i++;
							currInfo = callInfo.getMediaInfo().streamsStatsInfo[i];
						} else {
							currInfo = null;
						}
					}
				}
			} else if (j == 2) {
				while (currInfo != null
						&& (currInfo.getMediaType() != RvV2oipMediaType.AUDIO || currInfo
								.getDirection() != RvV2oipMediaDirection.TRANSMITTER)) {
					if (i < callInfo.getMediaInfo().getNumOfInfoStreams() - 1) {
						i++;
						currInfo = callInfo.getMediaInfo().streamsStatsInfo[i];
					} else {
						currInfo = null;
					}
				}
			} else if (j == 3) {
				while (currInfo != null
						&& (currInfo.getMediaType() != RvV2oipMediaType.AUDIO || currInfo
								.getDirection() != RvV2oipMediaDirection.RECEIVER)) {
					if (i < callInfo.getMediaInfo().getNumOfInfoStreams() - 1) {
						i++;
						currInfo = callInfo.getMediaInfo().streamsStatsInfo[i];
					} else {
						currInfo = null;
					}
				}
			}
			// A row with no matching stream is left out, together with its divider.
			if (currInfo == null) {
				continue;
			}

			mediaInfo = inflater.inflate(R.layout.media_info_item, null);

			TextView tv = (TextView) mediaInfo.findViewById(R.id.MediaType);
			tv.setText(currInfo.getMediaType().toString());

			tv = (TextView) mediaInfo.findViewById(R.id.MediaDirection);
			tv.setText(currInfo.getDirection().toString());

			tv = (TextView) mediaInfo.findViewById(R.id.MediaCodec);
			tv.setText(currInfo.getCodecType().toString());

			tv = (TextView) mediaInfo.findViewById(R.id.MediaFrameRate);
			tv.setText("");
			tv = (TextView) mediaInfo.findViewById(R.id.MediaFrameResolution);
			tv.setText("");
			if (currInfo.getMediaType() == RvV2oipMediaType.VIDEO
					|| currInfo.getMediaType() == RvV2oipMediaType.PNC) {
				// A frame rate or resolution of zero leaves the cell blank.
				if (0 != currInfo.getFrameRate()) {
					tv = (TextView) mediaInfo.findViewById(R.id.MediaFrameRate);
					tv.setText(currInfo.getFrameRate() + "");
				}

				if (0 != currInfo.getFrameWidth() || 0 != currInfo.getFrameHeight()) {
					tv = (TextView) mediaInfo.findViewById(R.id.MediaFrameResolution);
					tv.setText(currInfo.getFrameWidth() + "x" + currInfo.getFrameHeight());
				}
			}

			tv = (TextView) mediaInfo.findViewById(R.id.MediaBandwidth);
			// Bandwidth is divided by 1000 for the kbps display, for example 384000 shows as 384
			// kbps.
			tv.setText((currInfo.getBandwidth() / 1000) + " kbps");

			// packet loss comes in hundredths of a percent
			tv = (TextView) mediaInfo.findViewById(R.id.MediaPacketLossPercent);
			// Example: a value of 250 shows as "2.5%".
			tv.setText(currInfo.getPeriodicPacketLossPercent() / 100.0 + "%");

			tv = (TextView) mediaInfo.findViewById(R.id.MediaPacketLossTotal);
			tv.setText(currInfo.getTotalPacketLoss() + "");

			tv = (TextView) mediaInfo.findViewById(R.id.MediaJitter);
			tv.setText(currInfo.getJitter() + " ms");

			tv = (TextView) mediaInfo.findViewById(R.id.MediaFCs);
			tv.setText(currInfo.getFlowControlRequests() + "");

			tv = (TextView) mediaInfo.findViewById(R.id.MediaLastFC);
			tv.setText(currInfo.getFlowControlLastValue() + "");

			tv = (TextView) mediaInfo.findViewById(R.id.MediaIDRs);
			tv.setText(currInfo.getFastUpdateRequests() + "");

			tv = (TextView) mediaInfo.findViewById(R.id.MediaMute);
			tv.setText("");
			String muteString = "";

			// Downgraded video shows STOPPED; otherwise the matching mute flag shows MUTING for
			// sending streams and REMOTE MUTING for received ones.
			if(currInfo.getDirection() == RvV2oipMediaDirection.RECEIVER)
			{
				if(mRemoteVideoDowngraded && currInfo.getMediaType() == RvV2oipMediaType.VIDEO)
					muteString = "STOPPED";
				else if ((isRemoteMuteAudio && currInfo.getMediaType() == RvV2oipMediaType.AUDIO) || (isRemoteMuteVideo && currInfo.getMediaType() == RvV2oipMediaType.VIDEO))
					muteString = "REMOTE MUTING";
			}
			else if(currInfo.getDirection() == RvV2oipMediaDirection.TRANSMITTER)
			{
				if(mLocalVideoDowngraded && currInfo.getMediaType() == RvV2oipMediaType.VIDEO)
					muteString = "STOPPED";
				else if ((isMuteAudio && currInfo.getMediaType() == RvV2oipMediaType.AUDIO) || (isMuteVideo && currInfo.getMediaType() == RvV2oipMediaType.VIDEO))
					muteString = "MUTING";
			}

			if(!muteString.isEmpty())
			{
				tv = (TextView) mediaInfo.findViewById(R.id.MediaMute);
				// The label is rendered red through Html.fromHtml.
				tv.setText(Html.fromHtml("<font color='red'>" + muteString + "</font> " ));
			}

			callMediaInfoView.addView(mediaInfo);
			mediaInfo = inflater.inflate(R.layout.media_info_div, null);
			callMediaInfoView.addView(mediaInfo);
		}
	}


	// /////////////////////////////////////////////////////////////////////////////////
	// Toasts

	private void ShowDowngradeToast() {
		// Any direction other than InOnly or OutOnly gets the audio-only message.
		int textID;

		switch (mVideoDirection) {
		case InOnly:
			textID = R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_DOWNGRADED_TO_VIDEO_RECV_ONLY;
			break;
		case OutOnly:
			textID = R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_DOWNGRADED_TO_VIDEO_SEND_ONLY;
			break;
		default:
			textID = R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_DOWNGRADED_TO_AUDIO_ONLY;
			break;
		}
		Toast.makeText(this, textID, Toast.LENGTH_LONG).show();
	}

	private void ShowUpgradeToast() {
		int textID;

		// Directions other than InOut, InOnly and OutOnly show no toast.
		switch (mVideoDirection) {
		case InOut:
			textID = R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_UPGRADED_TO_VIDEO;
			break;
		case InOnly:
			textID = R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_UPGRADED_TO_VIDEO_RECEIVE_ONLY;
			break;
		case OutOnly:
			textID = R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_UPGRADED_TO_VIDEO_SEND_ONLY;
			break;
		default:
			return;
		}
		Toast.makeText(this, textID, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Video locks landscape; audio lets the sensor choose the orientation.
	 */
	private void setVideoMode(boolean isVideo) {
		bRunVideo = isVideo;

		if (isVideo)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * With the proximitySpeaker preference on, a reading at the sensor's maximum range, meaning
	 * nothing is near, turns the speaker on, and any nearer reading turns it off. Toggling only on
	 * a mismatch keeps repeated readings from flipping it back.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (GlobalStorage.mPrefs.getBoolean("proximitySpeaker", false)) {
			if ((event.values[0] == mProximity.getMaximumRange())) {
				if (speakerState == 0) {
					toggleSpeakerState();
				}
			} else {
				if (speakerState == 1) {
					toggleSpeakerState();
				}
			}
		}
	}

	/**
	 * Callback method defined in OnClickListener.
	 * <p/>
	 * Handles the call control buttons, the dial pad and the chat send button.
	 */
	@Override
	public void onClick(View v) {
		Log.d(LOG_TAG, "onClick");
		// Digit buttons only pick the tone here; one DTMF command is sent after the switch.
		char tone = '0';
		boolean bDigitBut = false;
		switch (v.getId()) {

		case R.id.ButtonSpeaker:
			Log.d(LOG_TAG, "ButtonSpeaker");
			toggleSpeakerState();
			break;

		case R.id.ButtonMute:
			Log.d(LOG_TAG, "ButtonMute");
			toggleMuteAudioState();
			break;

		case R.id.ButtonDrop:
		case R.id.ButtonCancel:
			Log.d(LOG_TAG, "ButtonDrop - disconnect call");
			dropCall();
			// The dialog is closed even when dropCall sent nothing, such as while closing.
			CloseCallingDialog();
			break;

		case R.id.ButtonReject: {
			Log.d(LOG_TAG, "onClick Reject");
			findViewById(R.id.InCallDialog).setVisibility(View.INVISIBLE);
			Bundle temp = new Bundle();
			temp.putString("Command", "Reject");
			temp.putInt("RejectCode", 486); // busy here
			SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
		}
		break;

		case R.id.ButtonAccept: {
			Log.d(LOG_TAG, "onClick Accept");
			findViewById(R.id.InCallDialog).setVisibility(View.INVISIBLE);
			if (mWaitingTone != null)
				mWaitingTone.release();
			Bundle temp = new Bundle();
			temp.putString("Command", "Accept");
			SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
		}
		break;

		case R.id.Button01:
			tone = '1';
			bDigitBut = true;
			break;
		case R.id.Button02:
			tone = '2';
			bDigitBut = true;
			break;
		case R.id.Button03:
			tone = '3';
			bDigitBut = true;
			break;
		case R.id.Button04:
			tone = '4';
			bDigitBut = true;
			break;
		case R.id.Button05:
			tone = '5';
			bDigitBut = true;
			break;
		case R.id.Button06:
			tone = '6';
			bDigitBut = true;
			break;
		case R.id.Button07:
			tone = '7';
			bDigitBut = true;
			break;
		case R.id.Button08:
			tone = '8';
			bDigitBut = true;
			break;
		case R.id.Button09:
			tone = '9';
			bDigitBut = true;
			break;
		case R.id.ButtonAsterisk:
			tone = '*';
			bDigitBut = true;
			break;
		case R.id.Button00:
			tone = '0';
			bDigitBut = true;
			break;
		case R.id.ButtonPound:
			tone = '#';
			bDigitBut = true;
			break;
		case R.id.chatSend: {
			// Sends the chat text as a UserData command and then clears the field.
			EditText et1 = (EditText) findViewById(R.id.editTextChat);
			Bundle temp = new Bundle();
			temp.putString("Command", "UserData");
			temp.putString("String", et1.getText().toString());
			SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
			et1.getText().clear();
		}
		break;

		default:
			break;
		}
		// The tone char goes out in arg1 as its character code, for example '5' as 53 and '#' as
		// 35.
		if (bDigitBut) {
			Bundle temp = new Bundle();
			temp.putString("Command", "DTMF");
			SendMessageToService(AppService.MSG_SEND_COMMAND, tone, 0, temp);
		}

	}

}
