/*
 * Immutable: the constructor fixes the protocol, address and display name, and the getters only
 * read them.
 */
package com.calmelio.beehd.defs;

/** What the engine knows of a new incoming call when it offers it to the application. */
public class RvV2oipIncomingCallParams {
	private final RvV2oipCallProtocol eCallProtocol;
	private final String remotePartyURI;
	/**
	 * Kept apart from the address, so either can be shown on its own.
	 */
	private final String remoteDisplayName;

	public RvV2oipIncomingCallParams(RvV2oipCallProtocol callProtocol, String remotePartyURI, String remoteDisplayName) {
		this.eCallProtocol = callProtocol;
		this.remotePartyURI = remotePartyURI;
		this.remoteDisplayName = remoteDisplayName;
	}

	public RvV2oipCallProtocol getCallProtocol() { return eCallProtocol; }
	public String getRemotePartyURI() { return remotePartyURI; }
	public String getRemoteDisplayName() { return remoteDisplayName; }
}
