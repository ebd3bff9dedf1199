// Stand-in for the native engine's presence and messaging part: the provider that holds the one
// presence/messaging client. Its events are posted to the main looper.
package com.calmelio.beehd.asf;

import android.os.Handler;
import android.os.Looper;

import com.calmelio.beehd.api.RvV2oipClient;

public class RvAsfProvider {
	private static final RvAsfProvider sProvider = new RvAsfProvider();
	static final Handler sHandler = new Handler(Looper.getMainLooper());
	private RvAsfClient mClient;
	/** What the presence server last received from the client: basic status, then note; kept after logoff. */
	String mPublished;

	public static RvAsfProvider getProvider(int id) {
		return id == 1 ? sProvider : null;
	}

	public RvAsfClient createClient(String uid, Object params) {
		mClient = new RvAsfClient(uid);
		mPublished = null;
		return mClient;
	}

	public RvAsfClient getFirstClient() {
		return mClient;
	}

	public void removeClient(String uid) {
		if (mClient != null && mClient.getUid().equals(uid)) {
			mClient = null;
		}
	}

	static boolean isReachable(String uri) {
		return RvV2oipClient.isReachableHost(uri.substring(uri.indexOf('@') + 1));
	}
}
