/*
 * Gives tests a message-level client of the app service and two shared steps. The constructor
 * binds through onBind and registers its messenger, and every message the service then sends to it
 * is recorded on the main looper. args() filters those records by code. engineLog() and
 * connectedCall() are static helpers used by other tests.
 */
package com.calmelio.beehd.gui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.EditText;

import com.calmelio.beehd.Host;
import com.calmelio.beehd.api.RvV2oipFarEnd;
import com.draratro.mobile.ep.R;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * One more client of the service, as the screens are: it registers its messenger, sends numbered
 * messages with replyTo set and keeps the code and arguments of every message the service sends to
 * its clients.
 */
class ServiceClient {
	/**
	 * One int[] per received message, holding what, arg1 and arg2; obj is not kept.
	 */
	private final List<int[]> mReceived = new ArrayList<int[]>();
	/**
	 * The handler runs on the main looper, so received messages show up only after Host.idle() or
	 * another looper run.
	 */
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mReceived.add(new int[] { msg.what, msg.arg1, msg.arg2 });
		}
	});
	private final Messenger mService;

	ServiceClient(Host host) {
		mService = new Messenger(host.service.get().onBind(null));
		// Registration goes through send so that replyTo carries this client's messenger.
		send(AppService.MSG_REGISTER_CLIENT, 0, 0, null);
	}

	/** Sends a message; it is handled when the main looper next runs. */
	void send(int what, int arg1, int arg2, Object obj) {
		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		msg.replyTo = mMessenger;
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			// RemoteException is checked, so it is wrapped to keep send free of a throws clause.
			throw new IllegalStateException(e);
		}
	}

	/** The messages received with this code, as "arg1,arg2" each. */
	List<String> args(int what) {
		List<String> args = new ArrayList<String>();
		for (int[] msg : mReceived) {
			if (msg[0] == what) {
				args.add(msg[1] + "," + msg[2]);
			}
		}
		return args;
	}

	/** What the engine stand-in logged so far, without its "engine: " prefix. */
	static List<String> engineLog() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg != null && item.msg.startsWith("engine: ")) {
				// 8 is the length of the "engine: " prefix, so only the text after it is kept.
				lines.add(item.msg.substring(8));
			}
		}
		return lines;
	}

	/** Dials the address from the main screen's pad; the far end answers. */
	static VideoAct connectedCall(Host host, Activity main, String address) {
		((EditText) main.findViewById(R.id.edittext)).setText(address);
		main.findViewById(R.id.ButtonDial).performClick();
		Host.idle();
		VideoAct video = host.callScreen();
		// The call screen is taken after the dial is processed, and the far end then answers the
		// most recent call.
		RvV2oipFarEnd.answer(RvV2oipFarEnd.lastCall(), "Bob");
		Host.idle();
		return video;
	}
}
