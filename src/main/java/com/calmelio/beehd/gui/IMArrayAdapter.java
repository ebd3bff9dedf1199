/*
 * setUri chooses the contact and updateData copies its messages into the adapter's own list.
 * getView reads only that list, so new messages appear after the next updateData. A stored message
 * from the other party becomes a left entry.
 */
package com.calmelio.beehd.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.mobile.ep.R;

/**
 * The conversation with one contact: messages from the other party on the left, sent ones on
 * the right, errors in red. updateData reloads the entries from GlobalStorage.
 */
public class IMArrayAdapter extends ArrayAdapter<OneComment>
{
	private GlobalStorage mStorage = new GlobalStorage();
	private int mLayoutId;
	private String mUri = "";

	public IMArrayAdapter(Context context, int layoutId)
	{
		super(context, layoutId);
		mLayoutId = layoutId;
	}

	public void setUri(String uri)
	{
		mUri = uri;
	}

	/**
	 * Replaces the shown entries with the stored messages of the current uri, oldest first.
	 */
	public void updateData()
	{
		// Stops each add from redrawing, so the clear and the reload show as one change.
		setNotifyOnChange(false);
		clear();
		for (GlobalStorage.IMListEntry entry : mStorage.getMessages(mUri))
			add(new OneComment(entry.isRemote, entry.isError, entry.text));
		// notifyDataSetChanged also turns notify-on-change back on for add() calls
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View cv, ViewGroup parent)
	{
		// Recycled rows are reused; side, text and both colours are set on every call, so nothing
		// carries over.
		if (cv == null)
			cv = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);

		OneComment comment = getItem(position);

		LinearLayout wrapper = (LinearLayout)cv.findViewById(R.id.wrapper);
		wrapper.setGravity(comment.left ? Gravity.LEFT : Gravity.RIGHT);

		TextView text = (TextView)cv.findViewById(R.id.imComment);
		text.setText(comment.comment);
		// An error row gets the error colours on either side.
		if (comment.isError)
		{
			text.setBackgroundColor(Color.rgb(0xFF, 0xCD, 0xD2));
			text.setTextColor(Color.rgb(0xB7, 0x1C, 0x1C));
		}
		else
		{
			// Received and sent rows differ only in background; both use black text.
			text.setBackgroundColor(comment.left ? Color.rgb(0xE0, 0xE0, 0xE0) : Color.rgb(0xC8, 0xE6, 0xC9));
			text.setTextColor(Color.BLACK);
		}

		return cv;
	}
}
