/*
 * Works as an edit-text preference whose dialog can measure the audio system delay through a
 * native test. Opening the dialog copies the stored value into a visible box, hides the
 * preference's own field and brings up the soft keyboard. Run starts the native test, turns on the
 * speaker unless a wired headset is in, and polls the test's status every pollTime ms until it
 * finishes, fails or the poll limit runs out, then shows the result in the box. Closing stops any
 * poll and, after a run, stops the test and restores the speaker. On a positive close it copies
 * either the measured value or the typed text into the hidden field, which the base class then
 * saves.
 */
package com.calmelio.beehd.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.calmelio.beehd.utils.AudioTestUtilNativeInterface;
import com.draratro.mobile.ep.R;

//==============================================================================
public class AudioSysDelayDialog extends EditTextPreference implements View.OnClickListener, android.view.View.OnLongClickListener {
	/**
	 * Delay in milliseconds between status polls, used with postDelayed.
	 */
	private final int pollTime = 30;
	/**
	 * Poll limit: 150 polls at 30 ms each gives about 4.5 s, plus the time the native calls take,
	 * before a run is reported as failed.
	 */
	private final int pollCount = 150;
	/**
	 * Counts the polls of the current run; onClick resets it to 0.
	 */
	private int count;
	/**
	 * Becomes 1 once the native status has been positive, which tells a finished test apart from
	 * one that has not started yet.
	 */
	private int mTestStarted;
	/**
	 * Set by the first Run click of each opening. onDialogClosed uses it to choose which text to
	 * save, and clears it.
	 */
	private boolean mInitialized = false;
	/** The speaker state before the first run of this opening, put back when it closes. */
	private boolean mSpeakerWasOn;
	private AudioTestUtilNativeInterface nativeInterface;
	private ProgressBar mAnim;
	private Button mRunButton;
	private Button mSaveButton;
	private EditText mText;
	/**
	 * The value to save after a run: the stored text when the dialog opened, replaced only by a
	 * measurement that succeeds.
	 */
	private String mStrText = "0";
	private InputMethodManager mImm;
	private final String LOG_TAG = getClass().getName();

	public AudioSysDelayDialog(Context context) {
		super(context);
	}

