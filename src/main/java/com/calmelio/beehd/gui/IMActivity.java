/*
 * Chat screen for one contact. onCreate takes the contact from
 * GlobalStorage.contactListEditContactIndex and resets it to -1, points the adapter at that
 * contact's uri, binds to the service, and asks the service for a session if storage has none for
 * the uri. Pressing Enter adds the text to the list and to storage, then sends it through the
 * service when a session id exists. When the service reports a received message or a send error,
 * messageHandler records the last-opened time for the uri and refreshes the list one second later
 * on the UI thread. onPause records the same time and onDestroy unbinds.
 */
package com.calmelio.beehd.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.mobile.ep.R;

public class IMActivity extends ClientActivity implements
		View.OnClickListener {

	private final String LOG_TAG = this.getClass().getName();

	private TextView contactName;
	private EditText editText1;
	private ListView lv;

	GlobalStorage mStorage = new GlobalStorage();

	/**
	 * Stays empty when no contact index was set, and the session lookup and create request then
	 * use the empty uri.
	 */
	private String uri = new String("");
	private IMArrayAdapter adapter;

	/**
	 * Created during construction on the main thread, so runnables posted to it, such as
	 * updateRunnable, run on the UI thread where the adapter may be touched.
	 */
	private final Handler myHandler = new Handler();
	final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			adapter.updateData();
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.im_dialog);
	
		lv = (ListView) findViewById(R.id.imListView1);
		contactName = (TextView) findViewById(R.id.imContactName);

		adapter = new IMArrayAdapter(getApplicationContext(), R.layout.im_listitem);
		lv.setAdapter(adapter);
		
		editText1 = (EditText) findViewById(R.id.imEditText1);
		editText1.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					String text = editText1.getText().toString();
					String sessionId = mStorage.getSessionId(uri);
					OneComment comment = new OneComment(false, sessionId == null, text);

					// The message is shown and stored locally before sending. If there is no
					// session id, nothing is sent, the message is kept as an error and the key
					// event is not consumed.
					adapter.add(comment);
					
					// Storage gets the same error flag as the list item: true when there was no
					// session id.
					mStorage.IMListNewEntry(uri, editText1.getText().toString(), false, sessionId == null);
					editText1.setText("");

					Bundle temp = new Bundle();
					if(sessionId != null && temp != null)
					{
						temp.putString("sessionId", sessionId);
						temp.putString("text", text);
						temp.putString("uri", uri);
						SendMessageToService(AppService.MSG_MESSAGE_SENT, 0, 0,temp);
						return true;
					}
				}
				return false;
			}
		});

		// The index is read once and reset to -1, so it does not select this contact again on a
		// later create.
		if (GlobalStorage.contactListEditContactIndex >= 0) {
			GlobalStorage.ContactListEntry contact = mStorage.contactListGetEntry(GlobalStorage.contactListEditContactIndex);
			GlobalStorage.contactListEditContactIndex = -1;

			uri = contact.uri;
			adapter.setUri(uri);
			adapter.updateData();
			contactName.setText(contact.name);
		}

		doBindService();
		
		// A session is requested only when storage has none; until one exists, the Enter handler
		// keeps messages as errors and sends nothing.
		if(mStorage.getSessionId(uri) == null)
		{
			Bundle temp = new Bundle();
			temp.putString("uri", uri);

			SendMessageToService(AppService.MSG_MESSAGE_CREATE_SESSION, 0, 0,temp);
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	void messageHandler(Message msg) {
		switch (msg.what) {
		case AppService.MSG_MESSAGE_RECIEVED:
		case AppService.MSG_MESSAGE_SEND_ERROR:
			mStorage.setLastTimeImActivityWasOpened(uri);
			// The thread only waits one second off the UI thread; the list update itself is posted
			// back through myHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					updateMessages();
				}
			}).start();
			break;
		default:
			break;
		}
	}

	private void updateMessages() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		myHandler.post(updateRunnable);
	}
	
	@Override
	public void onPause() {
		// Records the last-opened time before the activity pauses.
		mStorage.setLastTimeImActivityWasOpened(uri);
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		doUnbindService();
		super.onDestroy();
	}
}
