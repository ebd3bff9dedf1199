/*
 * Every field is final and set once by the constructor, so a changing figure such as the duration
 * is only seen in a fresh instance.
 */
package com.calmelio.beehd.defs;

/** A snapshot of one call: who, which protocol and type, how long, and its media streams. */
public class RvV2oipCallInfo {
	private final RvV2oipCallProtocol eCallProtocol;
	private final RvV2oipCallType eCallType;
	private final boolean bOutgoing;
	private final boolean bAuthenticated;
	/**
	 * Kept exactly as given, with no check for null.
	 */
	private final String remotePartyURI;
	private final long callDuration;
	/**
	 * Stored as passed, not copied; its public streams array can still be changed through the
	 * caller's reference.
	 */
	private final RvV2oipMediaInfo mediaInfo;

	public RvV2oipCallInfo(RvV2oipCallProtocol callProtocol, RvV2oipCallType callType, boolean outgoing,
			boolean authenticated, String remotePartyURI, long callDuration, RvV2oipMediaInfo mediaInfo) {
		this.eCallProtocol = callProtocol;
		this.eCallType = callType;
		this.bOutgoing = outgoing;
		this.bAuthenticated = authenticated;
		this.remotePartyURI = remotePartyURI;
		this.callDuration = callDuration;
		this.mediaInfo = mediaInfo;
	}

	public RvV2oipCallProtocol getCallProtocol() { return eCallProtocol; }
	public RvV2oipCallType getCallType() { return eCallType; }
	public boolean isOutgoing() { return bOutgoing; }
	public boolean isAuthenticated() { return bAuthenticated; }
	public String getRemotePartyURI() { return remotePartyURI; }
	/** Seconds since the call was connected. */
	public long getCallDuration() { return callDuration; }
	public RvV2oipMediaInfo getMediaInfo() { return mediaInfo; }
}
