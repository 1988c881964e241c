package com.garrotec.podcaster.lib;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Tells whether the screen is off, locked or showing a daydream, so that the last activity
 * stopping for one of those is not taken for the app going to the background. CoreApp registers it
 * for the screen and dream broadcasts.
 */
public class ScreenLockHelper extends BroadcastReceiver
{
	private static ScreenLockHelper sInstance;
	/**
	 * False until a dream-started broadcast arrives. Only broadcasts received after registration
	 * count.
	 */
	private boolean mDayDreaming = false;

	public static synchronized ScreenLockHelper sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new ScreenLockHelper();
		}
		return sInstance;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_DREAMING_STARTED.equals(intent.getAction()))
		{
			mDayDreaming = true;
		}
		else if (Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction()))
		{
			mDayDreaming = false;
		}
	}

	public boolean isScreenOn(Context context)
	{
		// isInteractive means the device is ready for interaction. It is not the same as the
		// display being lit.
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	public boolean isScreenLocked(Context context)
	{
		return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	public boolean isDayDreaming()
	{
		return mDayDreaming;
	}
}
