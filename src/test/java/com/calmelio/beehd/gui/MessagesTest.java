/*
 * Drives the instant-message screens end to end under Robolectric. The presence helpers store
 * contacts and start the service, type() enters text and presses Enter, and assertConversation()
 * polls the message list until it matches. Each test opens a conversation from a contact's context
 * menu or from the call screen's menu. It then checks what RvV2oipFarEnd received or delivers, the
 * toasts shown, and what survives a fresh Host or a configuration change. The last test writes
 * GlobalStorage directly and reads it back through a second instance to check that entries
 * persist.
 */
package com.calmelio.beehd.gui;

import static com.calmelio.beehd.gui.PresenceTest.BOB;
import static com.calmelio.beehd.gui.PresenceTest.contextMenu;
import static com.calmelio.beehd.gui.PresenceTest.contactsTab;
import static com.calmelio.beehd.gui.PresenceTest.presenceOn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * A second stored contact whose conversation is not open in the first test, so its incoming
	 * message arrives as a toast.
	 */
	static final String ANN = "sip:ann@127.0.0.1";

	/**
	 * Setting the text alone sends nothing: the Enter key event dispatched to the field triggers
	 * the send. Host.idle() then runs the queued work, so the far end already has the message when
	 * the caller asserts.
	 */
	static void type(Activity screen, String text) {
		EditText field = screen.findViewById(R.id.imEditText1);
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Host.idle();
	}

	/** Waits (up to 5 s) for the screen's delayed refresh to show this conversation: "> sent", "< received", "! error". */
	static void assertConversation(Activity screen, String... expected) throws InterruptedException {
		// Starts empty, so with no expected entries the loop never runs and the assertion passes
		// without reading the list; otherwise 50 rounds of 100 ms give the 5 s bound, and the list
		// view is looked up afresh each round.
		List<String> shown = new ArrayList<String>();
		for (int wait = 0; wait < 50 && !shown.equals(Arrays.asList(expected)); wait++) {
			Thread.sleep(100);
			Host.idle();
			ListView list = screen.findViewById(R.id.imListView1);
			shown.clear();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				OneComment c = (OneComment) list.getAdapter().getItem(i);
				// An error entry is marked "! " whichever side it is on; otherwise left marks a
				// received message and anything else a sent one.
				shown.add((c.isError ? "! " : c.left ? "< " : "> ") + c.comment);
			}
		}
		assertEquals(Arrays.asList(expected), shown);
	}

	/**
	 * The contact's row must already be on screen in the contacts tab; the returned activity is
	 * the one the messages item started.
	 */
	static IMActivity openMessages(Host host, Activity main, String uri) {
		contextMenu(main, uri, R.string.messages);
		return host.startNext(IMActivity.class);
	}

	@Test
	public void messagesFromTheContactListGoBothWaysAndSurviveARestart() throws Exception {
		// ANN is stored as well, so its message later goes to a toast instead of into BOB's open
		// conversation.
		Host host = presenceOn(BOB, "Bob", ANN, "Ann");
		Activity main = contactsTab(host);
		IMActivity im = openMessages(host, main, BOB);
		assertEquals("Bob", ((TextView) im.findViewById(R.id.imContactName)).getText().toString());
		type(im, "hello bob");
		assertEquals(Arrays.asList("hello bob"), RvV2oipFarEnd.receivedMessages(BOB));

		RvV2oipFarEnd.deliverMessage(BOB, "hi");
		RvV2oipFarEnd.deliverMessage(ANN, "ann here");
		Host.idle();
		// A message from a contact whose conversation is not open shows as a toast of its text
		// with the sender on a second line, and stays out of the open list.
		assertEquals("ann here\n" + ANN, ShadowToast.getTextOfLatestToast());
		assertConversation(im, "> hello bob", "< hi");

		// A new Host stands for a restart, and presenceOn with no arguments adds no contacts. The
		// test expects the stored contacts and both histories to come back from storage.
		host = presenceOn();
		main = contactsTab(host);
		assertConversation(openMessages(host, main, BOB), "> hello bob", "< hi");
		assertConversation(openMessages(host, main, ANN), "< ann here");
	}

	@Test
	public void turningThePhoneKeepsTheConversation() throws Exception {
		Host host = presenceOn(BOB, "Bob");
		IMActivity im = openMessages(host, contactsTab(host), BOB);
		// A copy of the current configuration with only the orientation changed; after the change
		// the views are read through host.last.get() instead of the old im reference.
		Configuration turned = new Configuration(host.app.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		host.last.configurationChange(turned);
		Host.idle();
		assertEquals("Bob", ((TextView) host.last.get().findViewById(R.id.imContactName)).getText().toString());
		type(host.last.get(), "turned");
		assertEquals(Arrays.asList("turned"), RvV2oipFarEnd.receivedMessages(BOB));
	}

	@Test
	public void aFailedSendShowsTheFailedToSendTextAsAnError() throws Exception {
		// Sending to this contact fails. The test expects the failure text both as a toast naming
		// the address and as an error entry after the sent text.
		Host host = presenceOn("sip:carol@example.com", "Carol");
		IMActivity im = openMessages(host, contactsTab(host), "sip:carol@example.com");
		type(im, "ping");
		String failed = im.getString(R.string.ImFailedToSendMessage);
		assertEquals(failed + "\nsip:carol@example.com", ShadowToast.getTextOfLatestToast());
		assertConversation(im, "> ping", "! " + failed);
	}

	@Test
	public void withoutARegistrationThereIsNoSessionAndAMessageIsKeptAsAnError() throws Exception {
		// Only messaging and one contact are stored, with no registrar, so no session exists and
		// the typed text is kept only as an error entry.
		Host host = new Host();
		host.app.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).edit().putBoolean("IMsgEnabled", true).commit();
		host.app.getSharedPreferences("Contacts.pref", Context.MODE_PRIVATE).edit()
				.putString("contactsList_0_uri", BOB).putString("contactsList_0_name", "Bob").commit();
		host.startService();
		IMActivity im = openMessages(host, contactsTab(host), BOB);
		type(im, "hello");
		assertConversation(im, "! hello");
	}

	@Test
	public void messagesDuringACallUseTheCallScreensPane() throws Exception {
		// Gives any media source a length of 1000 ms and no preparation delay, so playback started
		// while the incoming call rings can proceed under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Host host = presenceOn(BOB, "Bob");
		host.launch();
		// Whatever the first protocol value is, it is used; the caller is not a stored contact.
		RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.values()[0], "sip:ann@127.0.0.5", "Ann", false);
		Host.idle();
		host.startNext(InCallAct.class).findViewById(R.id.ButtonAccept).performClick();
		Host.idle();
		VideoAct call = host.callScreen();

		// During a call the messages menu item opens the call screen's own contact list; position
		// 0 is BOB, the only stored contact, and the conversation then lives in the call
		// activity's views.
		shadowOf(call).clickMenuItem(R.id.messages);
		shadowOf((ListView) call.findViewById(R.id.messageContactListView)).performItemClick(0);
		Host.idle();
		assertEquals("Bob", ((TextView) call.findViewById(R.id.imContactName)).getText().toString());
		type(call, "in a call");
		assertEquals(Arrays.asList("in a call"), RvV2oipFarEnd.receivedMessages(BOB));
		RvV2oipFarEnd.deliverMessage(BOB, "me too");
		Host.idle();
		assertConversation(call, "> in a call", "< me too");
	}

	@Test
	public void theMessageStoreKeepsTextSenderErrorAndTimeAcrossARestart() {
		// Storage is exercised without the service: init ties it to the app, and IMListNewEntry
		// takes uri, text, isRemote and isError in that order, as the read-back strings show.
		Host host = new Host();
		GlobalStorage storage = new GlobalStorage();
		storage.init(host.app);
		storage.IMListNewEntry(BOB, "morning", false, false);
		storage.IMListNewEntry(BOB, "afternoon", true, false);
		Calendar at = Calendar.getInstance();
		at.set(2024, Calendar.MAY, 6, 11, 0, 0);
		at.set(Calendar.MILLISECOND, 0);
		// The fixed times are set on the entries getMessages returns, after they were created; the
		// ANN entry is written only after both times are changed.
		storage.getMessages(BOB).get(0).time = at.getTime();
		at.set(Calendar.HOUR_OF_DAY, 13);
		storage.getMessages(BOB).get(1).time = at.getTime();
		storage.IMListNewEntry(ANN, "failed", true, true);

		// The new Host between the two GlobalStorage instances stands for a restart, while the
		// second instance still reads through the first host's app.
		new Host();
		storage = new GlobalStorage();
		storage.init(host.app);
		List<String> read = new ArrayList<String>();
		for (String uri : new String[] { BOB, ANN }) {
			for (GlobalStorage.IMListEntry e : storage.getMessages(uri)) {
				read.add(e.text + " " + e.isRemote + " " + e.isError);
			}
		}
		assertEquals(Arrays.asList("morning false false", "afternoon true false", "failed true true"), read);
		// at now holds the later hour, so this compares against the second entry's time.
		assertEquals(at.getTime(), storage.getMessages(BOB).get(1).time);
	}
}
