/*
 * getItem and getItemId both give the position, and getView looks the entry up by that position.
 * It turns the entry's presence number into a text and icon pair and scans that contact's messages
 * for the envelope. Nothing is cached, so changes in storage show on the next redraw.
 */
package com.calmelio.beehd.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.mobile.ep.R;

import java.util.Date;

/**
 * Rows of the contact list (layout contact_item), read from the GlobalStorage contact list on
 * every call: name, address, presence state as text and icon, and an envelope when the contact
 * sent a message after its message screen was last opened.
 */
public class ContactsDataAdapter extends BaseAdapter
{
	private Context mContext;
	private GlobalStorage mStorage = new GlobalStorage();

	public ContactsDataAdapter(Context context)
	{
		mContext = context;
	}

	public int getCount()
	{
		// Read from storage on every call, so a contact added there counts at once.
		return mStorage.contactListGetCount();
	}

	/**
	 * Returns the position itself; callers use it as the storage index.
	 */
	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		// Ids are positions, so they do not follow a contact when the list changes.
		return position;
	}

	public View getView(int position, View cv, ViewGroup parent)
	{
		// A recycled row is reused as is; every field below is set again, so nothing from the
		// previous contact remains.
		if (cv == null)
			cv = LayoutInflater.from(mContext).inflate(R.layout.contact_item, parent, false);

		GlobalStorage.ContactListEntry entry = mStorage.contactListGetEntry(position);

		((TextView)cv.findViewById(R.id.ContEntTextName)).setText(entry.name);
		((TextView)cv.findViewById(R.id.ContEntTextAddress)).setText(entry.uri);

		int text;
		int icon;
		// presenceStatus as BeehdServiceInt.convertPresenceStatusToEnum gives it; -1 (never
		// resolved) and 0 (cleared) are unknown
		switch (entry.presenceStatus)
		{
			case 1:
				text = R.string.presence_state_idle;
				icon = R.drawable.bubble_green;
				break;
			case 2:
				text = R.string.presence_state_away;
				icon = R.drawable.bubble_yellow;
				break;
			case 3:
				text = R.string.presence_state_online;
				icon = R.drawable.presence_on;
				break;
			case 4:
				text = R.string.presence_state_offline;
				icon = R.drawable.presence_off;
				break;
			case 5:
				// on the phone: busy, told apart by its icon
				text = R.string.presence_state_busy;
				icon = R.drawable.phone;
				break;
			// Same busy text as 5, told apart by the red bubble.
			case 6:
				text = R.string.presence_state_busy;
				icon = R.drawable.bubble_red;
				break;
			// For example -1, 0 or 7 show the unknown text and icon.
			default:
				text = R.string.presence_state_unknown;
				icon = R.drawable.presence_none;
				break;
		}
		((TextView)cv.findViewById(R.id.ContEntTextPresenceStatus)).setText(text);
		((ImageView)cv.findViewById(R.id.ContEntImg)).setImageResource(icon);

		ImageView envelope = (ImageView)cv.findViewById(R.id.ContIMImg);
		// GONE rather than INVISIBLE, so the row leaves no gap where the envelope would be.
		envelope.setVisibility(hasNewMessage(entry.uri) ? View.VISIBLE : View.GONE);

		return cv;
	}

	/**
	 * A message received from uri after its message screen was last opened; a screen never
	 * opened counts as opened before any message.
	 */
	private boolean hasNewMessage(String uri)
	{
		Date lastOpened = mStorage.getLastTimeImActivityWasOpened(uri);
		for (GlobalStorage.IMListEntry message : mStorage.getMessages(uri))
		{
			// Sent messages never count; the first remote message newer than the last opening ends
			// the scan. For example, with the screen opened at time 100, a reply at 105 lights the
			// envelope.
			if (message.isRemote && (lastOpened == null || message.time.after(lastOpened)))
				return true;
		}
		return false;
	}
}
