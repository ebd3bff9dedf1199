// Stand-in for the native engine's presence and messaging client: login and logoff report to its
// listener; it owns one presence feature and one page-mode message feature.
package com.calmelio.beehd.asf;

public class RvAsfClient {
	private final String mUid;
	private Listener mListener;
	private long mHandle;
	LoginParams mLogin;
	private final RvAsfPresenceFeature mPresence;
	private final RvAsfIMPageModeFeature mMessages = new RvAsfIMPageModeFeature(this);

	RvAsfClient(String uid) {
		mUid = uid;
		mPresence = new RvAsfPresenceFeature(uid);
	}

	public String getUid() {
		return mUid;
	}

	public Listener getListener() {
		return mListener;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void setAsfClientHandle(long handle) {
		mHandle = handle;
	}

	/** Logs in to the presence server of the parameters: status 2 when it is reachable, else 3. */
	public void SetExternalLogin(LoginParams params) {
		mLogin = params;
		final int status = RvAsfProvider.isReachable(params.registrarAddr) ? 2 : 3;
		RvAsfProvider.sHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onLogin(status);
				}
			}
		});
	}

	public void logoff(boolean force) {
		RvAsfProvider.sHandler.post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onLoggingOff();
					mListener.onLogoff();
				}
			}
		});
	}

	public RvAsfIMPageModeFeature getFeature() {
		return mMessages;
	}

	public RvAsfPresenceFeature getPresenceFeature() {
		return mPresence;
	}

	public static class LoginParams {
		public String xdmRootDir;
		public String xdmAggrProxy;
		public String password;
		public String xdmPassword;
		public String passwordForAuth;
		public String registrarAddr;
		public int registrarPort;
		public String userName;
		public String userNameForAuth;
		public String localClientIp;
		public int localClientPort;
	}

	public abstract static class Listener {
		protected void onLogoff() {
		}

		protected void onLoggingOff() {
		}

		protected void onLogin(int status) {
		}
	}
}
