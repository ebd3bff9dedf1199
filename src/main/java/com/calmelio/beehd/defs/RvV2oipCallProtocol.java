/*
 * Each constant carries its code, its URI prefix and a label; toString returns the label, so a
 * protocol prints as SIP or H.323.
 */
package com.calmelio.beehd.defs;

/**
 * Signalling protocol of a call. The code is what the dial pad sends to the service as arg1 (0 is
 * SIP, any other value H.323) and what GlobalStorage keeps as the last protocol.
 */
public enum RvV2oipCallProtocol {
	SIP_CALL(0, "sip:", "SIP"),
	H323_CALL(1, "H323:", "H.323");

	private final int code;
	private final String uriPrefix;
	private final String label;

	RvV2oipCallProtocol(int code, String uriPrefix, String label) {
		this.code = code;
		this.uriPrefix = uriPrefix;
		this.label = label;
	}

	public int get() {
		return code;
	}

	/** The scheme put in front of a remote address, as history and the dial pad use it. */
	public String getUriPrefix() {
		return uriPrefix;
	}

	/** Unknown codes give H.323, as any non-zero code does for the service. */
	public static RvV2oipCallProtocol set(int code) {
		// For example set(0) gives SIP_CALL, while set(1) and set(-1) both give H323_CALL.
		return code == SIP_CALL.code ? SIP_CALL : H323_CALL;
	}

	@Override
	public String toString() {
		return label;
	}
}
