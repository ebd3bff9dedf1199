// Stand-in for the native call engine: one identity (H.323 or SIP) added to the engine. Adding it
// makes it ready; registering succeeds when its server (gatekeeper or registrar) is an IP address
// or localhost, fails for any other name (no lookup goes out), and is skipped when none is set.
package com.calmelio.beehd.api;

import com.calmelio.beehd.defs.RvV2oipRegType;

public class RvV2oipIdentity {
	final RvV2oipClient mClient;
	private final RvV2oipRegType mType;
	private boolean mRegistered;

	public RvV2oipIdentity(RvV2oipClient client, RvV2oipRegType type) {
		mClient = client;
		mType = type;
		client.mIdentities.add(this);
		postReady();
	}

	/** Called when the engine reports the identity ready, before the client hears of it. */
	protected void onReady() {
	}

	/** Called with a registration result, before the client hears of it. */
	protected void onRegistered(boolean success) {
	}

	/** Called when an unregistration completed, before the client hears of it. */
	protected void onUnregistered() {
	}

	void postReady() {
		mClient.post(new Runnable() {
			public void run() {
				onReady();
				mClient.mCb.readyEv(mClient, mType);
			}
		});
	}

	boolean isH323() {
		return mType == RvV2oipRegType.H323;
	}

	boolean isRegistered() {
		return mRegistered;
	}

	private String server() {
		return isH323() ? mClient.config("Identity-H323", "h323_gatekeeperAddress")
				: mClient.config("Identity-Sip", "sip_registrarAddress");
	}

	public int register() {
		String server = server();
		if (server.length() == 0) {
			mClient.log(mType + " registration skipped: no server");
			return 0;
		}
		final boolean ok = RvV2oipClient.isReachableHost(server);
		mClient.log(mType + " register to " + server + (ok ? "" : ": cannot resolve"));
		mClient.post(new Runnable() {
			public void run() {
				mRegistered = ok;
				onRegistered(ok);
				mClient.mCb.registeredEv(mClient, mType, ok);
			}
		});
		return 0;
	}

	public int registerRefresh() {
		return register();
	}

	/** Only a registered identity unregisters, and only it reports the result. */
	public int unregister() {
		if (!mRegistered) {
			return 0;
		}
		mRegistered = false;
		mClient.post(new Runnable() {
			public void run() {
				onUnregistered();
				mClient.mCb.unregisteredEv(mClient, mType);
			}
		});
		return 0;
	}

	public int remove() {
		mClient.mIdentities.remove(this);
		return 0;
	}

	public Info getInfo() {
		return new Info();
	}

	/** What the gatekeeper told the H.323 identity: its address and the E.164 number it confirmed. */
	public class Info {
		public String getGateKeeperID() {
			return mClient.config("Identity-H323", "h323_gatekeeperAddress");
		}

		public String getGateKeeperE164() {
			return mClient.config("Identity-H323", "phoneNumber");
		}
	}
}
