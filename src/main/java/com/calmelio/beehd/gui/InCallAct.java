/*
 * Incoming-call screen that wakes the device, shows over the lock screen and keeps the screen on.
 * onCreate shows the last caller's name, starts an icon animation through a one-shot timer, rings
 * the default ringtone on loop when the ring volume is not zero, and binds to the service. Accept,
 * Reject and the back key send a "Command" bundle to the service and finish the activity.
 * messageHandler finishes when the call connects or the video activity closes. onDestroy releases
 * the player, unbinds, and detaches the drawables in the view tree.
 */
package com.calmelio.beehd.gui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.mobile.ep.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class InCallAct extends ClientActivity implements View.OnClickListener
{
	private final String LOG_TAG = this.getClass().getName();

	AnimationDrawable iconAnimation;
	ImageView iconan;

	private Timer timer;

	MediaPlayer mMediaPlayer = null;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(LOG_TAG, "OnCreate");

		// Must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// These flags let an incoming call turn the screen on and show above the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.incall);
		Button but = (Button) findViewById(R.id.ButtonAccept);
		but.setOnClickListener(this);
		Button but1 = (Button) findViewById(R.id.ButtonReject);
		but1.setOnClickListener(this);

		// Without a stored caller name, the layout's default text stays.
		if (GlobalStorage.strLastInCallerName != null)
		{
			TextView callerText = (TextView) findViewById(R.id.TextCaller);
			callerText.setText(GlobalStorage.strLastInCallerName);
		}

		//anim
		iconan = (ImageView)findViewById(R.id.InCallIconAnim);
		iconan.setBackgroundResource(R.anim.rv_spin);
		iconAnimation = (AnimationDrawable) iconan.getBackground();

		timer = new Timer();		
		Log.i(LOG_TAG, "schedule AnimTask");
		// Starts the animation 100 ms after creation instead of inside onCreate, on the UI thread.
		// The task ends its timer after one run.
		class AnimTask extends TimerTask
		{
			@Override
			public void run() {
				Log.i(LOG_TAG, "AnimTask.run()");
				runOnUiThread(new Runnable() {
					public void run() {
						iconAnimation.start();
					}
				});
				timer.cancel();
			}
		}		
		timer.schedule(new AnimTask(), 100);
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// Throughout this class, a null mMediaPlayer means nothing is ringing. Any setDataSource
		// or prepare failure releases the player and falls back to null, and every later use
		// checks for it.
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(InCallAct.this, alert);
		} catch (IllegalArgumentException e1) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			e1.printStackTrace();
		} catch (SecurityException e1) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			e1.printStackTrace();
		} catch (IOException e1) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			e1.printStackTrace();
		}

		// Speakerphone is switched on before the volume check, so it stays on even when the ring
		// volume is zero and nothing plays.
		if(mMediaPlayer != null)
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (!audioManager.isWiredHeadsetOn())
				audioManager.setSpeakerphoneOn(true);


			// At zero ring volume the player is released and the call rings silently.
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0)
			{
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mMediaPlayer.setLooping(true);	
			}
			else
			{
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		// The stream type set above must come before prepare for it to take effect.
		if(mMediaPlayer != null) {
			try {
				mMediaPlayer.prepare();
			} catch (IllegalStateException e) {
				mMediaPlayer.release();
				mMediaPlayer = null;
				e.printStackTrace();
			} catch (IOException e) {
				mMediaPlayer.release();
				mMediaPlayer = null;
				e.printStackTrace();
			}
		}
		if(mMediaPlayer != null)
			mMediaPlayer.start();

		doBindService();
	}

	@Override
	public void onDestroy()
	{
		Log.d(LOG_TAG, "onDestroy");

		// Stop and release the player and set it to null, so every later null check sees the ring
		// as already stopped.
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		doUnbindService();

		// Walks the tree from layout_calling, clearing background callbacks so the drawables no
		// longer refer to the views.
		unbindDrawables(findViewById(R.id.layout_calling));
		System.gc();
		Runtime.getRuntime().gc();

		super.onDestroy();
	}


	/**
	 * Works depth-first: it clears the view's own background callback, recurses into each child,
	 * and then removes all children of each group. The view passed in must be non-null.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	void messageHandler(Message msg) {
		switch(msg.what) {
		// Both messages stop the ringtone and close the screen in the same way.
		case AppService.MSG_CLOSE_VIDEO_ACTIVITY:
		case AppService.MSG_CALL_CONNECTED:
			Log.i(LOG_TAG, "IncomingHandler: MSG_CLOSE_VIDEO_ACTIVITY");

			if (mMediaPlayer != null)
			{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			finish();
			break;

		// The dial-tone message is only logged here.
		case AppService.MSG_SEND_DIALTONE:
			Log.i(LOG_TAG,"IncomingHandler: MSG_SEND_DIALTONE");
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back acts like Reject with code 603; the ringtone is not stopped here but in onDestroy
		// after finish.
		Bundle temp = new Bundle();
		temp.putString("Command", "Reject");
		temp.putInt("RejectCode", 603);
		SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);

		finish();
	}


	@Override
	public void onClick(View v) {
		// Any button press silences the ring before the command is sent.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		switch (v.getId()) {
			case R.id.ButtonReject: {
				Bundle temp = new Bundle();
				temp.putString("Command", "Reject");
				temp.putInt("RejectCode", 603);
				SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);

				finish();
				break;
			}
			case R.id.ButtonAccept: {
				Bundle temp = new Bundle();
				temp.putString("Command", "Accept");
				SendMessageToService(AppService.MSG_SEND_COMMAND, 0, 0, temp);
				finish();
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bProcessed = false;

		switch (keyCode)
		{
			// Volume keys silence the ring and are consumed, so they do not change the volume;
			// every other key goes to the superclass.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:

				if(mMediaPlayer != null) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				bProcessed = true;
				break;
		}

		if (!bProcessed)
		{
			bProcessed = super.onKeyDown(keyCode, event);
		}

		return bProcessed;
	}
}
