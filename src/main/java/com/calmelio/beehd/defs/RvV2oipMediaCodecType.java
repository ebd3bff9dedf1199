/*
 * get and set convert between a constant and its code, 0 to 8; an unknown code such as 9 becomes
 * UNKNOWN.
 */
package com.calmelio.beehd.defs;

/** Codec of a media stream. */
public enum RvV2oipMediaCodecType {
	UNKNOWN(0),
	G711(1),
	G722(2),
	G7221(3),
	G729(4),
	AMRNB(5),
	AMRWB(6),
	H263(7),
	H264(8);

	private final int code;

	RvV2oipMediaCodecType(int code) {
		this.code = code;
	}

	public int get() {
		return code;
	}

	/** The constant with the given code; an unknown code gives the first constant. */
	public static RvV2oipMediaCodecType set(int code) {
		for (RvV2oipMediaCodecType v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		return values()[0];
	}
}
