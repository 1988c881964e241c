/*
 * Static wrapper around a single Google Analytics tracker: one of the init overloads must run
 * first to get the GoogleAnalytics instance and create the shared Tracker. After that, the send
 * methods build hit maps with HitBuilders and pass them to that tracker. Until init has created
 * the tracker, every send and activity-report method returns without doing anything. Activity
 * start and stop reports are also gated by a static auto-tracking flag, which defaults to true and
 * can be changed at any time with setAutoTrackActivities.
 */
package com.garrotec.podcaster.lib;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class GAHelper
{
	public static final String TAG = "GAHelper";
	
	/**
	 * Read by onActivityStart and onActivityStop on each call, so a change takes effect at the
	 * next activity transition.
	 */
	private static boolean mAutoTrackActivities = true;
	private static GoogleAnalytics mAnalytics;
	private static Tracker mTracker;
	
	public static void init(Context context, int trackingId, boolean enableAdvertising)
	{
		if(trackingId == 0)
		{
			Log.d(TAG, "Failed to initialize tracker. Invalid resource id of " + trackingId);
		}
		
		GAHelper.mAnalytics = GoogleAnalytics.getInstance(context);
		
		// The tracker is created only once. A later init with a different id keeps the first
		// tracker, though mAnalytics is reassigned and the advertising flag is still applied to
		// the existing tracker.
		if(GAHelper.mTracker == null)
		{
			Log.d(TAG, "Initializing Analytics Tracker");
			GAHelper.mTracker = GAHelper.mAnalytics.newTracker(trackingId);
		}
		
		if(enableAdvertising)
		{
			Log.d(TAG, "Enabling advertising collection");
			GAHelper.mTracker.enableAdvertisingIdCollection(true);
		}
	}
	
	public static void init(Context context, String trackingId, boolean enableAdvertising)
	{
		if(context == null)
		{
			Log.e(TAG, "Cannot initialize analytics tracker with null context.");
			return;
		}
		
		// Both null and empty ids return before any shared state is touched, so a tracker created
		// earlier stays in place.
		if(trackingId == null || trackingId.length() == 0)
		{
			Log.e(TAG, "Failed to create tracker with invalid id: " + trackingId);
			return;
		}
		
		GAHelper.mAnalytics = GoogleAnalytics.getInstance(context);
		
		if(GAHelper.mTracker == null)
		{
			Log.d(TAG, "Initializing Analytics Tracker");
			GAHelper.mTracker = GAHelper.mAnalytics.newTracker(trackingId);
		}
		
		if(enableAdvertising)
		{
			Log.d(TAG, "Enabling advertising collection");
			GAHelper.mTracker.enableAdvertisingIdCollection(true);
		}
	}
	
	public static void init(Context context, String trackingId)
	{
		init(context, trackingId, false);
	}
	
	public static boolean isAutoTrackingActivities()
	{
		return mAutoTrackActivities;
	}
	
	public static void onActivityStart(Activity activity)
	{
		if(mTracker == null || !mAutoTrackActivities || mAnalytics == null)
		{
			return;
		}

		// Auto activity reports are enabled for the whole application on every start, not only the
		// first.
		mAnalytics.enableAutoActivityReports(activity.getApplication());
		mAnalytics.reportActivityStart(activity);
	}
	
	public static void onActivityStop(Activity activity)
	{
		if(mTracker == null || !mAutoTrackActivities || mAnalytics == null)
		{
			return;
		}

		mAnalytics.reportActivityStop(activity);
	}
	
	public static void sendEvent(String category, String action, String label)
	{
		// Delegates with a value of 0.
		sendEvent(category, action, label, 0);
	}
	
	public static void sendEvent(String category, String action, String label, long value)
	{
		if(mTracker == null)
		{
			return;
		}

		Map<String, String> map = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build();
		mTracker.send(map);
	}
	
	public static void sendSocial(String network, String action, String target)
	{
		if(mTracker == null)
		{
			return;
		}

		Map<String, String> map = new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).setTarget(target).build();
		mTracker.send(map);
	}
	
	public static void sendTiming(String category, String name, long time, String label)
	{
		if(mTracker == null)
		{
			return;
		}

		// The time argument becomes the timing value, and the name goes into the timing variable
		// field.
		Map<String, String> map = new HitBuilders.TimingBuilder().setCategory(category).setValue(time).setVariable(name).setLabel(label).build();
		mTracker.send(map);
	}
	
	public static void sendTimingMetric(String dimValue, float metricValue, String category, String name, long time)
	{
		if(mTracker == null)
		{
			return;
		}

		// The label is fixed to an empty string; dimValue and metricValue go into custom dimension
		// slot 1 and custom metric slot 1.
		Map<String, String> map = (new HitBuilders.TimingBuilder().setCategory(category).setValue(time).setVariable(name).setLabel("").setCustomDimension(1, dimValue).setCustomMetric(1, metricValue)).build();
		mTracker.send(map);
	}
	
	public static void sendView(String activityName)
	{
		if(mTracker == null)
		{
			return;
		}

		// The screen name is set on the tracker itself, so it stays attached to later hits sent
		// through the same tracker until it is changed.
		mTracker.setScreenName(activityName);
		Map<String, String> map = new HitBuilders.ScreenViewBuilder().build();
		mTracker.send(map);
	}
	
	public static void setAutoTrackActivities(boolean autoTrackActivities)
	{
		mAutoTrackActivities = autoTrackActivities;
	}
}
