// Stand-in for the native engine's presence part: the client's contact list on the presence
// server, the watched contacts, and the client's own published presence.
package com.calmelio.beehd.asf;

import java.util.ArrayList;
import java.util.List;

public class RvAsfPresenceFeature {
	private Listener mListener;
	private final List<RvAsfContact> mContacts = new ArrayList<RvAsfContact>();
	private final RvAsfContact mLocal;

	RvAsfPresenceFeature(String uid) {
		mLocal = new RvAsfContact(uid, uid);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/** The contact of that SIP address, written with or without its "sip:" scheme. */
	public RvAsfContact getContact(String uri) {
		for (RvAsfContact c : mContacts) {
			if (bare(c.getUserId()).equalsIgnoreCase(bare(uri))) {
				return c;
			}
		}
		return null;
	}

	private static String bare(String uri) {
		return uri.regionMatches(true, 0, "sip:", 0, 4) ? uri.substring(4) : uri;
	}

	public List<RvAsfContact> getContacts() {
		return new ArrayList<RvAsfContact>(mContacts);
	}

	public int addContact(String uri, String name, String group) {
		RvAsfContact contact = getContact(uri);
		if (contact == null) {
			contact = new RvAsfContact(uri, name);
			mContacts.add(contact);
		}
		contact.addToGroup(group);
		final RvAsfContact added = contact;
		post(new Runnable() {
			public void run() {
				mListener.onContactAdded(added);
			}
		});
		return 0;
	}

	public void removeContact(String uri) {
		final RvAsfContact contact = getContact(uri);
		if (contact != null) {
			mContacts.remove(contact);
			post(new Runnable() {
				public void run() {
					mListener.onContactRemoved(contact);
				}
			});
		}
	}

	public int watch(String uri, String param) {
		RvAsfContact contact = getContact(uri);
		if (contact == null) {
			return -1;
		}
		contact.mInSubsState = 1;
		return 0;
	}

	public void unWatch(String uri, String param) {
		RvAsfContact contact = getContact(uri);
		if (contact != null) {
			contact.mInSubsState = 0;
		}
	}

	public RvAsfContact.RvAsfContactService getFirstService() {
		return mLocal.mServices.isEmpty() ? null : mLocal.mServices.get(0);
	}

	public RvAsfContact getLocalContact() {
		return mLocal;
	}

	public RvAsfContact.RvAsfContactService createService(String id) {
		return mLocal.service(id);
	}

	public void publishAllServicesPresence() {
		RvAsfContact.RvAsfContactService service = getFirstService();
		String note = service.getPresence().getLastBasicNote();
		RvAsfProvider.getProvider(1).mPublished = service.getPresence().getBasicStatus() + (note != null ? " " + note : "");
		post(new Runnable() {
			public void run() {
				mListener.onPresencePublishUpdate(true, "");
			}
		});
	}

	public void getRsrcLists(boolean subscribe, int flags) {
		post(new Runnable() {
			public void run() {
				mListener.onBuddyListRcvd();
			}
		});
	}

	/** The far end changed its presence: watched contacts hear of it through their listener. */
	void presenceChanged(String uri, int basicStatus, String note) {
		final RvAsfContact contact = getContact(uri);
		if (contact == null || contact.mInSubsState == 0) {
			return;
		}
		final RvAsfContact.RvAsfContactService service = contact.service("s123");
		service.getPresence().setBasicStatus(basicStatus);
		service.getPresence().cleanBasicNotes();
		if (note != null) {
			service.getPresence().addBasicNote(note, "eng");
		}
		post(new Runnable() {
			public void run() {
				if (contact.getListener() != null) {
					contact.getListener().onPresenceUpdate(service, 0);
				}
			}
		});
	}

	private void post(Runnable r) {
		if (mListener != null) {
			RvAsfProvider.sHandler.post(r);
		}
	}

	public abstract static class Listener {
		public void onPresencePublishUpdate(boolean bSuccess, String reason) {
		}

		public void onContactAdded(RvAsfContact contact) {
		}

		public void onContactRemoved(RvAsfContact contact) {
		}

		public void onBuddyListRcvd() {
		}
	}
}
