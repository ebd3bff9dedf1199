/*
 * Drives one call through the app against the simulated far end, then opens the events screen and
 * checks what the engine logged. The log lists the notifications newest first, each with today's
 * date and a time, and extra text only on the oldest row. A notification posted while the screen
 * is open must appear at once as the new top row.
 */
package com.calmelio.beehd.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.draratro.mobile.ep.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EventsLogTest {
	/**
	 * Returns a row's label as plain text; the id must name a TextView or the cast fails.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void theEventsLogListsTheEngineNotificationsNewestFirst() throws Exception {
		Host host = new Host();
		host.startService();
		Activity main = host.launch().get();
		((EditText) main.findViewById(R.id.edittext)).setText("sip:127.0.0.1");
		main.findViewById(R.id.ButtonDial).performClick();
		Host.idle();
		// The call is answered before it is hung up, so both a call-started and a call-ended event
		// are logged; each Host.idle() lets the posted notification reach the log before the next
		// step.
		RvV2oipFarEnd.answer(RvV2oipFarEnd.lastCall(), "Far");
		Host.idle();
		RvV2oipFarEnd.hangUp(RvV2oipFarEnd.lastCall());
		Host.idle();

		EventsSettingsPref log = SettingsTest.open(host, main, SettingsTest.EVENTS, EventsSettingsPref.class);
		ListView list = log.findViewById(R.id.eventsListView);
		// The license-validation failure is the oldest row, logged before anything was dialled, so
		// it comes from start-up along with the started event.
		String[] newestFirst = { log.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_ENDED),
				log.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_CALL_STARTED),
				log.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_STARTED),
				log.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_LICENSE_VALIDATION_FAILED) };
		assertEquals(newestFirst.length, list.getCount());
		Date now = new Date();
		for (int i = 0; i < newestFirst.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(newestFirst[i], text(row, R.id.EventEntTextName));
			// Compares against today's date in the screen's own pattern, so a run that crosses
			// midnight between the call and this line would fail.
			assertEquals(new SimpleDateFormat(log.getString(R.string.history_date_format)).format(now), text(row, R.id.EventEntTextDate));
			// Only index 3, the oldest row, carries additional text.
			assertEquals(i == 3 ? "Check the settings and the network" : "", text(row, R.id.EventEntTextAdditional));
			assertEquals(8, text(row, R.id.EventEntTextTime).length()); // HH:mm:ss
		}

		RvV2oipFarEnd.postNotification(2531); // arrives while the log is open
		Host.idle();
		// The count grows by one without reopening the screen, so the open list's adapter picks up
		// new notifications live.
		assertEquals(newestFirst.length + 1, list.getCount());
		assertEquals(log.getString(R.string.RV_V2OIP_NOTIFICATION_CODE_H323_STACK_INIT_FAILED),
				text(list.getAdapter().getView(0, null, list), R.id.EventEntTextName));
	}
}
