/*
 * Codes 0 to 2 convert both ways through get and set; an unknown code such as 5 reads as AUDIO.
 */
package com.calmelio.beehd.defs;

/** Media of a stream: audio, video, or the presentation channel (PNC). */
public enum RvV2oipMediaType {
	AUDIO(0),
	VIDEO(1),
	PNC(2);

	private final int code;

	RvV2oipMediaType(int code) {
		this.code = code;
	}

	public int get() {
		return code;
	}

	/** The constant with the given code; an unknown code gives the first constant. */
	public static RvV2oipMediaType set(int code) {
		for (RvV2oipMediaType v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		return values()[0];
	}
}
