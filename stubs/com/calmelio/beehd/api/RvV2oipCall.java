// Stand-in for the native call engine: one call. It checks what the application dials, reports the
// call's states and events back through RvV2oipCallCb (posted to the main looper), records what
// reaches the far end, and answers getInfo from the call and the configuration the application
// set. RvV2oipFarEnd drives the other side.
package com.calmelio.beehd.api;

import com.calmelio.beehd.defs.RvV2oipCallConfig;
import com.calmelio.beehd.defs.RvV2oipCallInfo;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.defs.RvV2oipCallState;
import com.calmelio.beehd.defs.RvV2oipCallStateReason;
import com.calmelio.beehd.defs.RvV2oipCallType;
import com.calmelio.beehd.defs.RvV2oipMediaCodecType;
import com.calmelio.beehd.defs.RvV2oipMediaDirection;
import com.calmelio.beehd.defs.RvV2oipMediaInfo;
import com.calmelio.beehd.defs.RvV2oipMediaStreamInfo;
import com.calmelio.beehd.defs.RvV2oipMediaType;
import com.calmelio.beehd.defs.RvV2oipMediaVideoResolutionType;
import com.calmelio.beehd.utils.RvHV2OIPCALL;
import com.calmelio.beehd.utils.RvHV2OIPCALLAPP;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class RvV2oipCall {
	final RvV2oipClient mEngine;
	RvV2oipCallCb mCb;
	private RvHV2OIPCALL mHandle;
	private final RvHV2OIPCALLAPP mAppHandle = new RvHV2OIPCALLAPP();

	RvV2oipCallProtocol mProtocol = RvV2oipCallProtocol.SIP_CALL;
	RvV2oipCallType mType = RvV2oipCallType.RvV2oipCallTypeAudio;
	boolean mOutgoing;
	boolean mAuthenticated;
	String mRemoteUri;
	String mRemoteName;
	RvV2oipCallState mState = RvV2oipCallState.RvV2oipCallStateIdle;
	private long mConnectTime;

	// what the far end received
	final StringBuilder mDigits = new StringBuilder();
	final List<String> mUserData = new ArrayList<String>();
	int mRejectCode;
	String mTransferTarget;
	boolean mSpeaker;

	public RvV2oipCall(RvV2oipIdentity id) {
		mEngine = id != null ? id.mClient : RvV2oipClient.sEngine;
	}

	public void setCallbacks(RvV2oipCallCb cb) {
		mCb = cb;
	}

	public RvHV2OIPCALL construct() {
		mHandle = new RvHV2OIPCALL();
		mEngine.mCalls.add(this);
		return mHandle;
	}

	public void setHandle(RvHV2OIPCALL handle) {
		mHandle = handle;
		if (!mEngine.mCalls.contains(this)) {
			mEngine.mCalls.add(this);
		}
	}

	public RvHV2OIPCALLAPP getAppHandle() {
		return mAppHandle;
	}

	/**
	 * "TA:" takes an IP address, "TEL:" digits and "NAME:" an alias (H.323); anything else is a SIP
	 * address whose host (after '@', or the whole) must be an IP address or localhost.
	 */
	static RvV2oipCallProtocol checkAddress(String address) {
		if (address.startsWith("TA:")) {
			return RvV2oipClient.isReachableHost(address.substring(3)) ? RvV2oipCallProtocol.H323_CALL : null;
		}
		if (address.startsWith("TEL:")) {
			return address.substring(4).matches("[0-9]+") ? RvV2oipCallProtocol.H323_CALL : null;
		}
		if (address.startsWith("NAME:")) {
			return address.substring(5).matches("\\S+") ? RvV2oipCallProtocol.H323_CALL : null;
		}
		String host = address.substring(address.indexOf('@') + 1);
		return RvV2oipClient.isReachableHost(host) ? RvV2oipCallProtocol.SIP_CALL : null;
	}

	public int dial(String address, RvV2oipCallConfig config) {
		RvV2oipCallProtocol protocol = checkAddress(address);
		if (protocol == null) {
			mEngine.log("dial " + address + ": address cannot be reached");
			return -1;
		}
		mProtocol = protocol;
		mOutgoing = true;
		mAuthenticated = config.isAuthentication();
		mType = config.getCallType();
		mRemoteUri = address;
		mEngine.log("dial " + address);
		postState(RvV2oipCallState.RvV2oipCallStateInviting, address);
		postState(RvV2oipCallState.RvV2oipCallStateProceeding, address);
		return 0;
	}

	public int answer() {
		if (mState != RvV2oipCallState.RvV2oipCallStateOffering) {
			return -1;
		}
		mState = RvV2oipCallState.RvV2oipCallStateConnected;
		postState(RvV2oipCallState.RvV2oipCallStateConnected, mRemoteName);
		return 0;
	}

	public int reject(int code) {
		mRejectCode = code;
		postState(RvV2oipCallState.RvV2oipCallStateDisconnected, mRemoteName);
		return 0;
	}

	public int drop() {
		postState(RvV2oipCallState.RvV2oipCallStateDropping, mRemoteName);
		postState(RvV2oipCallState.RvV2oipCallStateDisconnected, mRemoteName);
		return 0;
	}

	public int destruct() {
		mEngine.mCalls.remove(this);
		return 0;
	}

	public int hold() {
		postHold(true, true);
		return 0;
	}

	public int unhold() {
		postHold(false, true);
		return 0;
	}

	public int mute(RvV2oipMediaType type) {
		postMute(type, true, true);
		return 0;
	}

	public int unmute(RvV2oipMediaType type) {
		postMute(type, false, true);
		return 0;
	}

	public int sendDTMF(char digit, int duration) {
		mDigits.append(digit);
		return 0;
	}

	public int sendUserData(byte[] data) {
		mUserData.add(new String(data));
		return 0;
	}

	public int switchCamera(int cameraId) {
		return 0;
	}

	public int setBitrate(RvV2oipMediaType type, RvV2oipMediaDirection direction, int bitrate) {
		return 0;
	}

	public int setMutePicture(String path) {
		return 0;
	}

	public int captureScreen(int side, String path) {
		return 0;
	}

	public int speaker(boolean enable) {
		mSpeaker = enable;
		return 0;
	}

	public int setBackgroundState(boolean background) {
		return 0;
	}

	public int startMyVideo() {
		mType = RvV2oipCallType.RvV2oipCallTypeVideo;
		mEngine.notifyCode(2029);
		return 0;
	}

	public int reduceToAudio() {
		mType = RvV2oipCallType.RvV2oipCallTypeAudio;
		mEngine.notifyCode(2020);
		return 0;
	}

	/** Hands the far end of this call over to another address; the call then ends here. */
	public int transfer(String address) {
		if (checkAddress(address) == null) {
			return -1;
		}
		mTransferTarget = address;
		postState(RvV2oipCallState.RvV2oipCallStateDisconnected, mRemoteName);
		return 0;
	}

	public RvV2oipCallInfo getInfo() {
		long duration = mConnectTime == 0 ? 0 : (System.currentTimeMillis() - mConnectTime) / 1000;
		List<RvV2oipMediaStreamInfo> streams = new ArrayList<RvV2oipMediaStreamInfo>();
		int maxBandwidth = parse(mEngine.config("", "maxTotalBandwidth"), 1024000);
		int audioCodec = audioCodec().get();
		int audioRate = audioCodec == RvV2oipMediaCodecType.G711.get() ? 64000 : 32000;
		if (mType == RvV2oipCallType.RvV2oipCallTypeVideo) {
			int videoCodec = (mEngine.config("", "bUseH264").equals("1") ? RvV2oipMediaCodecType.H264
					: RvV2oipMediaCodecType.H263).get();
			for (RvV2oipMediaDirection d : new RvV2oipMediaDirection[] { RvV2oipMediaDirection.TRANSMITTER, RvV2oipMediaDirection.RECEIVER }) {
				streams.add(stream(RvV2oipMediaType.VIDEO, d, videoCodec, RvV2oipMediaVideoResolutionType.VGA.get(), 640, 480, 30,
						maxBandwidth - audioRate));
			}
		}
		for (RvV2oipMediaDirection d : new RvV2oipMediaDirection[] { RvV2oipMediaDirection.TRANSMITTER, RvV2oipMediaDirection.RECEIVER }) {
			streams.add(stream(RvV2oipMediaType.AUDIO, d, audioCodec, RvV2oipMediaVideoResolutionType.NONE.get(), 0, 0, 0, audioRate));
		}
		return new RvV2oipCallInfo(mProtocol, mType, mOutgoing, mAuthenticated, mRemoteUri, duration,
				new RvV2oipMediaInfo(streams.toArray(new RvV2oipMediaStreamInfo[0])));
	}

	private RvV2oipMediaCodecType audioCodec() {
		String[][] order = { { "bUseG722", "G722" }, { "bUseG722p1", "G7221" }, { "bUseAMRWB", "AMRWB" },
				{ "bUseAMRNB", "AMRNB" }, { "bUseG729", "G729" } };
		for (String[] o : order) {
			if (mEngine.config("", o[0]).equals("1")) {
				return RvV2oipMediaCodecType.valueOf(o[1]);
			}
		}
		return RvV2oipMediaCodecType.G711;
	}

	private static int parse(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The engine fills stream statistics the way its native side did: past the Java access rules. */
	private static RvV2oipMediaStreamInfo stream(RvV2oipMediaType type, RvV2oipMediaDirection direction, int codec,
			int resolution, int width, int height, int frameRate, int bandwidth) {
		try {
			Constructor<RvV2oipMediaStreamInfo> c = RvV2oipMediaStreamInfo.class.getDeclaredConstructor();
			c.setAccessible(true);
			RvV2oipMediaStreamInfo info = c.newInstance();
			Method set = RvV2oipMediaStreamInfo.class.getDeclaredMethod("setRvV2oipMediaStreamInfo", int.class, int.class,
					int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class,
					int.class, int.class, int.class);
			set.setAccessible(true);
			set.invoke(info, type.get(), direction.get(), codec, resolution, width, height, frameRate, bandwidth, 0, 0, 0, 0,
					0, 0);
			return info;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void postState(final RvV2oipCallState state, final String remoteName) {
		mEngine.post(new Runnable() {
			public void run() {
				if (mState == RvV2oipCallState.RvV2oipCallStateDisconnected) {
					return;
				}
				if (state == RvV2oipCallState.RvV2oipCallStateConnected) {
					mConnectTime = System.currentTimeMillis();
					mEngine.notifyCode(RvV2oipClient.CALL_STARTED);
				} else if (state == RvV2oipCallState.RvV2oipCallStateDisconnected) {
					if (mConnectTime != 0) {
						mEngine.notifyCode(RvV2oipClient.CALL_ENDED);
					}
				}
				mState = state;
				mCb.stateChangedEv(RvV2oipCall.this, remoteName, state, RvV2oipCallStateReason.RvV2oipCallStateReasonRemote, 0);
			}
		});
	}

	void postHold(final boolean hold, final boolean local) {
		mEngine.post(new Runnable() {
			public void run() {
				if (hold) {
					mCb.holdEv(RvV2oipCall.this, local);
				} else {
					mCb.unholdEv(RvV2oipCall.this, local);
				}
			}
		});
	}

	void postMute(final RvV2oipMediaType type, final boolean mute, final boolean local) {
		mEngine.post(new Runnable() {
			public void run() {
				if (mute) {
					mCb.muteEv(RvV2oipCall.this, type, local);
				} else {
					mCb.unmuteEv(RvV2oipCall.this, type, local);
				}
			}
		});
	}
}
