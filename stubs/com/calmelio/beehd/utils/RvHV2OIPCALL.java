// Stand-in for the native call engine: the engine's handle of one call.
package com.calmelio.beehd.utils;

public class RvHV2OIPCALL {
	private static int sNext = 1;
	private final int handle = sNext++;

	public int Get() {
		return handle;
	}
}
