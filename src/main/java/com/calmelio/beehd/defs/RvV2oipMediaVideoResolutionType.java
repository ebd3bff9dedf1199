/*
 * Declared from NONE up to HD720 with codes 0 to 4; set turns an unknown code such as 9 into NONE.
 */
package com.calmelio.beehd.defs;

/** Resolution class of a video stream. */
public enum RvV2oipMediaVideoResolutionType {
	NONE(0),
	QCIF(1),
	CIF(2),
	VGA(3),
	HD720(4);

	private final int code;

	RvV2oipMediaVideoResolutionType(int code) {
		this.code = code;
	}

	public int get() {
		return code;
	}

	/** The constant with the given code; an unknown code gives the first constant. */
	public static RvV2oipMediaVideoResolutionType set(int code) {
		for (RvV2oipMediaVideoResolutionType v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		return values()[0];
	}
}
