/*
 * Simulates a reinstall: backup preference files are written into the app's files directory before
 * the service and main screen start, which makes the app ask whether to restore them. One test
 * answers yes and checks that contacts, history and settings come back and the engine restarts.
 * The other answers no and checks that the backups are deleted and then written again once
 * settings are applied.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private final Host host = new Host();
	/**
	 * Field initialisers run in order, so host already exists here. Each test instance gets its
	 * own Host and so its own reset of statics.
	 */
	private final File backups = new File(host.app.getFilesDir(), "data/com.draratro.mobile.ep"); // the app's own storage

	/** Backups an earlier installation left: its settings (taken while running), a call and a contact. */
	private ActivityController<? extends Activity> firstRunWithBackups() throws Exception {
		// The files are written before the service starts, so the restore question is already
		// showing after launch.
		backups.mkdirs();
		String map = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n";
		// Each file uses the SharedPreferences XML layout of string and int entries inside a map
		// element.
		write("Preferences.pref", map + "<string name=\"sip_username\">alice</string>\n<int name=\"service key\" value=\"1\" />\n</map>\n");
		write("History.pref", map + "<string name=\"historyList_0_type\">Missed</string>\n"
				+ "<string name=\"historyList_0_dial\">sip:bob@127.0.0.1</string>\n</map>\n");
		write("Contacts.pref", map + "<string name=\"contactsList_0_name\">Bob</string>\n"
				+ "<string name=\"contactsList_0_uri\">sip:bob@127.0.0.1</string>\n</map>\n");
		host.startService();
		ActivityController<? extends Activity> main = host.launch();
		assertEquals(main.get().getString(R.string.ifrestore_dialog_title),
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		return main;
	}

	private void write(String name, String text) throws Exception {
		FileWriter w = new FileWriter(new File(backups, name));
		w.write(text);
		w.close();
	}

	@Test
	public void yesRestoresTheBackupsAndRestartsTheServiceWithThem() throws Exception {
		Activity main = firstRunWithBackups().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();

		GlobalStorage storage = new GlobalStorage();
		assertEquals(1, storage.contactListGetCount());
		assertEquals("Bob", storage.contactListGetEntry(0).name);
		assertEquals("sip:bob@127.0.0.1", storage.historyListGetEntry(0).dialString);
		// Restoring makes the service restart, so the engine picks up the restored username.
		assertTrue(ServiceClient.engineLog().contains("restart"));
		assertEquals("alice", RvV2oipFarEnd.config("Identity-Sip", "identityUsername"));
		assertEquals(GlobalStorage.SERVICE_STATE_RUNNING, storage.getServiceState());
		assertTrue(main.findViewById(R.id.ButtonDial).isClickable());
	}

	@Test
	public void noDeletesTheBackupsAndApplyingSettingsBacksThemUpAgain() throws Exception {
		ActivityController<? extends Activity> c = firstRunWithBackups();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(new GlobalStorage().anyBackupExists());
		// Declining leaves both the contact list and the history empty.
		assertEquals(0, new GlobalStorage().contactListGetCount() + new GlobalStorage().historyListGetCount());
		assertTrue(c.get().findViewById(R.id.ButtonDial).isClickable());

		new GlobalStorage().setUsername("carol");
		// Raising the flag marks the configuration as changed, so the next resume applies it and
		// writes a fresh backup holding the new username.
		GlobalStorage.bConfigurationChanged = true;
		c.pause().resume();
		Host.idle();
		assertTrue(new String(Files.readAllBytes(new File(backups, "Preferences.pref").toPath())).contains(">carol<"));
		assertEquals("carol", RvV2oipFarEnd.config("Identity-Sip", "identityUsername"));
	}
}
