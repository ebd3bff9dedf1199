/*
 * Robolectric tests of how a running service reacts to restart, refresh and unregistration
 * messages sent through a ServiceClient. Results are judged by the lines the stub engine logs, the
 * GlobalStorage flags and the main screen. Each test starts the service, launches the main screen
 * and sends its messages, then calls Host.idle() before asserting, because the stub engine posts
 * its callbacks to the main looper.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServiceRestartTest {
	private final Host host = new Host();
	private final GlobalStorage storage = new GlobalStorage();

	/**
	 * Counts exact matches, so a line must equal the word the stub engine logs, such as "restart"
	 * or "destruct". A request handled twice shows up as a count above one.
	 */
	private static int count(String line) {
		return Collections.frequency(ServiceClient.engineLog(), line);
	}

	@Test
	public void restartUnregistersFirstAndIgnoresARequestWhileRestarting() throws Exception {
		host.app.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).edit()
				.putString("h323_gatekeeperIpAddress", "127.0.0.1").commit();
		host.startService();
		host.launch();
		ServiceClient client = new ServiceClient(host);
		// Both requests are queued before Host.idle(), so the second arrives while the first
		// restart is still in progress; exactly one logged restart shows the second was dropped.
		client.send(AppService.MSG_SERVICE_RESTART, 0, 0, null);
		client.send(AppService.MSG_SERVICE_RESTART, 0, 0, null);
		Host.idle();

		assertEquals(1, count("restart"));
		// No destruct: restarting an engine that is running goes through the engine's restart and
		// does not rebuild it.
		assertEquals(0, count("destruct"));
		assertTrue(GlobalStorage.bRegisteredToH323);
		assertEquals(GlobalStorage.SERVICE_STATE_RUNNING, storage.getServiceState());
		assertFalse(storage.getIsRestarting());

		// an unregistration completing with no restart, refresh or close pending does nothing
		client.send(AppService.MSG_SERVICE_UNREG_COMPLETE, 0, 0, null);
		Host.idle();
		assertEquals(1, count("restart"));
		assertEquals(0, count("destruct"));
		// The service has not stopped itself, so the stray completion was not taken for a pending
		// close.
		assertFalse(shadowOf(host.service.get()).isStoppedBySelf());
	}

	@Test
	public void aChangedSettingRefreshesTheEngineInsteadOfRestartingIt() throws Exception {
		host.startService();
		host.launch();
		// The value changes after launch, so it differs from what the engine applied at start. The
		// stub's requiredAction reports 1 for a changed key outside the identity and network
		// groups and 2 for one inside them.
		host.app.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).edit()
				.putString("sip_sessionTimerExpires", "900").commit();
		new ServiceClient(host).send(AppService.MSG_CONFIG_APPLY_CHANGES, 0, 0, null);
		Host.idle();

		assertEquals(1, count("refresh"));
		assertEquals(0, count("restart"));
		assertEquals("900", RvV2oipFarEnd.config("", "sip_sessionTimerExpires"));
		assertEquals(GlobalStorage.SERVICE_STATE_RUNNING, storage.getServiceState());
		assertFalse(storage.getIsRefreshing());
	}

	@Test
	public void restartAfterAFailedStartBuildsTheEngineAgain() throws Exception {
		// 2503 is the code the stub engine names START_FAILED. The stub's start() reports such a
		// code once and then clears it, so the rebuild below starts normally.
		RvV2oipFarEnd.failNextStart(2503);
		host.startService();
		Activity main = host.launch().get();
		assertEquals(GlobalStorage.SERVICE_STATE_FAILED, storage.getServiceState());

		new ServiceClient(host).send(AppService.MSG_SERVICE_RESTART, 0, 0, null);
		Host.idle();
		// One destruct and a second construct show that the failed engine is rebuilt rather than
		// restarted. The clickable dial button shows that the main screen saw the running state.
		assertEquals(1, count("destruct"));
		assertEquals(2, count("construct"));
		assertEquals(GlobalStorage.SERVICE_STATE_RUNNING, storage.getServiceState());
		assertFalse(storage.getIsRestarting());
		assertTrue(main.findViewById(R.id.ButtonDial).isClickable());
	}
}
