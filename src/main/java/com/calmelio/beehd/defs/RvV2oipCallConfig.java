/*
 * All seven options are fixed by the constructor; only the call type and the authentication flag
 * are read back here.
 */
package com.calmelio.beehd.defs;

/** Options of one dial: call type, authentication, encryption and the forced media choices. */
public class RvV2oipCallConfig {
	private final RvV2oipCallType eCallType;
	private final boolean bAuthentication;
	private final boolean bEncryption;
	private final boolean bForceNoIce;
	private final boolean bForceNoBfcp;
	private final boolean bForceBfcpOnTcp;
	private final boolean bUseTlsSipScheme;

	/**
	 * Six booleans in a row are matched by position only, so a caller must pass them in exactly
	 * this order; a swapped pair still compiles.
	 */
	public RvV2oipCallConfig(RvV2oipCallType callType, boolean authentication, boolean encryption, boolean forceNoIce,
			boolean forceNoBfcp, boolean forceBfcpOnTcp, boolean useTlsSipScheme) {
		eCallType = callType;
		bAuthentication = authentication;
		bEncryption = encryption;
		bForceNoIce = forceNoIce;
		bForceNoBfcp = forceNoBfcp;
		bForceBfcpOnTcp = forceBfcpOnTcp;
		bUseTlsSipScheme = useTlsSipScheme;
	}

	public RvV2oipCallType getCallType() { return eCallType; }
	public boolean isAuthentication() { return bAuthentication; }
}
