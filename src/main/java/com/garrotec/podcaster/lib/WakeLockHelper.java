package com.garrotec.podcaster.lib;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while the app plays without a local player holding it (casting). One
 * partial wake lock, not reference counted: acquiring again keeps the one lock, and releasing
 * when nothing is held does nothing.
 */
public class WakeLockHelper
{
	private static PowerManager.WakeLock sPartialLock;

	public static synchronized void acquirePartialLock(Context context)
	{
		if (sPartialLock == null)
		{
			// The application context is used, so the static lock holds no reference to an
			// activity.
			PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			sPartialLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "podcaster:playback");
			// Not reference counted: any number of acquires is undone by one release.
			sPartialLock.setReferenceCounted(false);
		}
		// There is no timeout. The lock is held until releaseLocks.
		sPartialLock.acquire();
	}

	public static synchronized void releaseLocks(Context context)
	{
		if (sPartialLock != null && sPartialLock.isHeld())
		{
			sPartialLock.release();
		}
	}
}
