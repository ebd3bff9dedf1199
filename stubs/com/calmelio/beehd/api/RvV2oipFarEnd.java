// Stand-in only, for tests and tries (the application never calls it): plays the far end of the
// engine stand-in's calls, the engine's open API requests, the network, and the presence server's
// other users, and reads what the far end received.
package com.calmelio.beehd.api;

import com.calmelio.beehd.asf.RvAsfTestAccess;
import com.calmelio.beehd.defs.RvV2oipCallProtocol;
import com.calmelio.beehd.defs.RvV2oipCallState;
import com.calmelio.beehd.defs.RvV2oipCallType;
import com.calmelio.beehd.defs.RvV2oipClientNetworkInterfaceChangeType;
import com.calmelio.beehd.defs.RvV2oipIncomingCallParams;
import com.calmelio.beehd.defs.RvV2oipMediaType;
import com.calmelio.beehd.utils.RvHV2OIPCALL;
import com.calmelio.beehd.utils.RvHV2OIPCALLAPP;

import java.util.List;

public class RvV2oipFarEnd {
	private static RvV2oipClient engine() {
		return RvV2oipClient.sEngine;
	}

	/** The newest call the engine has, or null. */
	public static RvV2oipCall lastCall() {
		List<RvV2oipCall> calls = engine().mCalls;
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** The next start of the engine reports this notification code instead of STARTED. */
	public static void failNextStart(int code) {
		RvV2oipClient.sFailNextStartCode = code;
	}

	/** Offers an incoming call; returns the application's call, or null when it refused it. */
	public static RvV2oipCall offerCall(RvV2oipCallProtocol protocol, String uri, String displayName, boolean video) {
		RvV2oipCall call = engine().mCb.callNewEv(new RvV2oipIncomingCallParams(protocol, uri, displayName));
		if (call != null) {
			if (!engine().mCalls.contains(call)) {
				engine().mCalls.add(call);
			}
			call.mProtocol = protocol;
			call.mRemoteUri = uri;
			call.mRemoteName = displayName;
			call.mType = video ? RvV2oipCallType.RvV2oipCallTypeVideo : RvV2oipCallType.RvV2oipCallTypeAudio;
			call.postState(RvV2oipCallState.RvV2oipCallStateOffering, displayName);
		}
		return call;
	}

	/** The far end of an outgoing call answers it. */
	public static void answer(RvV2oipCall call, String displayName) {
		call.mRemoteName = displayName;
		call.postState(RvV2oipCallState.RvV2oipCallStateConnected, displayName);
	}

	/** The far end refuses an outgoing call, or hangs up a call. */
	public static void hangUp(RvV2oipCall call) {
		call.postState(RvV2oipCallState.RvV2oipCallStateDisconnected, call.mRemoteName);
	}

	public static void hold(RvV2oipCall call, boolean hold) {
		call.postHold(hold, false);
	}

	public static void mute(RvV2oipCall call, RvV2oipMediaType type, boolean mute) {
		call.postMute(type, mute, false);
	}

	public static void sendDtmf(final RvV2oipCall call, final char digit) {
		engine().post(new Runnable() {
			public void run() {
				call.mCb.dtmfEv(call, digit);
			}
		});
	}

	public static void sendUserData(final RvV2oipCall call, final String text) {
		engine().post(new Runnable() {
			public void run() {
				call.mCb.userDataChannelBufferReceivedEv(call, text.getBytes());
			}
		});
	}

	public static void sendNonStandardData(final RvV2oipCall call, final char[] data, final int manufacturerCode) {
		engine().post(new Runnable() {
			public void run() {
				call.mCb.remoteNotStandardDataReceivedEv(call, data, data.length, 0, 0, manufacturerCode);
			}
		});
	}

	/** Posts an engine notification, e.g. 2029 (upgraded to video) or 2020 (downgraded to audio). */
	public static void postNotification(int code) {
		engine().notifyCode(code);
	}

	public static void networkInterface(final String address, final boolean added) {
		engine().post(new Runnable() {
			public void run() {
				engine().mCb.onNetworkInterfaceChangeEv(engine(), address,
						added ? RvV2oipClientNetworkInterfaceChangeType.RvV2oipInterfaceAdded
								: RvV2oipClientNetworkInterfaceChangeType.RvV2oipInterfaceRemoved, true, true);
			}
		});
	}

	/** Open API: asks the application to dial. */
	public static void requestDial(final String address, final String callType, final boolean secure, final String protocol) {
		engine().post(new Runnable() {
			public void run() {
				engine().mCb.openApiCallDialEv(address, callType, secure, protocol);
			}
		});
	}

	/** Open API: asks the application to answer, reject, or (un)mute the newest call. */
	public static void requestAnswer() {
		final RvV2oipCall call = lastCall();
		engine().post(new Runnable() {
			public void run() {
				call.mCb.openApiAnswerEv(call);
			}
		});
	}

	public static void requestReject() {
		final RvV2oipCall call = lastCall();
		engine().post(new Runnable() {
			public void run() {
				call.mCb.openApiRejectEv(call);
			}
		});
	}

	public static void requestMute(final RvV2oipMediaType type, final boolean mute) {
		final RvV2oipCall call = lastCall();
		engine().post(new Runnable() {
			public void run() {
				call.mCb.openApiMuteEv(call, type, mute);
			}
		});
	}

	/** Open API: the engine places a call itself and hands it to the application. */
	public static RvV2oipCall autoOutgoingCall(String uri) {
		RvHV2OIPCALLAPP app = engine().mCb.newAutoOutgoingCall(new RvHV2OIPCALL(), uri);
		RvV2oipCall call = (RvV2oipCall) app.GetObject();
		call.mOutgoing = true;
		call.mRemoteUri = uri;
		call.postState(RvV2oipCallState.RvV2oipCallStateInviting, uri);
		return call;
	}

	public static String receivedDigits(RvV2oipCall call) {
		return call.mDigits.toString();
	}

	public static List<String> receivedUserData(RvV2oipCall call) {
		return call.mUserData;
	}

	public static int rejectCode(RvV2oipCall call) {
		return call.mRejectCode;
	}

	public static String transferTarget(RvV2oipCall call) {
		return call.mTransferTarget;
	}

	public static String cloudTags() {
		return engine().mTags;
	}

	public static List<String> cloudEvents() {
		return engine().mCloudEvents;
	}

	public static String config(String section, String name) {
		return engine().config(section, name);
	}

	/** A user on the presence server changes presence (basic 0 open, 1 closed; note e.g. "Away"). */
	public static void setPresence(String uri, int basicStatus, String note) {
		RvAsfTestAccess.presenceChanged(uri, basicStatus, note);
	}

	/** A user on the presence server sends this client a message. */
	public static void deliverMessage(String from, String text) {
		RvAsfTestAccess.receive(from, text);
	}

	/** Messages the far end received from this client on the session with that contact. */
	public static List<String> receivedMessages(String contact) {
		return RvAsfTestAccess.sent(contact);
	}

	/** What this client last published: basic status and note, e.g. "0 Away". */
	public static String publishedPresence() {
		return RvAsfTestAccess.published();
	}
}
