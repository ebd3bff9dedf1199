/*
 * Checks the notification texts and the gatekeeper LED that follow a change of server settings.
 * applyServers() writes both server settings, flags the configuration as changed and resumes the
 * main activity. It then steps the main looper one task at a time, recording each new ticker text
 * of the service notification so that texts replaced quickly are still seen.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.calmelio.beehd.Host;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationStateTest {
	private final Host host = new Host();

	/** Sets both servers and applies the settings as the settings screens do, on the next resume. */
	private List<String> applyServers(ActivityController<? extends Activity> main, String server) {
		host.app.getSharedPreferences("Preferences.pref", Context.MODE_PRIVATE).edit()
				.putString("h323_gatekeeperIpAddress", server).putBoolean("sip_useRegistrar", true)
				.putString("sip_registrarIpDomain", server).commit();
		// This flag is what makes the following resume reapply the stored settings.
		GlobalStorage.bConfigurationChanged = true;
		main.pause().resume();
		// the texts the service's notification shows, one after another
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<String>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// One task at a time, instead of idling the looper, lets every intermediate text be read
		// before the next replaces it.
		while (!looper.isIdle()) {
			looper.runOneTask();
			String text = shadowOf(nm).getNotification(R.string.service_started).tickerText.toString();
			// An empty list compares against null, so the first text is always added; afterwards
			// only a text differing from the last recorded one is added.
			if (!text.equals(texts.isEmpty() ? null : texts.get(texts.size() - 1))) {
				texts.add(text);
			}
		}
		return texts;
	}

	@Test
	public void eachResultShowsItsTextAndSetsTheGatekeeperLed() throws Exception {
		host.startService();
		ActivityController<? extends Activity> c = host.launch();
		Activity main = c.get();

		// A reachable server: both registrations succeed and the LED shows the on drawable.
		List<String> texts = applyServers(c, "127.0.0.1");
		assertTrue(texts.toString(), texts.contains(main.getString(R.string.h323_registration_succeeded)));
		assertTrue(texts.toString(), texts.contains(main.getString(R.string.sip_registration_succeeded)));
		ImageView led = main.findViewById(R.id.status_gk);
		assertEquals(R.drawable.led_small_on, shadowOf(led.getDrawable()).getCreatedFromResId());

		// An unresolvable name: both old registrations are dropped first, both new ones fail, and
		// the LED gets the flashing error animation as its background.
		texts = applyServers(c, "sip.example.invalid");
		assertTrue(texts.toString(), texts.contains(main.getString(R.string.h323_unregistered)));
		assertTrue(texts.toString(), texts.contains(main.getString(R.string.sip_unregistered)));
		assertTrue(texts.toString(), texts.contains(main.getString(R.string.h323_registration_failed)));
		assertTrue(texts.toString(), texts.contains(main.getString(R.string.sip_registration_failed)));
		led = main.findViewById(R.id.status_gk);
		assertEquals(R.anim.error_led, shadowOf(led.getBackground()).getCreatedFromResId());
		AnimationDrawable flash = (AnimationDrawable) led.getBackground();
		// Polls up to 100 times at 20 ms, about 2 s in all.
		for (int i = 0; i < 100 && !flash.isRunning(); i++) {
			Thread.sleep(20); // the flash starts from a timer thread
		}
		assertTrue(flash.isRunning());
	}
}
