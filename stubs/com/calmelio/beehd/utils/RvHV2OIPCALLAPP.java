// Stand-in for the native call engine: the application's handle of one call, which carries the
// application's call object.
package com.calmelio.beehd.utils;

public class RvHV2OIPCALLAPP {
	private Object object;

	public void SetObject(Object o) {
		object = o;
	}

	public Object GetObject() {
		return object;
	}
}
