// Stand-in for the native engine's presence part: one contact (or this client's own contact), its
// groups, activities, the presence services it publishes, and the subscription to it.
package com.calmelio.beehd.asf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RvAsfContact {
	private final String mUserId;
	private String mDisplayName;
	private Listener mListener;
	int mInSubsState;
	final Set<String> mGroups = new HashSet<String>();
	final List<String> mActivities = new ArrayList<String>();
	final List<String> mActivityNotes = new ArrayList<String>();
	final List<RvAsfContactService> mServices = new ArrayList<RvAsfContactService>();

	RvAsfContact(String userId, String displayName) {
		mUserId = userId;
		mDisplayName = displayName;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String name) {
		mDisplayName = name;
	}

	public String getLastActivity() {
		return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
	}

	/** 0 while nobody watches this contact, 1 while watched. */
	public int getInSubsState() {
		return mInSubsState;
	}

	public Listener getListener() {
		return mListener;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public int addToGroup(String group) {
		return mGroups.add(group) ? 0 : -1;
	}

	public void removeFromGroup(String group) {
		mGroups.remove(group);
	}

	public void addActivity(String activity) {
		mActivities.add(activity);
	}

	public void cleanActivities() {
		mActivities.clear();
	}

	public void addActivityNote(String note) {
		mActivityNotes.add(note);
	}

	public void cleanActivityNotes() {
		mActivityNotes.clear();
	}

	RvAsfContactService service(String id) {
		for (RvAsfContactService s : mServices) {
			if (s.getServiceId().equals(id)) {
				return s;
			}
		}
		RvAsfContactService s = new RvAsfContactService(id);
		mServices.add(s);
		return s;
	}

	public static class RvAsfContactService {
		private final String mId;
		private final RvAsfPresenceInfo mPresence = new RvAsfPresenceInfo();

		RvAsfContactService(String id) {
			mId = id;
		}

		public String getServiceId() {
			return mId;
		}

		public RvAsfPresenceInfo getPresence() {
			return mPresence;
		}
	}

	public class Listener {
		protected void onIncomingSubscriptionState(int state) {
		}

		protected void onOutgoingSubscriptionState(int state) {
		}

		protected void onPresenceUpdate(RvAsfContactService contactService, int opType) {
		}
	}
}
