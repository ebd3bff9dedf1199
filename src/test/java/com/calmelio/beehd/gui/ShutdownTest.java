/*
 * Robolectric tests of the ways the application ends: the close menu item after a normal and after
 * a failed engine start, and the dial strings "k" and "del 300" typed into the dial field. Each
 * test starts the service and launches the main screen, acts, and runs Host.idle(). It then checks
 * whether the main screen finishes, what the stub engine logged, whether the service stopped
 * itself, and that no call was placed.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {
	private final Host host = new Host();

	private Activity launch() throws Exception {
		host.startService();
		return host.launch().get();
	}

	/**
	 * Types text into the dial field and presses the dial button, then idles so that whatever the
	 * press set off has finished.
	 */
	private static void dial(Activity main, String text) {
		((EditText) main.findViewById(R.id.edittext)).setText(text);
		main.findViewById(R.id.ButtonDial).performClick();
		Host.idle();
	}

	private static ServiceClient client(Host host) {
		ServiceClient client = new ServiceClient(host);
		// Idles once after creating the client, so messages sent to it on connecting are delivered
		// before args() is read.
		Host.idle();
		return client;
	}

	@Test
	public void closingFromTheMenuUnregistersThenDestructsTheEngineAndStopsTheService() throws Exception {
		// The gatekeeper is an IPv4 address the stub accepts. The registrar is a host name, which
		// the stub's isReachableHost does not match, so bSipError is expected to be set.
		host.app.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).edit()
				.putString("h323_gatekeeperIpAddress", "127.0.0.1").putBoolean("sip_useRegistrar", true)
				.putString("sip_registrarIpDomain", "sip.example.invalid").commit();
		Activity main = launch();
		assertTrue(GlobalStorage.bRegisteredToH323);
		assertTrue(GlobalStorage.bSipError);

		shadowOf(main).clickMenuItem(R.id.close);
		// Everything is checked only after idling: unregistration, destruct and the service
		// stopping itself all follow callbacks posted to the main looper.
		Host.idle();
		assertTrue(main.isFinishing());
		assertFalse(GlobalStorage.bRegisteredToH323);
		assertTrue(ServiceClient.engineLog().contains("destruct"));
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());

		// A second launch after the close finishes straight away and shows the shutdown message.
		Activity again = host.launch().get();
		assertTrue(again.isFinishing());
		assertEquals(again.getString(R.string.application_in_shutdown_state_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closingAfterAFailedStartDestructsAtOnce() throws Exception {
		RvV2oipFarEnd.failNextStart(2503);
		Activity main = launch();
		assertEquals(GlobalStorage.SERVICE_STATE_FAILED, new GlobalStorage().getServiceState());

		// After the failed start, the close is expected to destruct the engine and stop the
		// service within the same idle pass.
		shadowOf(main).clickMenuItem(R.id.close);
		Host.idle();
		assertTrue(main.isFinishing());
		assertTrue(ServiceClient.engineLog().contains("destruct"));
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
	}

	@Test
	public void dialStringKStopsTheServiceAndClosesTheMainScreen() throws Exception {
		Activity main = launch();
		// "k" is not dialed as an address: it ends the app, and lastCall stays null.
		dial(main, "k");
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
		assertTrue(RvV2oipFarEnd.lastCall() == null);
	}

	@Test
	public void dialStringDelSetsTheTouchDelayEveryClientGets() throws Exception {
		Activity main = launch();
		// The number after "del" is the delay in milliseconds. It is echoed in a toast and reaches
		// a client that connects afterwards as "300,0".
		dial(main, "del 300");
		assertEquals("Touch delay set to 300 ms", ShadowToast.getTextOfLatestToast());
		assertEquals("300,0", client(host).args(AppService.MSG_VIDEO_ACTIVITY_SET_TOUCH_DELAY).get(0));
		assertFalse(main.isFinishing());
		assertTrue(RvV2oipFarEnd.lastCall() == null);
	}
}
