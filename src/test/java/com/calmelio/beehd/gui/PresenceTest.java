/*
 * Tests contact presence and provides the helpers MessagesTest imports. presenceOn() writes the
 * presence, registrar and messaging preferences and the stored contacts before starting the
 * service. contactsTab() launches the main activity and opens its contacts tab. row(), presence()
 * and contextMenu() find a contact by the address text in its row. presenceServer() reaches the
 * presence feature of provider 1's first client, so tests can check which contacts are watched.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.calmelio.beehd.asf.RvAsfPresenceFeature;
import com.calmelio.beehd.asf.RvAsfProvider;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
	/**
	 * On the presence server's domain, so this contact is watched; MessagesTest imports it too.
	 */
	static final String BOB = "sip:bob@127.0.0.1";

	/** Presence (and messages) on, presence server and SIP registrar 127.0.0.1, the given stored contacts (uri, name, ...). */
	static Host presenceOn(String... contacts) {
		Host host = new Host();
		host.app.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).edit()
				.putBoolean("presenceEnabled", true).putString("presenceServerAddress", "127.0.0.1")
				.putBoolean("sip_useRegistrar", true).putString("sip_registrarIpDomain", "127.0.0.1")
				.putBoolean("IMsgEnabled", true).commit();
		SharedPreferences.Editor stored = host.app.getSharedPreferences("Contacts.pref", Context.MODE_PRIVATE).edit();
		// contacts alternates uri and name, so i steps by two and i / 2 is the stored index: four
		// arguments give entries 0 and 1. The count must be even, or contacts[i + 1] throws
		// ArrayIndexOutOfBoundsException for the last uri.
		for (int i = 0; i < contacts.length; i += 2) {
			stored.putString("contactsList_" + i / 2 + "_uri", contacts[i]).putString("contactsList_" + i / 2 + "_name", contacts[i + 1]);
		}
		// Committed before startService, so the contacts are in place when the service starts.
		stored.commit();
		host.startService();
		return host;
	}

	/** Starts the app and shows its Contacts tab. */
	static Activity contactsTab(Host host) throws Exception {
		Activity main = host.launch().get();
		main.findViewById(R.id.ButtonContacts).performClick();
		Host.idle();
		return main;
	}

	/** The row of the contact list that shows this address. */
	static View row(Activity main, String uri) {
		// Each row is built by the adapter with no recycled view, so contacts are found even when
		// off screen. No match returns null, and presence() then throws NullPointerException.
		ListView list = main.findViewById(R.id.contactListView);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			if (((TextView) row.findViewById(R.id.ContEntTextAddress)).getText().toString().equals(uri)) {
				return row;
			}
		}
		return null;
	}

	static String presence(Activity main, String uri) {
		return ((TextView) row(main, uri).findViewById(R.id.ContEntTextPresenceStatus)).getText().toString();
	}

	/** Long-presses the contact's row and picks the context menu item with that text. */
	static void contextMenu(Activity main, String uri, int item) {
		// Unlike row(), this walks the attached children, since only those can be long-pressed. If
		// the contact is off screen nothing is pressed, and the dialog read next is an earlier one
		// or null.
		ListView list = main.findViewById(R.id.contactListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.ContEntTextAddress)).getText().toString().equals(uri)) {
				list.getChildAt(i).performLongClick();
			}
		}
		// The long press shows the menu as an alert dialog; items are matched against the
		// resource's text, and every match is clicked.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(main.getString(item))) {
				shadowOf(items).performItemClick(i);
			}
		}
		Host.idle();
	}

	static RvAsfPresenceFeature presenceServer() {
		// After logging off, getFirstClient() returns null, which the first test asserts.
		return RvAsfProvider.getProvider(1).getFirstClient().getPresenceFeature();
	}

	@Test
	public void registrationLogsInPublishesAndWatchesTheContactsUntilUnregistered() throws Exception {
		Host host = presenceOn(BOB, "Bob", "sip:eve@127.0.0.9", "Eve");
		ActivityController<? extends Activity> controller = host.launch();
		Activity main = controller.get();
		main.findViewById(R.id.ButtonContacts).performClick();
		Host.idle();

		// Registration publishes the own state as "0", the same code the ONLINE request gives
		// below.
		assertEquals("0", RvV2oipFarEnd.publishedPresence());
		assertNull("only contacts on the presence server's domain are added", presenceServer().getContact("sip:eve@127.0.0.9"));
		// The second argument is the basic status and the third the note: status 0 with note Away
		// shows Away.
		RvV2oipFarEnd.setPresence(BOB, 0, "Away");
		Host.idle();
		assertEquals("Away", presence(main, BOB));
		assertEquals("Unknown", presence(main, "sip:eve@127.0.0.9"));

		// a contact added by hand (message 131) is watched, deleting it (message 132) removes it
		shadowOf(main).clickMenuItem(R.id.newCont);
		UserInfoAct add = host.startNext(UserInfoAct.class);
		((EditText) add.findViewById(R.id.editTextContactName)).setText("Lab");
		((EditText) add.findViewById(R.id.editTextIP)).setText("127.0.0.1");
		add.findViewById(R.id.buttonContactOK).performClick();
		Host.idle();
		// The pause and resume come before the added contact's row is looked up, so the row is
		// there when presence is set.
		controller.pause().resume();
		Host.idle();
		RvV2oipFarEnd.setPresence("127.0.0.1", 1, null);
		Host.idle();
		assertEquals("Offline", presence(main, "127.0.0.1"));
		contextMenu(main, "127.0.0.1", R.string.contextmenu_delete_contact);
		assertNull(presenceServer().getContact("127.0.0.1"));
		assertNotNull(presenceServer().getContact(BOB));

		// unregistering (exit) publishes offline, clears the states and logs off
		shadowOf(main).clickMenuItem(R.id.close);
		Host.idle();
		// Exit publishes "1", the offline code, resets every row to Unknown and drops the presence
		// client.
		assertEquals("1", RvV2oipFarEnd.publishedPresence());
		assertEquals("Unknown", presence(main, BOB));
		assertNull(RvAsfProvider.getProvider(1).getFirstClient());
		assertEquals(false, GlobalStorage.bRegisteredToSip);
	}

	@Test
	public void presenceStatesMapToTheRowsAndMessage141PublishesTheOwnState() throws Exception {
		Host host = presenceOn(BOB, "Bob");
		Activity main = contactsTab(host);
		// Each entry is basic status, note, shown text and icon. Status 1 gives Offline whatever
		// the note. The note is matched without case ("away" shows Away). On the Phone shows as
		// Busy with its own icon. An unknown note such as Lunch falls back to Online.
		Object[][] states = { { 0, null, "Online", R.drawable.presence_on }, { 0, "Idle", "Idle", R.drawable.bubble_green },
				{ 0, "away", "Away", R.drawable.bubble_yellow }, { 0, "Busy", "Busy", R.drawable.bubble_red },
				{ 0, "On the Phone", "Busy", R.drawable.phone }, { 0, "Lunch", "Online", R.drawable.presence_on },
				{ 1, "Away", "Offline", R.drawable.presence_off } };
		for (Object[] s : states) {
			RvV2oipFarEnd.setPresence(BOB, (Integer) s[0], (String) s[1]);
			Host.idle();
			assertEquals(s[2], presence(main, BOB));
			assertEquals(s[3], shadowOf(((ImageView) row(main, BOB).findViewById(R.id.ContEntImg)).getDrawable()).getCreatedFromResId());
		}

		// The service's binder wrapped in a Messenger, the same route ServiceClient uses, so
		// MSG_PRESENCE_CHANGE_STATE is handled on the main looper at Host.idle().
		Messenger service = new Messenger(host.service.get().onBind(null));
		// Each pair is the requested state and what gets published. Busy-type states publish 0
		// plus their note and OFFLINE publishes 1. An unknown name such as LUNCH also gives 1,
		// unlike an unknown incoming note, which shows as Online.
		String[][] own = { { "AWAY", "0 Away" }, { "IDLE", "0 Idle" }, { "BUSY", "0 Busy" }, { "ON-THE-PHONE", "0 On the Phone" },
				{ "OFFLINE", "1" }, { "LUNCH", "1" }, { "ONLINE", "0" } };
		for (String[] s : own) {
			Bundle state = new Bundle();
			state.putString("state", s[0]);
			service.send(Message.obtain(null, AppService.MSG_PRESENCE_CHANGE_STATE, state));
			Host.idle();
			assertEquals(s[0], s[1], RvV2oipFarEnd.publishedPresence());
		}
	}
}
