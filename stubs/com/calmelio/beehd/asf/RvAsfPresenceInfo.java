// Stand-in for the native engine's presence part: the presence of one service of a contact.
package com.calmelio.beehd.asf;

import java.util.ArrayList;
import java.util.List;

public class RvAsfPresenceInfo {
	private int mBasicStatus = 1;
	private final List<String> mNotes = new ArrayList<String>();

	/** 0 is open (online), 1 closed (offline). */
	public int getBasicStatus() {
		return mBasicStatus;
	}

	public void setBasicStatus(int status) {
		mBasicStatus = status;
	}

	public String getLastBasicNote() {
		return mNotes.isEmpty() ? null : mNotes.get(mNotes.size() - 1);
	}

	public void addBasicNote(String note, String language) {
		mNotes.add(note);
	}

	public void cleanBasicNotes() {
		mNotes.clear();
	}
}
