/*
 * get gives a constant's code and set finds the constant for a code, so set(3) is InOut and an
 * unknown set(7) is None.
 */
package com.calmelio.beehd.defs;

/** Which way video flows in a call. */
public enum CallVideoDirection {
	None(0),
	InOnly(1),
	OutOnly(2),
	InOut(3);

	private final int code;

	CallVideoDirection(int code) {
		this.code = code;
	}

	public int get() {
		return code;
	}

	/** The constant with the given code; an unknown code gives the first constant. */
	public static CallVideoDirection set(int code) {
		for (CallVideoDirection v : values()) {
			if (v.code == code) {
				return v;
			}
		}
		return values()[0];
	}
}
