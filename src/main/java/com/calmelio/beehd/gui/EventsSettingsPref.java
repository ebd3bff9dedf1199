/*
 * Shows the stored event history as a list. onCreate loads the settings_main layout and fills the
 * list only when it contains the eventsWrapper view, which it then makes visible. startEventInt
 * puts a new adapter on the ListView and also gives that adapter to GlobalStorage through
 * eventsListAttachAdapter. The adapter takes its row count from GlobalStorage and builds every row
 * from the entry at that position: its name (or a placeholder), extra text, date and time.
 */
package com.calmelio.beehd.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.mobile.ep.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class EventsSettingsPref extends Activity  {
	private View eventsview;
	private EventsListAdapter m_EventsListAdapter;
	private GlobalStorage mStorage = new GlobalStorage();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);

		// Null when the layout lacks eventsWrapper, and then no adapter is ever attached.
		eventsview = findViewById(R.id.eventsWrapper);

		if (eventsview != null) {
			startEvents();
			eventsview.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void startEvents() {
		startEventInt();
	}

	private void startEventInt() {
		m_EventsListAdapter = new EventsListAdapter(this);
		ListView lv = (ListView) findViewById(R.id.eventsListView);
		lv.setAdapter(m_EventsListAdapter);
		// The same adapter instance backs the ListView and is handed to the shared storage.
		mStorage.eventsListAttachAdapter(m_EventsListAdapter);
	}

	private class EventsListAdapter extends BaseAdapter {
		private Context mContext;

		public EventsListAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			// Asks the storage each time, so the list follows the storage's current size.
			return mStorage.eventsListGetCount();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the entry; rows read entries straight from
			// storage.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// called when the ListView needs a row view
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Both formatters are built from string resources on every row call.
			DateFormat dateFormat = new SimpleDateFormat(getString(R.string.history_date_format));
			DateFormat timeFormat = new SimpleDateFormat(getString(R.string.events_time_format));

			View newView = LayoutInflater.from(mContext).inflate(R.layout.event_item, null);

			TextView tv = (TextView) newView.findViewById(R.id.EventEntTextName);
			// Null or empty data shows the name_unknown string instead.
			if (mStorage.eventsListGetEntry(position).data == null || mStorage.eventsListGetEntry(position).data.contentEquals("")) {
				tv.setText(R.string.name_unknown);
			} else {
				tv.setText(mStorage.eventsListGetEntry(position).data);
			}

			tv = (TextView) newView.findViewById(R.id.EventEntTextAdditional);
			tv.setText(mStorage.eventsListGetEntry(position).additionalData);

			tv = (TextView) newView.findViewById(R.id.EventEntTextDate);
			// The same date is shown twice, once with the date pattern and once with the time
			// pattern.
			tv.setText(dateFormat.format(mStorage.eventsListGetEntry(position).date));

			tv = (TextView) newView.findViewById(R.id.EventEntTextTime);
			tv.setText(timeFormat.format(mStorage.eventsListGetEntry(position).date));
			return newView;
		}
	}

}
