/*
 * newScheduler replaces the single static scheduler with a new one bound to the given activity and
 * returns it, so each call drops the previous scheduler.
 */
package com.calmelio.beehd.utils;

import android.app.Activity;

/**
 * Runs critical operations for the activity that created it; one scheduler stands at a time.
 */
public class CriticalOpScheduler {
	private static CriticalOpScheduler sScheduler;
	private final Activity mActivity;

	private CriticalOpScheduler(Activity activity) {
		mActivity = activity;
	}

	public static CriticalOpScheduler newScheduler(Activity activity) {
		sScheduler = new CriticalOpScheduler(activity);
		return sScheduler;
	}
}
