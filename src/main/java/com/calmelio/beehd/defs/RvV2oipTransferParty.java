/*
 * Codes 0 to 2 stand for A, B and C; set turns an unknown code such as 5 into PartyA.
 */
package com.calmelio.beehd.defs;

/** Role of this end in a call transfer: A transfers B to C. */
public enum RvV2oipTransferParty {
	PartyA(0),
	PartyB(1),
	PartyC(2);

	private final int code;

	RvV2oipTransferParty(int code) {
		this.code = code;
	}

	public int get() {
		return code;
	}

	/** The constant with the given code; an unknown code gives the first constant. */
	public static RvV2oipTransferParty set(int code) {
		for (RvV2oipTransferParty v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		return values()[0];
	}
}
