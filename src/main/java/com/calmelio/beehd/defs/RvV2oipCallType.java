/*
 * Only two constants; string conversion yields the label, such as Video, not the constant name.
 */
package com.calmelio.beehd.defs;

/** Audio-only or video call. toString gives the word the call-info line shows. */
public enum RvV2oipCallType {
	RvV2oipCallTypeAudio("Audio"),
	RvV2oipCallTypeVideo("Video");

	private final String label;

	RvV2oipCallType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
