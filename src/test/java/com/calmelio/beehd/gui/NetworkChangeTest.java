/*
 * Checks how the app reacts to connectivity broadcasts and to the engine reporting an interface
 * going down or coming back. The nested Network shadow replaces NetworkUtils.getLocalIpAddresses,
 * so each test sets the device address through a static field; this is why the Config instruments
 * the utils package. connectivityChanged() sends the broadcast and runs the main looper.
 * restarts() counts restart lines in the engine log gathered by ServiceClient.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipCall;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.utils.NetworkUtils;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkChangeTest.Network.class, instrumentedPackages = "com.calmelio.beehd.utils")
public class NetworkChangeTest {
	/** The phone's network: one Wi-Fi address, or none. */
	@Implements(NetworkUtils.class)
	public static class Network {
		/**
		 * Static, so it carries over between tests in a run; each test sets it first, and null
		 * means no interface at all.
		 */
		static String address = "192.0.2.10";

		@Implementation
		public static CharSequence[] getLocalIpAddresses(ArrayList<String> names) {
			// With no address, neither the names list nor the returned array gets any entry.
			if (address == null) {
				return new CharSequence[0];
			}
			// Names and addresses line up by position: an automatic choice and the wlan0
			// interface, both carrying the one address.
			names.add("auto");
			names.add("wlan0");
			return new CharSequence[] { address, address };
		}
	}

	/**
	 * A fresh Host per test instance, built before the test method runs.
	 */
	private final Host host = new Host();

	private void connectivityChanged() {
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
	}

	private static int restarts() {
		return Collections.frequency(ServiceClient.engineLog(), "restart");
	}

	@Test
	public void aChangedAddressRestartsTheServiceAndAnUnchangedOneDoesNot() throws Exception {
		Network.address = "192.0.2.10";
		host.startService();
		Activity main = host.launch().get();
		connectivityChanged(); // no address was stored yet
		// A second broadcast with the same address leaves the count at 1; only a changed address
		// restarts.
		assertEquals(1, restarts());
		connectivityChanged();
		assertEquals(1, restarts());

		Network.address = "192.0.2.20";
		connectivityChanged();
		assertEquals(2, restarts());
		// After the restart the new address is stored in GlobalStorage, shown on the main screen,
		// and the service is back in the running state.
		assertEquals("192.0.2.20", new GlobalStorage().getLocalIp());
		assertEquals("192.0.2.20", ((TextView) main.findViewById(R.id.ipinfo)).getText().toString());
		assertEquals(GlobalStorage.SERVICE_STATE_RUNNING, new GlobalStorage().getServiceState());
	}

	@Test
	public void noAddressWhileTheSplashShowsClosesTheApp() throws Exception {
		Network.address = null;
		host.startService();
		// Built directly with Robolectric, so the main activity is still on the splash when every
		// address is lost; it then finishes with the disconnected toast.
		Activity main = Robolectric.buildActivity(MainAct.class).setup().get();
		connectivityChanged();
		assertTrue(main.isFinishing());
		assertEquals(main.getString(R.string.network_disconnected_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void losingTheInterfaceEndsTheCallsAndRegainingItRestoresTheRegistration() throws Exception {
		Network.address = "192.0.2.10";
		// A gatekeeper address makes the app register over H.323, which turns on the status_gk LED
		// checked below.
		host.app.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).edit()
				.putString("h323_gatekeeperIpAddress", "127.0.0.1").commit();
		host.startService();
		Activity main = host.launch().get();
		VideoAct video = ServiceClient.connectedCall(host, main, "127.0.0.1");
		RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "dave@127.0.0.5", "Dave", false);
		Host.idle();
		video.findViewById(R.id.ButtonAccept).performClick(); // the first call is held
		Host.idle();
		// A third offer arrives while two calls exist and is left waiting; it must be rejected
		// with 603 once the interface goes down.
		RvV2oipCall waiting = RvV2oipFarEnd.offerCall(RvV2oipCallProtocol.SIP_CALL, "carol@127.0.0.1", "Carol", false);
		Host.idle();
		ImageView led = main.findViewById(R.id.status_gk);
		assertEquals(R.drawable.led_small_on, shadowOf(led.getDrawable()).getCreatedFromResId());

		// Reporting the interface down unregisters, turns the LED off, ends the held and active
		// calls and closes the call screen. Reporting it up again must restore the registration
		// and the LED.
		RvV2oipFarEnd.networkInterface("192.0.2.10", false);
		Host.idle();
		assertFalse(GlobalStorage.bRegisteredToH323);
		assertEquals(R.drawable.led_small_off, shadowOf(led.getDrawable()).getCreatedFromResId());
		assertEquals(603, RvV2oipFarEnd.rejectCode(waiting));
		assertNull(RvV2oipFarEnd.lastCall());
		assertTrue(video.isFinishing());

		RvV2oipFarEnd.networkInterface("192.0.2.10", true);
		Host.idle();
		assertTrue(GlobalStorage.bRegisteredToH323);
		assertEquals(R.drawable.led_small_on, shadowOf(led.getDrawable()).getCreatedFromResId());
	}
}
