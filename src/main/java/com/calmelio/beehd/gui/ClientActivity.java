/*
 * Messages sent before the connection is made queue in order and go out right after
 * MSG_REGISTER_CLIENT once connected. doBindService has to run before anything is delivered;
 * doUnbindService sends the unregister message only when a connection exists, then drops the
 * connection.
 */
package com.calmelio.beehd.gui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Base of the screens that talk to AppService: it binds the service, registers its messenger with
 * MSG_REGISTER_CLIENT, sends numbered messages with replyTo set (keeping those sent before the
 * connection until it is made), and hands every message from the service to messageHandler.
 */
public abstract class ClientActivity extends Activity
{
	private final String LOG_TAG = this.getClass().getName();

	private Messenger mService = null;
	private boolean mIsBound = false;
	private final ArrayList<Message> mPending = new ArrayList<Message>();

	/**
	 * Set as replyTo on each outgoing message; its handler passes every reply to messageHandler.
	 */
	final Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			messageHandler(msg);
		}
	});

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// Registration goes first so the service knows this client before the queued messages
			// reach it.
			SendMessageToService(AppService.MSG_REGISTER_CLIENT, 0, 0, null);
			for (Message msg : mPending) {
				send(msg);
			}
			mPending.clear();
		}

		public void onServiceDisconnected(ComponentName className) {
			// From here on, new messages queue again until a reconnection.
			mService = null;
		}
	};

	/** Handles a message from the service. */
	abstract void messageHandler(Message msg);

	void doBindService()
	{
		if (!mIsBound) {
			// The bind result sets the flag, so a failed bind lets a later call try again.
			mIsBound = bindService(new Intent(this, AppService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	void doUnbindService()
	{
		if (mIsBound) {
			if (mService != null) {
				SendMessageToService(AppService.MSG_UNREGISTER_CLIENT, 0, 0, null);
			}
			unbindService(mConnection);
			mIsBound = false;
			// Cleared so messages sent after unbinding queue instead of going to the old service.
			mService = null;
		}
	}

	void SendMessageToService(int what, int arg1, int arg2, Object obj)
	{
		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		msg.replyTo = mMessenger;
		if (mService == null) {
			mPending.add(msg);
		} else {
			send(msg);
		}
	}

	private void send(Message msg)
	{
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			// A failed send is only logged; the message is not queued again.
			Log.e(LOG_TAG, "service is gone, message " + msg.what + " lost", e);
		}
	}
}
