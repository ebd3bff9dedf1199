/*
 * Drives the audio system-delay calibration dialog on the Audio settings screen. A run fills the
 * text box with a measured value, save stores it in preferences and in the summary, and a resume
 * of the main screen hands it to the engine. The main looper is advanced in 30 ms steps so the
 * progress of the run can be seen.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioSysDelayTest {
	@Test
	public void theCalibrationMeasuresTheDelayAndSaveHandsItToTheEngine() throws Exception {
		Host host = new Host();
		host.startService();
		ActivityController<? extends Activity> c = host.launch();
		AudioSettingsPref audio = SettingsTest.open(host, c.get(), SettingsTest.AUDIO, AudioSettingsPref.class);
		AudioSysDelayDialog delay = (AudioSysDelayDialog) audio.findPreference("SystemDelay");
		SettingsTest.tap(audio, delay);
		AlertDialog dialog = (AlertDialog) delay.getDialog();
		Button run = dialog.findViewById(R.id.run_sys_delay_button);
		Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		EditText box = dialog.findViewById(R.id.sysDelayTst_textBox);
		View progress = dialog.findViewById(R.id.sysDelayTst_progressBar);

		run.performClick();
		// One 30 ms step lets the first progress tick post; the run and save buttons stay disabled
		// while measuring.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		assertEquals(">", box.getText().toString()); // first progress mark
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertFalse(run.isEnabled() || save.isEnabled());
		// At most 150 steps, which is 4.5 s of looper time; the run button being enabled again
		// marks the end of the measurement.
		for (int i = 0; i < 150 && !run.isEnabled(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		}
		String measured = box.getText().toString();
		assertTrue(measured, measured.matches("[1-9][0-9]*")); // whole milliseconds
		assertTrue(save.isEnabled());
		assertFalse(progress.isShown());

		save.performClick();
		Host.idle();
		assertEquals(measured, GlobalStorage.mPrefs.getString("SystemDelay", ""));
		assertEquals(measured, delay.getSummary());
		// As with other settings, the engine sees the new delay only after the main screen
		// resumes.
		c.pause().resume();
		Host.idle();
		assertEquals(measured, RvV2oipFarEnd.config("", "sAudSysDelay"));

		// opened again, a typed value is saved without a run
		SettingsTest.tap(audio, delay);
		((EditText) delay.getDialog().findViewById(R.id.sysDelayTst_textBox)).setText("120");
		// Confirming a typed value skips the calibration and stores the box text as it is.
		SettingsTest.positive(delay);
		assertEquals("120", GlobalStorage.mPrefs.getString("SystemDelay", ""));
	}
}
