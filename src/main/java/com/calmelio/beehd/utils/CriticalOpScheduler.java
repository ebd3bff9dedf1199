package com.calmelio.beehd.utils;

import android.app.Activity;
import android.os.Handler;

/**
 * Runs critical operations one after another on the thread of the activity that created it.
 */
public class CriticalOpScheduler {
	private static CriticalOpScheduler sScheduler;
	private final Handler mHandler;

	private CriticalOpScheduler(Activity activity) {
		mHandler = new Handler(activity.getMainLooper());
	}

	public static CriticalOpScheduler newScheduler(Activity activity) {
		sScheduler = new CriticalOpScheduler(activity);
		return sScheduler;
	}
}
