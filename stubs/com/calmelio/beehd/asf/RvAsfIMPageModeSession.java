// Stand-in for the native engine's instant messages: one page-mode session with a remote contact.
// A message reaches the far end when the contact's host is an IP address or localhost; otherwise
// sending fails.
package com.calmelio.beehd.asf;

import java.util.ArrayList;
import java.util.List;

public class RvAsfIMPageModeSession {
	private final String mId;
	private final RvAsfIMPageModeFeature.RvAsfIMPageModeSessionParams mParams;
	private Listener mListener;
	/** Messages the far end received on this session. */
	final List<String> mSent = new ArrayList<String>();

	RvAsfIMPageModeSession(String id, RvAsfIMPageModeFeature.RvAsfIMPageModeSessionParams params) {
		mId = id;
		mParams = params;
	}

	public String getSessionID() {
		return mId;
	}

	public RvAsfIMPageModeFeature.RvAsfIMPageModeSessionParams getSessionParams() {
		return mParams;
	}

	public Listener getListener() {
		return mListener;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void sendMessage(final String contact, String message) {
		final boolean reached = RvAsfProvider.isReachable(contact);
		if (reached) {
			mSent.add(message);
		}
		RvAsfProvider.sHandler.post(new Runnable() {
			public void run() {
				if (mListener == null) {
					return;
				}
				if (reached) {
					mListener.onMessageResponseRcvd(contact, 200, "OK");
				} else {
					mListener.onMsgSendFailure(contact, 408);
				}
			}
		});
	}

	public abstract static class Listener {
		protected void onNewMessage(String body, String remoteAddress) {
		}

		protected void onMessageResponseRcvd(Object msgContext, int responseCode, String responseToUser) {
		}

		protected void onMsgSendFailure(Object msgContext, int reason) {
		}
	}
}
