/*
 * Codes 0 to 2 convert both ways through get and set; an unknown code such as 3 reads as NONE.
 */
package com.calmelio.beehd.defs;

/** Direction of a media stream as seen from this end. */
public enum RvV2oipMediaDirection {
	NONE(0),
	TRANSMITTER(1),
	RECEIVER(2);

	private final int code;

	RvV2oipMediaDirection(int code) {
		this.code = code;
	}

	public int get() {
		return code;
	}

	/** The constant with the given code; an unknown code gives the first constant. */
	public static RvV2oipMediaDirection set(int code) {
		for (RvV2oipMediaDirection v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		return values()[0];
	}
}
