package com.garrotec.podcaster.lib;

import android.os.SystemClock;

/**
 * Measures one piece of work: start() notes the time, stop() logs the milliseconds since then
 * with the label given to start().
 */
public class Profiler
{
	private static final String TAG = "Profiler";
	/**
	 * One measurement at a time. A second start overwrites the first label and time.
	 */
	private String mLabel = "";
	private long mStartTime;

	public void start(String label)
	{
		mLabel = label;
		// elapsedRealtime does not move when the wall clock is changed, so the span stays correct.
		mStartTime = SystemClock.elapsedRealtime();
	}

	public void stop()
	{
		Log.d(TAG, mLabel + " took " + (SystemClock.elapsedRealtime() - mStartTime) + " ms");
	}
}
