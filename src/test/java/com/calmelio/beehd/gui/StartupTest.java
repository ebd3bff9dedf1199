/*
 * Robolectric tests of what the main screen shows after the service starts: the echo-cancellation
 * file written for the device, the service state, the version and IP address lines, the dial
 * button, and the splash text when the engine fails to start. The device maker and model are set
 * through ShadowBuild before the service starts, so they are in place when aec.ini is written.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.calmelio.beehd.utils.NetworkUtils;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void startsToTheDialPad() throws Exception {
		Host host = new Host();
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G960F");
		host.startService();
		Activity main = host.launch().get();

		// The two device tests expect files that differ only in aecTailLength (128 against 256)
		// and nlpLevel (1 against 2), so the file depends on maker and model.
		assertEquals("aecMode=2\naecTailLength=128\nnlpLevel=1\n", read(main.openFileInput("aec.ini")));
		assertEquals(GlobalStorage.SERVICE_STATE_RUNNING, new GlobalStorage().getServiceState());
		assertEquals(main.getString(R.string.app_version) + "-sw", ((TextView) main.findViewById(R.id.version)).getText().toString());
		assertEquals(NetworkUtils.getFirstRealIpAddress(), ((TextView) main.findViewById(R.id.ipinfo)).getText().toString());
		ImageButton dial = main.findViewById(R.id.ButtonDial);
		assertTrue(dial.isClickable());
		// getCreatedFromResId names the drawable resource the background was loaded from, here the
		// green dial button.
		assertEquals(R.drawable.dialer_btn_bg_green, shadowOf(dial.getBackground()).getCreatedFromResId());
	}

	@Test
	public void theLastDeviceSectionOfTheEchoConfigIsUsedWhole() throws Exception {
		Host host = new Host();
		ShadowBuild.setManufacturer("LGE");
		ShadowBuild.setModel("Nexus 5");
		host.startService();
		Activity main = host.launch().get();
		assertEquals("aecMode=2\naecTailLength=256\nnlpLevel=2\n", read(main.openFileInput("aec.ini")));
	}

	private static String read(InputStream in) throws Exception {
		// Decodes with the platform default charset; readAllBytes needs Java 9 or later.
		return new String(in.readAllBytes());
	}

	@Test
	public void aFailedEngineStartShowsTheFailedSplash() throws Exception {
		Host host = new Host();
		host.startService();
		// The failure is armed after startService here, but before it in the other test files;
		// either way, launch ends with SERVICE_STATE_FAILED.
		RvV2oipFarEnd.failNextStart(2503);
		Activity main = host.launch().get();

		assertEquals(GlobalStorage.SERVICE_STATE_FAILED, new GlobalStorage().getServiceState());
		assertEquals(main.getString(R.string.initialized_failed), ((TextView) main.findViewById(R.id.SplashStatus)).getText().toString());
	}
}
