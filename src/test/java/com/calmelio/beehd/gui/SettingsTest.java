/*
 * Robolectric tests that drive the settings screens as a user does: open the menu, pick a row of
 * the settings list, tap preferences and type or choose in their dialogs. Each test then checks
 * the summary shown and the value stored in GlobalStorage.mPrefs. The static helpers build on each
 * other: open starts a screen, and tap clicks the list row of a preference. edit, choose and
 * toggle call tap before acting on the dialog or checkbox, while offer skips the UI and asks the
 * preference's change listener directly. Each test starts from a fresh Host, with the service
 * started and the main screen launched.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.utils.NetworkUtils;
import com.draratro.mobile.ep.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Rows of the settings list (xml/settings_pref). */
	static final int GENERAL = 0, SIP = 1, H323 = 2, AUDIO = 3, VIDEO = 4, NAT = 5, ASF = 6, EVENTS = 7;

	/** Main menu, Settings, then the row: the screen the app opens. */
	static <T extends Activity> T open(Host host, Activity main, int row, Class<T> type) {
		shadowOf(main).clickMenuItem(R.id.setting);
		// Each startNext call comes after the click that asks for that activity, so the menu click
		// precedes the list and the row click precedes the screen.
		AppPreferences list = host.startNext(AppPreferences.class);
		shadowOf(list.getListView()).performItemClick(row);
		return host.startNext(type);
	}

	/** Taps the row of p on its screen, as the user does. */
	static void tap(PreferenceActivity screen, Preference p) {
		ListView lv = screen.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Compares by identity, so the row must hold this very Preference object; if no row
			// does, the test fails and names the key.
			if (lv.getAdapter().getItem(i) == p) {
				shadowOf(lv).performItemClick(i);
				// Idles after the click, so the dialog or checkbox change it triggers has happened
				// before the caller looks at it.
				Host.idle();
				return;
			}
		}
		fail("no row for " + p.getKey());
	}

	/** Opens a text field, types text and presses OK. */
	static EditTextPreference edit(PreferenceActivity screen, String key, String text) {
		EditTextPreference p = (EditTextPreference) screen.findPreference(key);
		tap(screen, p);
		// The text goes into the EditText of the dialog that tap opened, and OK then confirms it,
		// so the screen's check runs as if the user had typed it.
		p.getEditText().setText(text);
		positive(p);
		return p;
	}

	static void positive(DialogPreference p) {
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	static ListPreference choose(PreferenceActivity screen, String key, int index) {
		ListPreference p = (ListPreference) screen.findPreference(key);
		tap(screen, p);
		// Clicking an item in the list dialog chooses entry index, counted from 0 in the
		// preference's entries.
		shadowOf((AlertDialog) p.getDialog()).clickOnItem(index);
		Host.idle();
		return p;
	}

	/** The change a screen is asked to accept, as its preference asks it. */
	static boolean offer(PreferenceActivity screen, String key, Object value) {
		Preference p = screen.findPreference(key);
		// Calls the listener directly, so a test can offer values no dialog could produce, such as
		// an Integer for a text field. A key with no preference or no listener throws
		// NullPointerException.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	static CheckBoxPreference toggle(PreferenceActivity screen, String key) {
		CheckBoxPreference p = (CheckBoxPreference) screen.findPreference(key);
		// One tap flips the checkbox once; a second toggle would restore it.
		tap(screen, p);
		return p;
	}

	private Host host;
	private Activity main;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.startService();
		main = host.launch().get();
	}

	@Test
	public void theMenuOpensEveryScreenButNotWhileRestarting() throws Exception {
		Class<?>[] screens = { GeneralSettingsPref.class, SipSettingsPref.class, H323SettingsPref.class,
				AudioSettingsPref.class, VideoSettingsPref.class, NatSettingsPref.class, AsfSettingsPref.class,
				EventsSettingsPref.class };
		shadowOf(main).clickMenuItem(R.id.setting);
		AppPreferences list = host.startNext(AppPreferences.class);
		// The list must have exactly one row per screen class, in the same order as the row
		// constants.
		assertEquals(screens.length, list.getListView().getAdapter().getCount());
		for (int row = 0; row < screens.length; row++) {
			shadowOf(list.getListView()).performItemClick(row);
			// getNextStartedActivity removes the intent it returns, so each pass checks only the
			// activity its own click started.
			assertEquals(screens[row].getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		}

		new GlobalStorage().setServiceState(GlobalStorage.SERVICE_STATE_STARTED); // what the service sets while it restarts
		shadowOf(main).clickMenuItem(R.id.setting);
		// Null means the menu started nothing while the state is STARTED; the toast gives the
		// reason to the user.
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertEquals(main.getString(R.string.restarting_after_setting), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachScreenStoresWhatItAcceptsAndShowsIt() throws Exception {
		SharedPreferences prefs = GlobalStorage.mPrefs;

		GeneralSettingsPref general = open(host, main, GENERAL, GeneralSettingsPref.class);
		ListPreference addresses = choose(general, "listAddresses", 1);
		// shown: "address (network type)", stored: the network type
		assertEquals(addresses.getEntries()[1].toString(), NetworkUtils.getFirstRealIpAddress() + " (" + prefs.getString("listAddresses", "") + ")");
		// The summary shows the chosen entry text, not the stored network type.
		assertEquals(addresses.getEntries()[1], addresses.getSummary());
		assertTrue(toggle(general, "autoAnswer").isChecked());
		assertTrue(prefs.getBoolean("autoAnswer", false));

		SipSettingsPref sip = open(host, main, SIP, SipSettingsPref.class);
		// Before any edit, the port field shows 5060.
		assertEquals("5060", sip.findPreference("sip_registrarPort").getSummary());
		assertEquals("127.0.0.1", edit(sip, "sip_registrarIpDomain", "127.0.0.1").getSummary());
		// The password summary is masked, here and again after the screen is reopened below, while
		// the store keeps the plain text.
		assertEquals("******", edit(sip, "sip_password", "secret").getSummary());
		assertEquals("TCP", choose(sip, "sip_transportType", 1).getSummary());
		assertEquals("127.0.0.1", prefs.getString("sip_registrarIpDomain", ""));
		assertEquals("secret", prefs.getString("sip_password", ""));
		assertEquals("TCP", prefs.getString("sip_transportType", ""));
		assertEquals("******", open(host, main, SIP, SipSettingsPref.class).findPreference("sip_password").getSummary());

		H323SettingsPref h323 = open(host, main, H323, H323SettingsPref.class);
		assertEquals("10.1.2.3:1719", edit(h323, "h323_gatekeeperIpAddress", "10.1.2.3:1719").getSummary());
		assertEquals("1721", edit(h323, "h323_localSignalingPort", "1721").getSummary());
		assertEquals("10.1.2.3:1719", prefs.getString("h323_gatekeeperIpAddress", ""));
		assertEquals("1721", prefs.getString("h323_localSignalingPort", ""));
		edit(h323, "h323_password", "h323secret");
		assertEquals("h323secret", prefs.getString("h323_password", ""));
		// "h323secret" also contains "secret", so one substring check covers both passwords typed
		// above.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("secret")); // neither password reaches the log
		}

		AudioSettingsPref audio = open(host, main, AUDIO, AudioSettingsPref.class);
		// Entry 2 of dtmfMode is shown by its label but stored as the string "2".
		assertEquals("In-band audio", choose(audio, "dtmfMode", 2).getSummary());
		assertTrue(toggle(audio, "useG729").isChecked());
		assertEquals("2", prefs.getString("dtmfMode", ""));
		assertTrue(prefs.getBoolean("useG729", false));

		VideoSettingsPref video = open(host, main, VIDEO, VideoSettingsPref.class);
		// useVideo starts checked, since a single toggle leaves it false. Turning it off also
		// unchecks and disables useH263 and stores that as false.
		toggle(video, "useVideo");
		CheckBoxPreference h263 = (CheckBoxPreference) video.findPreference("useH263");
		assertFalse(prefs.getBoolean("useVideo", true));
		assertFalse(h263.isChecked() || h263.isEnabled() || prefs.getBoolean("useH263", true));
		// The summary is in kbps and the stored value is that number times 1000: 256 kbps is
		// stored as "256000".
		assertEquals("256 kbps", choose(video, "maxTotalBandwidth", 0).getSummary());
		assertEquals("256000", prefs.getString("maxTotalBandwidth", ""));

		toggle(open(host, main, NAT, NatSettingsPref.class), "h323_natTraversalMode");
		assertTrue(prefs.getBoolean("h323_natTraversalMode", false));

		AsfSettingsPref asf = open(host, main, ASF, AsfSettingsPref.class);
		assertEquals("5070", edit(asf, "presenceServerPort", "5070").getSummary());
		assertTrue(toggle(asf, "IMsgEnabled").isChecked());
		assertEquals("5070", prefs.getString("presenceServerPort", ""));
		assertTrue(prefs.getBoolean("IMsgEnabled", false));
	}

	@Test
	public void refusedValuesAreNeitherStoredNorShownNorApplied() throws Exception {
		SharedPreferences prefs = GlobalStorage.mPrefs;

		SipSettingsPref sip = open(host, main, SIP, SipSettingsPref.class);
		// A non-numeric port is refused; the dialog closes but the summary keeps 5060.
		assertEquals("5060", edit(sip, "sip_registrarPort", "50a").getSummary()); // text in a number field
		// The fallback passed is also 5060, so this holds whether the key is absent or still holds
		// 5060; it only rules out "50a" having been stored.
		assertEquals("5060", prefs.getString("sip_registrarPort", "5060"));
		assertFalse(offer(sip, "sip_useRegistrar", "true")); // not a boolean
		assertFalse(offer(sip, "sip_transportType", "SCTP")); // not in the list
		assertFalse(offer(sip, "sip_username", Integer.valueOf(5))); // not a string

		H323SettingsPref h323 = open(host, main, H323, H323SettingsPref.class);
		for (String gatekeeper : new String[] { "", "gk.example.net" }) {
			// Reset so that the toast checked belongs to this attempt and not to the previous one.
			ShadowToast.reset();
			// Both an empty address and a host name are refused, and the summary stays at 0.0.0.0.
			assertEquals("0.0.0.0", edit(h323, "h323_gatekeeperIpAddress", gatekeeper).getSummary());
			assertEquals(main.getString(R.string.checkGatekeeperAddress), ShadowToast.getTextOfLatestToast());
		}
		assertEquals("0.0.0.0", prefs.getString("h323_gatekeeperIpAddress", "0.0.0.0"));
		// None of the refused values marked the configuration as changed.
		assertFalse(GlobalStorage.bConfigurationChanged);

		// sip is the screen opened earlier; it still works here because offer calls its listener
		// directly. Accepting a valid port is what sets bConfigurationChanged.
		assertTrue(offer(sip, "sip_registrarPort", "5070"));
		assertTrue(GlobalStorage.bConfigurationChanged);
	}
}
