/*
 * The code, 0 to 3, is what goes out as a message argument; set reads an unknown code such as 4 as
 * Idle.
 */
package com.calmelio.beehd.defs;

/** Progress of a call transfer, as reported to the clients with message 142. */
public enum RvV2oipTransferState {
	Idle(0),
	CallingC(1),
	Completed(2),
	Failed(3);

	private final int code;

	RvV2oipTransferState(int code) {
		this.code = code;
	}

	public int get() {
		return code;
	}

	/** The constant with the given code; an unknown code gives the first constant. */
	public static RvV2oipTransferState set(int code) {
		for (RvV2oipTransferState v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		return values()[0];
	}
}
