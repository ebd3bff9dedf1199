/*
 * Checks that settings edited on the preference screens reach the engine only after the main
 * screen resumes. Each test starts a fresh Host, service and main activity in start and edits
 * through SettingsTest's helpers. It then pauses and resumes the main controller and idles the
 * looper, and asserts on the engine config, registration flags, the notification ticker and the
 * dial button.
 */
package com.calmelio.beehd.gui;

import static com.calmelio.beehd.gui.SettingsTest.choose;
import static com.calmelio.beehd.gui.SettingsTest.edit;
import static com.calmelio.beehd.gui.SettingsTest.open;
import static com.calmelio.beehd.gui.SettingsTest.toggle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageButton;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.draratro.mobile.ep.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplySettingsTest {
	private Host host;
	private ActivityController<? extends Activity> c;
	private Activity main;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.startService();
		c = host.launch();
		main = c.get();
	}

	/** Back on the main screen: it resumes, and the service applies what changed. */
	private static void backToMain(ActivityController<? extends Activity> main) {
		// Pausing first makes resume run onResume again; the idle lets the posted work finish
		// before any assertion.
		main.pause().resume();
		Host.idle();
	}

	@Test
	public void aRegistrarSetOnTheSipScreenIsRegisteredToOnceBackOnTheMainScreen() throws Exception {
		SipSettingsPref sip = open(host, main, SettingsTest.SIP, SipSettingsPref.class);
		toggle(sip, "sip_useRegistrar");
		edit(sip, "sip_registrarIpDomain", "127.0.0.1");
		// Changing the preference alone registers nothing yet.
		assertFalse(GlobalStorage.bRegisteredToSip);

		c.pause().resume();
		// Checked before idling: right after resume the service is still applying, so the dial
		// button is grey and not clickable.
		ImageButton dial = main.findViewById(R.id.ButtonDial);
		assertFalse(dial.isClickable());
		assertEquals(R.drawable.dialer_btn_bg_gray_small, shadowOf(dial.getBackground()).getCreatedFromResId());
		Host.idle();

		assertEquals("127.0.0.1", RvV2oipFarEnd.config("Identity-Sip", "sip_registrarAddress"));
		assertTrue(GlobalStorage.bRegisteredToSip);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(main.getString(R.string.sip_registration_succeeded),
				shadowOf(nm).getNotification(R.string.service_started).tickerText.toString());
		assertEquals(GlobalStorage.SERVICE_STATE_RUNNING, new GlobalStorage().getServiceState());
		dial = main.findViewById(R.id.ButtonDial); // the dial pad is built anew when ready
		assertTrue(dial.isClickable());
		assertEquals(R.drawable.dialer_btn_bg_green, shadowOf(dial.getBackground()).getCreatedFromResId());
	}

	@Test
	public void theEngineChoosesRefreshOrRestart() throws Exception {
		GlobalStorage storage = new GlobalStorage();
		int events = storage.eventsListGetCount();

		// autoAnswer does not touch the engine, so no refresh or restart event is added and the
		// event count stays the same.
		toggle(open(host, main, SettingsTest.GENERAL, GeneralSettingsPref.class), "autoAnswer"); // not the engine's
		backToMain(c);
		assertEquals(events, storage.eventsListGetCount());
		ImageButton dial = main.findViewById(R.id.ButtonDial);
		assertTrue(dial.isClickable());
		assertEquals(R.drawable.dialer_btn_bg_green, shadowOf(dial.getBackground()).getCreatedFromResId());

		choose(open(host, main, SettingsTest.AUDIO, AudioSettingsPref.class), "dtmfMode", 1);
		backToMain(c);
		// Entry 0 is the newest event; a DTMF mode change is expected to refresh the engine, which
		// keeps it running.
		assertEquals(2006, storage.eventsListGetEntry(0).code); // refreshed
		assertEquals("1", RvV2oipFarEnd.config("", "eDtmfMode"));
		assertEquals(GlobalStorage.SERVICE_STATE_RUNNING, storage.getServiceState());

		edit(open(host, main, SettingsTest.H323, H323SettingsPref.class), "h323_localSignalingPort", "1721");
		backToMain(c);
		// A change to the signalling port needs a full restart, after which the service is back to
		// RUNNING.
		assertEquals(2005, storage.eventsListGetEntry(0).code); // restarted
		assertEquals("1721", RvV2oipFarEnd.config("Identity-H323", "h323_localSignalingPort"));
		assertEquals(GlobalStorage.SERVICE_STATE_RUNNING, storage.getServiceState());
	}
}
