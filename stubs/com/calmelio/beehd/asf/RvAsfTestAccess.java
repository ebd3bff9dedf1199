// Stand-in only: lets the far-end control (com.calmelio.beehd.api.RvV2oipFarEnd) reach the
// presence and message stand-in.
package com.calmelio.beehd.asf;

import java.util.ArrayList;
import java.util.List;

public class RvAsfTestAccess {
	private static RvAsfClient client() {
		return RvAsfProvider.getProvider(1).getFirstClient();
	}

	public static void presenceChanged(String uri, int basicStatus, String note) {
		client().getPresenceFeature().presenceChanged(uri, basicStatus, note);
	}

	public static void receive(String from, String text) {
		client().getFeature().receive(from, text);
	}

	public static List<String> sent(String contact) {
		List<String> sent = new ArrayList<String>();
		for (RvAsfIMPageModeSession s : client().getFeature().mSessions) {
			if (s.getSessionParams().remoteContact.equalsIgnoreCase(contact)) {
				sent.addAll(s.mSent);
			}
		}
		return sent;
	}

	public static String published() {
		return RvAsfProvider.getProvider(1).mPublished;
	}
}
