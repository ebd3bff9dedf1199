/*
 * Boots the app through Host as a device would, then prints, without asserting, the service state
 * and what the screen shows: either the splash text, or the main screen's title, version, IP line,
 * H.323 LED and dial button. The output is meant for a person to read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.gui.GlobalStorage;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app as README gives it: the host's part (service binder, launcher intent,
 * main looper) and no more; then it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.startService();
		Activity main = host.launch().get();
		GlobalStorage storage = new GlobalStorage();
		System.out.println("service state: " + GlobalStorage.getStateName(storage.getServiceState()));
		TextView splash = main.findViewById(R.id.SplashStatus);
		// Only one of the two layouts may be up, so each view lookup is checked for null first.
		if (splash != null) {
			System.out.println("splash: " + splash.getText());
		}
		TextView version = main.findViewById(R.id.version);
		if (version != null) {
			System.out.println("title: " + main.getTitle());
			System.out.println("version: " + version.getText());
			System.out.println("IP: " + ((TextView) main.findViewById(R.id.ipinfo)).getText());
			ImageView gk = main.findViewById(R.id.status_gk);
			// The LED text comes from static flags, not from the image, and a registered state
			// wins over an error.
			System.out.println("H.323 registration LED: " + (gk == null ? "none"
					: GlobalStorage.bRegisteredToH323 ? "on" : GlobalStorage.bH323Error ? "error" : "off"));
			ImageButton dial = main.findViewById(R.id.ButtonDial);
			System.out.println("dial button: " + (dial.isClickable() ? "clickable" : "not clickable") + ", background "
					+ main.getResources().getResourceEntryName(shadowOf(dial.getBackground()).getCreatedFromResId()));
		}
	}
}
