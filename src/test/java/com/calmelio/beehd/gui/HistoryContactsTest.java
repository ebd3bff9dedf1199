/*
 * Tests the call history and contacts lists on the main screen, with calls handled by the
 * simulated far end. start() builds a new Host and launches the main screen; calling it again
 * restarts the app over the same stored files, so persistence is checked by comparing rows before
 * and after. Dialled calls go out from the pad, a history row or a contact row, and each is
 * followed by callGoesOut(), which brings up the call screen and has the far end hang up. Rows are
 * reduced to strings by historyRows() and contactRows(). Context menus and the contact screen are
 * driven by helpers that pause and resume the main screen the way a real screen stack would.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryContactsTest {
	/**
	 * host, mainController and main are all replaced by every start(); the controller is kept so
	 * the main screen can be paused and resumed around the contact screen.
	 */
	private Host host;
	private ActivityController<? extends Activity> mainController;
	private Activity main;

	/** Starts the app; called again in a test, it restarts it (the stored files stay). */
	private void start() throws Exception {
		host = new Host();
		host.startService();
		mainController = host.launch();
		main = mainController.get();
	}

	/**
	 * Checks the pending intent targets the expected screen, then has Host start it.
	 */
	private <T extends Activity> T next(Class<T> type) {
		assertEquals(type.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
		return host.startNext(type);
	}

	/** The call screen the app opened comes up and dials; the far end refuses the call. */
	private void callGoesOut() throws Exception {
		// A dial must first have requested the call screen; once it is up, the far end hangs up
		// the last call, which the history then records as an outgoing call.
		assertEquals(VideoAct.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
		host.callScreen();
		RvV2oipFarEnd.hangUp(RvV2oipFarEnd.lastCall());
		Host.idle();
	}

	private void dialFromPad(String address) throws Exception {
		((EditText) main.findViewById(R.id.edittext)).setText(address);
		main.findViewById(R.id.ButtonDial).performClick();
		Host.idle();
		callGoesOut();
	}

	/** The far end calls and hangs up before it is answered. */
	private void missedCall(String uri, String name) {
		// Hanging up an offered call before it is answered makes it a missed entry. Clearing the
		// started activities drops the screen the incoming call opened, so later next() checks see
		// only what came after.
		RvV2oipFarEnd.hangUp(RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, uri, name, false));
		Host.idle();
		shadowOf(host.app).clearNextStartedActivities();
	}

	private ListView tab(int button, int list) {
		main.findViewById(button).performClick();
		// Advances the main looper 600 ms so work the tab switch posted with a delay runs before
		// the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return main.findViewById(list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Each history row: name, address and type icon. */
	private static List<String> historyRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Maps the type icon to out, missed or in; any other icon gives "?", so an unexpected
			// one shows up in the assertion's diff.
			int type = icon(row, R.id.HistEntImg);
			rows.add(text(row, R.id.HistEntTextName) + " " + text(row, R.id.HistEntTextAddress) + " "
					+ (type == R.drawable.his_outgoingpng ? "out" : type == R.drawable.hist_list_miss1 ? "missed" : type == R.drawable.his_incoming ? "in" : "?"));
		}
		return rows;
	}

	/** Each contact row: name, address, presence text and icon, envelope shown. */
	private static List<String> contactRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.ContEntTextName) + " " + text(row, R.id.ContEntTextAddress) + " " + text(row, R.id.ContEntTextPresenceStatus)
					+ (icon(row, R.id.ContEntImg) == R.drawable.presence_none ? "" : "?")
					+ (row.findViewById(R.id.ContIMImg).getVisibility() == View.VISIBLE ? " new message" : ""));
		}
		return rows;
	}

	/** Long-presses a row and picks an item of the context menu. */
	private static void contextMenu(ListView list, int position, int item) {
		// getChildAt takes an index among the rows on screen, hence the subtraction; the row must
		// be laid out or the call returns null.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// History rows offer 2 items (0 adds to contacts, 1 clears the list) and contact rows
		// offer 3 (0 edits, 1 deletes, 2 clears), as the tests use them.
		assertEquals(list.getId() == R.id.historyListView ? 2 : 3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(item);
		Host.idle();
	}

	/** Contact editing opens over the main screen. */
	private UserInfoAct userInfo() {
		// Pauses the main screen, as happens when the contact screen covers it; ok() resumes it
		// only once that screen has closed.
		mainController.pause();
		return next(UserInfoAct.class);
	}

	/** Fills the contact screen and presses OK; back on the main screen once it closed. */
	private void ok(UserInfoAct screen, String name, String address) {
		((EditText) screen.findViewById(R.id.editTextContactName)).setText(name);
		((EditText) screen.findViewById(R.id.editTextIP)).setText(address);
		screen.findViewById(R.id.buttonContactOK).performClick();
		Host.idle();
		// A refused entry leaves the contact screen open and the main screen paused, so the same
		// screen can be filled again.
		if (screen.isFinishing()) {
			mainController.resume();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
	}

	private void newContact(String name, String address) {
		shadowOf(main).clickMenuItem(R.id.newCont);
		ok(userInfo(), name, address);
	}

	@Test
	public void historyListsEachCallFirstAndSurvivesARestart() throws Exception {
		start();
		dialFromPad("127.0.0.1");
		dialFromPad("127.0.0.2");
		ListView list = tab(R.id.ButtonHistory, R.id.historyListView);
		list.performItemClick(null, 1, 1);
		Host.idle();
		callGoesOut();
		// Only the host part of the URI shows as the address, without the user part or the
		// transport parameter.
		missedCall("bob@127.0.0.9;transport=tcp", "Bob");
		List<String> expected = Arrays.asList("Bob 127.0.0.9 missed", "Unknown 127.0.0.1 out", "Unknown 127.0.0.2 out", "Unknown 127.0.0.1 out");
		assertEquals(expected, historyRows(list));
		View row = list.getAdapter().getView(0, null, list);
		// A fresh GlobalStorage reads the same stored history; entry 0 is the newest, matching
		// list row 0.
		GlobalStorage.HistoryListEntry entry = new GlobalStorage().historyListGetEntry(0);
		assertEquals(new SimpleDateFormat(main.getString(R.string.history_date_format)).format(entry.date), text(row, R.id.HistEntTextDate));
		assertEquals(new SimpleDateFormat(main.getString(R.string.history_time_format)).format(entry.date), text(row, R.id.HistEntTextTime));
		// The stored time must be within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - entry.date.getTime()) < 60000);

		// After the restart the list is rebuilt from storage and must match row for row.
		start();
		assertEquals(expected, historyRows(tab(R.id.ButtonHistory, R.id.historyListView)));
	}

	@Test
	public void historyKeepsTheLatestTwentyCalls() throws Exception {
		start();
		// 21 missed calls (0 to 20). Only 20 rows remain: the newest, .20, first and .1 last, so
		// c0 was dropped.
		for (int i = 0; i <= 20; i++) {
			missedCall("c" + i + "@127.0.1." + i, null);
		}
		List<String> rows = historyRows(tab(R.id.ButtonHistory, R.id.historyListView));
		assertEquals(20, rows.size());
		assertEquals("Unknown 127.0.1.20 missed", rows.get(0));
		assertEquals("Unknown 127.0.1.1 missed", rows.get(19));
		start();
		assertEquals(rows, historyRows(tab(R.id.ButtonHistory, R.id.historyListView)));
	}

	@Test
	public void historyMenuAddsAnEntryToTheContactsOrClearsTheList() throws Exception {
		start();
		// The caller name arrives in quotes; the contact screen pre-fills it without them.
		missedCall("bob@127.0.0.9", "\"Bob\"");
		ListView history = tab(R.id.ButtonHistory, R.id.historyListView);
		contextMenu(history, 0, 0);
		UserInfoAct screen = userInfo();
		assertEquals("Bob", ((EditText) screen.findViewById(R.id.editTextContactName)).getText().toString());
		assertEquals("127.0.0.9", ((EditText) screen.findViewById(R.id.editTextIP)).getText().toString());
		ok(screen, "Bob", "127.0.0.9");
		assertEquals(Arrays.asList("Bob 127.0.0.9 Unknown"), contactRows(tab(R.id.ButtonContacts, R.id.contactListView)));

		history = tab(R.id.ButtonHistory, R.id.historyListView);
		contextMenu(history, 0, 1);
		// Clearing empties the list at once, and the restart shows the cleared state was stored.
		assertEquals(0, history.getAdapter().getCount());
		start();
		assertEquals(0, tab(R.id.ButtonHistory, R.id.historyListView).getAdapter().getCount());
	}

	@Test
	public void contactsAreAddedEditedDialledDeletedAndCleared() throws Exception {
		start();
		ListView list = tab(R.id.ButtonContacts, R.id.contactListView);
		newContact("Alice", "127.0.0.5");
		newContact("Carol", "127.0.0.3");
		// Carol, added second, is listed first.
		assertEquals(Arrays.asList("Carol 127.0.0.3 Unknown", "Alice 127.0.0.5 Unknown"), contactRows(list));

		contextMenu(list, 0, 0);
		UserInfoAct screen = userInfo();
		assertEquals("Carol", ((EditText) screen.findViewById(R.id.editTextContactName)).getText().toString());
		assertEquals("127.0.0.3", ((EditText) screen.findViewById(R.id.editTextIP)).getText().toString());
		// After the edit, Carol is listed after Alice with the new address.
		ok(screen, "Carol", "127.0.0.7");
		List<String> expected = Arrays.asList("Alice 127.0.0.5 Unknown", "Carol 127.0.0.7 Unknown");
		assertEquals(expected, contactRows(list));

		start();
		list = main.findViewById(R.id.contactListView);
		assertEquals(expected, contactRows(list));
		// Clicking row 0 dials Alice; the history row then carries the contact's name rather than
		// Unknown.
		list.performItemClick(null, 0, 0);
		Host.idle();
		callGoesOut();
		assertEquals("Alice 127.0.0.5 out", historyRows(tab(R.id.ButtonHistory, R.id.historyListView)).get(0));

		list = tab(R.id.ButtonContacts, R.id.contactListView);
		// Deletes row 1 (Carol), then clears the rest from row 0.
		contextMenu(list, 1, 1);
		assertEquals(Arrays.asList("Alice 127.0.0.5 Unknown"), contactRows(list));
		contextMenu(list, 0, 2);
		assertEquals(0, list.getAdapter().getCount());
		start();
		assertEquals(0, tab(R.id.ButtonContacts, R.id.contactListView).getAdapter().getCount());
	}

	@Test
	public void addressesKeepTheirPortInContactsAndHistory() throws Exception {
		start();
		// Two addresses with a port and one without; each must keep its exact form through a
		// contact, a dialled call, a history redial and an edit.
		for (String address : new String[] { "127.0.0.11:1720", "127.0.0.1:5061", "127.0.0.12" }) {
			newContact(address, address);
			String row = address + " " + address + " Unknown";
			ListView contacts = tab(R.id.ButtonContacts, R.id.contactListView);
			contacts.performItemClick(null, contactRows(contacts).indexOf(row), 0);
			Host.idle();
			callGoesOut();
			ListView history = tab(R.id.ButtonHistory, R.id.historyListView);
			assertEquals(address + " " + address + " out", historyRows(history).get(0));
			history.performItemClick(null, 0, 0);
			Host.idle();
			host.callScreen();
			// The redial from history goes out with "TA:" before the address, port included.
			assertEquals("TA:" + address, RvV2oipFarEnd.lastCall().getInfo().getRemotePartyURI());
			RvV2oipFarEnd.hangUp(RvV2oipFarEnd.lastCall());
			Host.idle();

			contacts = tab(R.id.ButtonContacts, R.id.contactListView);
			contextMenu(contacts, contactRows(contacts).indexOf(row), 0);
			UserInfoAct screen = userInfo();
			assertEquals(address, ((EditText) screen.findViewById(R.id.editTextIP)).getText().toString());
			// Saving a contact with its own unchanged address is not refused as a duplicate.
			ok(screen, address, address);
			assertTrue(contactRows(contacts).contains(row));
		}
	}

	@Test
	public void contactScreenRefusesAMissingNameABadAddressAndADuplicate() throws Exception {
		start();
		ListView list = tab(R.id.ButtonContacts, R.id.contactListView);
		newContact("Alice", "127.0.0.5");
		newContact("Carol", "127.0.0.3");
		// Refused in turn: an empty name, an empty address, a three-part address, a 40-character
		// address, and Alice's existing address. Each case carries the toast text it must produce.
		String[][] refused = { { "", "127.0.0.6", main.getString(R.string.checkContactName) },
				{ "Dan", "", main.getString(R.string.checkContactH323Address) },
				{ "Dan", "10.0.0", main.getString(R.string.checkContactH323Address) },
				{ "Dan", "d123456789012345678901234567890123456789", main.getString(R.string.checkContactH323Address) },
				{ "Dan", "127.0.0.5", main.getString(R.string.existingIP) } };
		shadowOf(main).clickMenuItem(R.id.newCont);
		UserInfoAct screen = userInfo();
		for (String[] entry : refused) {
			ok(screen, entry[0], entry[1]);
			// The address is the assertion message, so a failure names the case.
			assertEquals(entry[1], entry[2], ShadowToast.getTextOfLatestToast());
			assertFalse(screen.isFinishing());
		}
		// A plain word is accepted as an address and closes the screen.
		ok(screen, "Dan", "dan");
		assertTrue(screen.isFinishing());

		contextMenu(list, 0, 0);
		screen = userInfo();
		// Moving Carol to Alice's address is refused as a duplicate, and the list below is
		// unchanged by it.
		ok(screen, "Carol", "127.0.0.5");
		assertEquals(main.getString(R.string.existingIP), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(Arrays.asList("Carol 127.0.0.3 Unknown", "Alice 127.0.0.5 Unknown", "Dan dan Unknown"), contactRows(list));
	}

	@Test
	public void aFullContactListRefusesNewContacts() throws Exception {
		start();
		missedCall("bob@127.0.0.9", "Bob");
		// Writes contacts straight to storage; the missed call before it adds a history row, not a
		// contact.
		GlobalStorage storage = new GlobalStorage();
		for (int i = 0; i < 99; i++) {
			storage.contactListNewEntry("10.0.2." + i, "c" + i);
		}
		// The menu is built by hand, and onPrepareOptionsMenu is run again after each change so
		// the enabled state reflects the current count: enabled at 99 contacts, disabled at 100.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.newCont).isEnabled());
		storage.contactListNewEntry("10.0.2.99", "c99");
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.newCont).isEnabled());

		// Adding a history entry to a full contact list shows contact_full and starts no contact
		// screen.
		contextMenu(tab(R.id.ButtonHistory, R.id.historyListView), 0, 0);
		assertEquals(main.getString(R.string.contact_full), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedActivity());
	}

	@Test
	public void tabButtonsSwitchTheScreenAndTheChoiceIsRestored() throws Exception {
		start();
		assertTrue(main.findViewById(R.id.edittext).isShown());
		int[][] tabs = { { R.id.ButtonContacts, R.id.contactListView }, { R.id.ButtonHistory, R.id.historyListView }, { R.id.ButtonDialer, R.id.edittext } };
		for (int[] t : tabs) {
			main.findViewById(t[0]).performClick();
			assertTrue(main.findViewById(t[1]).isShown());
			// The pressed tab button must carry the selected background.
			assertEquals(R.drawable.menu_btn_bg_sel, shadowOf(main.findViewById(t[0]).getBackground()).getCreatedFromResId());
		}
		main.findViewById(R.id.ButtonContacts).performClick();
		// The main screen is paused before the restart, by which point the chosen tab must be
		// stored.
		mainController.pause();
		start();
		assertTrue(main.findViewById(R.id.contactListView).isShown());
		// A null result shows the dialer's view isn't in the restored screen at all, not merely
		// hidden.
		assertNull(main.findViewById(R.id.edittext));
	}
}
