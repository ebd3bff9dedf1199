// Stand-in for the native engine's instant messages: page-mode sessions, one per remote contact.
package com.calmelio.beehd.asf;

import java.util.ArrayList;
import java.util.List;

public class RvAsfIMPageModeFeature {
	private final RvAsfClient mClient;
	private Listener mListener;
	final List<RvAsfIMPageModeSession> mSessions = new ArrayList<RvAsfIMPageModeSession>();
	private int mNextId = 1;

	RvAsfIMPageModeFeature(RvAsfClient client) {
		mClient = client;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public RvAsfIMPageModeSession createIMPageModeSession(RvAsfIMPageModeSessionParams params) {
		final RvAsfIMPageModeSession session = new RvAsfIMPageModeSession("im-" + (mNextId++), params);
		mSessions.add(session);
		RvAsfProvider.sHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onIMPageModeSessionCreated(session);
				}
			}
		});
		return session;
	}

	public RvAsfIMPageModeSession getSessionByID(String id) {
		for (RvAsfIMPageModeSession s : mSessions) {
			if (s.getSessionID().equals(id)) {
				return s;
			}
		}
		return null;
	}

	/** A message from the far end: it arrives on the session with that contact, made if needed. */
	void receive(final String from, final String text) {
		RvAsfIMPageModeSession found = null;
		for (RvAsfIMPageModeSession s : mSessions) {
			if (s.getSessionParams().remoteContact.equalsIgnoreCase(from)) {
				found = s;
			}
		}
		if (found == null) {
			RvAsfIMPageModeSessionParams params = new RvAsfIMPageModeSessionParams();
			params.localContact = mClient.getUid();
			params.remoteContact = from;
			found = createIMPageModeSession(params);
		}
		final RvAsfIMPageModeSession session = found;
		RvAsfProvider.sHandler.post(new Runnable() {
			public void run() {
				if (session.getListener() != null) {
					session.getListener().onNewMessage(text, from);
				}
			}
		});
	}

	public static class RvAsfIMPageModeSessionParams {
		public String localContact;
		public String remoteContact;
	}

	public abstract static class Listener {
		protected void onIMPageModeSessionCreated(RvAsfIMPageModeSession session) {
		}

		protected void onIMPageModeSessionDestroyed(RvAsfIMPageModeSession session) {
		}
	}
}
