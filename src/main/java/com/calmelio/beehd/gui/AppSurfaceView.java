/*
 * Only presses are filtered; moves and releases always reach the surface view, and a dropped press
 * is consumed.
 */
package com.calmelio.beehd.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * A video surface of the call screen that ignores touches coming sooner than the touch delay
 * after the last one it took.
 */
public class AppSurfaceView extends SurfaceView
{
	private int mDelay = 0;
	/**
	 * Far in the past so the first press passes, and halved so the subtraction cannot overflow.
	 */
	private long mLastTouchTime = Long.MIN_VALUE / 2;

	public AppSurfaceView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** The touch delay in ms. */
	public void setDelay(int delay)
	{
		mDelay = delay;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// With a delay of 500 and the last press at 1000, a press at 1300 is dropped and one
			// at 1500 is taken.
			if (event.getEventTime() - mLastTouchTime < mDelay) {
				return true;
			}
			mLastTouchTime = event.getEventTime();
		}
		return super.onTouchEvent(event);
	}
}