	public AudioSysDelayDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioSysDelayDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	//==============================================================================
	@Override
	public void onDialogClosed(boolean positiveResult) {
		// Removes any pending poll so it cannot run against a dialog that is closing.
		mAnim.removeCallbacks(pollTestState);
		Log.i(LOG_TAG, "SysDelayButton 111: key=" + positiveResult);
		if (mInitialized) {
			mInitialized = false;
			// Called only after a run, because stopTest uses mSaveButton, which is assigned only
			// in onClick. The speaker goes back to how the first run found it.
			stopTest();
			((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(mSpeakerWasOn);
			if (positiveResult) {
				// After a run, mStrText is saved and any later typing in the box is ignored.
				super.getEditText().setText(mStrText);
			}
		} else if (positiveResult) {
			// With no run, whatever the user typed in the visible box is saved.
			super.getEditText().setText(mText.getText());
		}

		// The base class reads the hidden field on a positive result and persists it.
		super.onDialogClosed(positiveResult);
	}

	//==============================================================================
	@Override
	public View onCreateDialogView() {
		// The inflated layout must contain the run button, text box and progress bar ids looked up
		// below.
		View ret = super.onCreateDialogView();
		mRunButton = (Button) ret.findViewById(R.id.run_sys_delay_button);
		mText = (EditText) ret.findViewById(R.id.sysDelayTst_textBox);
		mStrText = getText();
		mText.setText(mStrText);
		mImm = (InputMethodManager) mText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mText.setEnabled(true);
		mText.setLongClickable(true);
		mText.setOnLongClickListener(this);

		mAnim = (ProgressBar) ret.findViewById(R.id.sysDelayTst_progressBar);
		mRunButton.setOnClickListener(this);
		// A fresh native interface is created on each opening of the dialog.
		nativeInterface = new AudioTestUtilNativeInterface();

		// Posted instead of called directly, so the keyboard toggle runs later on the UI thread,
		// once the box can have a window token.
		mText.post(mShowImeRunnable);
		return ret;
	}

	//==============================================================================
	/**
	 * The dialog shows its own text box. The preference's field, which carries the value to save,
	 * sits hidden in the dialog, where the platform looks for it when the dialog opens.
	 */
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
		// Kept in the view tree but hidden, so the user only sees and edits mText.
		editText.setVisibility(View.GONE);
		((ViewGroup) dialogView).addView(editText);
	}

	//==============================================================================
	@Override
	public void onClick(View v) {
		Log.i(LOG_TAG, "SysDelayButton 333");
		mAnim.setVisibility(1);
		mRunButton.setEnabled(false);
		// Cleared so the ">" progress marks start on an empty box.
		mText.setText("");
		count = 0;
		mTestStarted = 0;
		// Fetched only now, since the positive button exists once the dialog is shown; it stays
		// disabled until stopTest, so nothing can be saved mid-test.
		mSaveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		mSaveButton.setEnabled(false);
		nativeInterface.nStartSysDelayTest("none");
		// The first status poll runs 30 ms after the test starts.
		mAnim.postDelayed(pollTestState, pollTime);

		// Runs only on the first Run of an opening, so later runs do not record the speaker state
		// that this block forced.
		if (!mInitialized) {
			mInitialized = true;
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			mSpeakerWasOn = audioManager.isSpeakerphoneOn();
			if (!audioManager.isWiredHeadsetOn()) {
				audioManager.setSpeakerphoneOn(true);
			}
		}

	}

	//==============================================================================
	private Runnable mShowImeRunnable = new Runnable() {
		// Toggles the soft keyboard for the visible box; also used on long-press.
		public void run() {
			mImm.toggleSoftInputFromWindow(mText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
	};

	//==============================================================================
	private Runnable pollTestState = new Runnable() {
		public void run() {
			// Adds a ">" on counts 0, 10, 20 and so on, including the last call that goes past the
			// limit.
			if (count % 10 == 0) {
				mText.setText(mText.getText() + ">");
			}
			// Compares and then increments: calls with count 0 to 149 poll, which makes 150 polls,
			// and the 151st call reports a failure.
			if (count++ < pollCount) {
				int res;
				// One-element array that the native status call fills with the measured delay.
				int[] delay = new int [1];
				res = nativeInterface.nGetSysDelay_testStatus(delay);

				// Status 0 before any positive status means the test has not started, so polling
				// goes on; 0 after one means it has finished.
				if (res == 0) {
					if (mTestStarted > 0) {
						stopTest();
						// The raw delay is divided by 16 and truncated, for example 807 / 16.0 =
						// 50.4375, which gives "50".
						float fDelay = (delay[0] / 16.0f);
						mStrText = String.valueOf((int) fDelay);
						mText.setText(Integer.toString((int) fDelay));
					} else {
						mAnim.postDelayed(pollTestState, pollTime);
					}
				} else if (res > 0) {
					mTestStarted = 1;
					// A positive status means the test is running, and polling continues.
					mAnim.postDelayed(pollTestState, pollTime);
				} else {
					// A negative status ends the run, and mStrText keeps its earlier value.
					stopTest();
					mText.setText("failed!");
				}
			} else {
				stopTest();
				mText.setText("failed!");
			}
		}
	};

	//==============================================================================
	private void stopTest() {
		// Needs mSaveButton, which only onClick assigns, so it may only run after at least one
		// Run.
		nativeInterface.nStopSysDelayTest("none");
		mAnim.setVisibility(-1);
		mRunButton.setEnabled(true);
		mSaveButton.setEnabled(true);
	}

	//==============================================================================
	@Override
	public boolean onLongClick(View v) {
		// Returns true to consume the long-press, so it only toggles the keyboard.
		mImm.toggleSoftInputFromWindow(mText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		return true;
	}
}
