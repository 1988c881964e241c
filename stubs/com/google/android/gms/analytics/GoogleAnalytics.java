/*
 * Stand-in for Google Play services analytics (play-services-analytics-impl is not served here): hits
 * are written to the log instead of being sent. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(String.valueOf(configResId));
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void enableAutoActivityReports(Application application) {
    }

    public void reportActivityStart(Activity activity) {
        Log.i("GoogleAnalytics", "activity start: " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i("GoogleAnalytics", "activity stop: " + activity.getClass().getSimpleName());
    }
}
