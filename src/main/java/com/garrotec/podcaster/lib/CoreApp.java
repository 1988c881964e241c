/*
 * Tracks whether the app as a whole is launched, visible or backgrounded, and broadcasts each
 * change locally to CoreActivity. Lifecycle callbacks count started activities. The first start
 * after onCreate sends the launch action, and a start while marked background sends the foreground
 * action. The count falling to zero with the screen on, unlocked and not dreaming sends the
 * background action. onTrimMemory, and on pre-ICS devices a two-second timer, can also mark the
 * app backgrounded. The synchronized mInBackground flag makes repeated notices of the same state
 * send only one broadcast.
 */
package com.garrotec.podcaster.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CoreApp extends Application
{
    public static final String TAG = "CoreApp";

    public static final String ACTION_APP_LAUNCHED = "com.garrotec.podcaster.APP_LAUNCHED";
    public static final String ACTION_APP_BACKGROUND = "com.garrotec.podcaster.APP_BACKGROUND";
    public static final String ACTION_APP_FOREGROUND = "com.garrotec.podcaster.APP_FOREGROUND";

    /**
     * Milliseconds the pre-ICS transition timer waits before marking the app backgrounded.
     */
    private static final int MAX_TRANSITION_TIME = 2000;

    private ScreenLockHelper _screenLockHelper;
    private Timer mTransitionTimer;
    private boolean mInBackground = false;
    /**
     * Set in onCreate and cleared by the first onActivityStarted, so the launch action goes out at
     * most once per process.
     */
    private boolean mNewLaunch = false;
    private int mActivityCount = 0;

    private void notifyApp(String action) {
        Intent broadcast = new Intent(action);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String stringForMemoryLevel(int level) {
        String description;
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                description = "COMPLETE";
                break;
            case TRIM_MEMORY_MODERATE:
                description = "MODERATE";
                break;
            case TRIM_MEMORY_BACKGROUND:
                description = "BACKGROUND";
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                description = "UI HIDDEN";
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                description = "RUNNING CRITICAL";
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                description = "RUNNING LOW";
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                description = "RUNNING MODERATE";
                break;
            default:
                description = "UNKNOWN";
                break;
        }
        return description;
    }

    /**
     * Broadcasts and returns true only on a change from foreground to background. A repeat call
     * while already backgrounded does nothing, so the activity count, onTrimMemory and the timer
     * can all call it.
     */
    protected synchronized boolean notifyAppEnteredBackground() {
        boolean result = false;
        if (mInBackground == false) {
            Log.d(TAG, "App Entered Background");
            mInBackground = true;
            result = true;
            notifyApp(ACTION_APP_BACKGROUND);
        }
        return result;
    }

    protected synchronized boolean notifyAppEnteredForeground() {
        boolean result = false;
        if (mInBackground == true) {
            Log.d(TAG, "App Entered Foreground");
            mInBackground = false;
            result = true;
            notifyApp(ACTION_APP_FOREGROUND);
        }
        return result;
    }

    /**
     * Does not clear mNewLaunch itself; onActivityStarted clears it right after this call.
     */
    protected synchronized boolean notifyAppLaunchedIfNeeded() {
        boolean result = false;
        if (mNewLaunch) {
            Log.d(TAG, "App Launched.");
            result = true;
            notifyApp(ACTION_APP_LAUNCHED);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNewLaunch = true;

        _screenLockHelper = ScreenLockHelper.sharedInstance();
        IntentFilter lockFilter = new IntentFilter();
        lockFilter.addAction(Intent.ACTION_SCREEN_OFF);
        lockFilter.addAction(Intent.ACTION_SCREEN_ON);
        lockFilter.addAction(Intent.ACTION_USER_PRESENT);

        // The dreaming actions exist only from API 17, so older devices register just the screen
        // and user-present actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lockFilter.addAction(Intent.ACTION_DREAMING_STARTED);
            lockFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        }

        registerReceiver(_screenLockHelper, lockFilter);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: A starts (count 1, launch sent), then B starts over A (2). When A stops
                // (1) nothing is sent; only when B also stops does the count reach 0.
                mActivityCount++;
                if (mNewLaunch) {
                    notifyAppLaunchedIfNeeded();
                    mNewLaunch = false;
                }
                else if (wasInBackground()) {
                    notifyAppEnteredForeground();
                }
                Log.d(TAG, "Activity Started: Activity count is " + mActivityCount);
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                mActivityCount--;
                // Clamped so the count never goes below zero.
                if (mActivityCount < 0) {
                    mActivityCount = 0;
                }
                Log.d(TAG, "Stopped: Activity count is " + mActivityCount);
                if (mActivityCount == 0) {
                    ScreenLockHelper helper = ScreenLockHelper.sharedInstance();
                    boolean screenOn = helper.isScreenOn(getApplicationContext());
                    boolean screenLocked = helper.isScreenLocked(getApplicationContext());
                    boolean dayDreaming = helper.isDayDreaming();

                    // If the count reaches zero because the screen went off, locked or began
                    // dreaming, no background broadcast is sent. Returning to the app then sends
                    // no foreground broadcast either, because mInBackground stayed false.
                    if (screenOn && !screenLocked && !dayDreaming) {
                        notifyAppEnteredBackground();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "App has low memory.");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "App terminating.");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory called with level: " + stringForMemoryLevel(level));
        // UI_HIDDEN and the higher BACKGROUND, MODERATE and COMPLETE levels mark the app
        // backgrounded; the lower RUNNING_* levels are only logged.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            notifyAppEnteredBackground();
        }
    }

    public synchronized void startTransitionTimer() {
        // Acts only below ICE_CREAM_SANDWICH: it replaces any pending timer with one that marks
        // the app backgrounded after MAX_TRANSITION_TIME, unless stopTransitionTimer cancels it
        // first. On newer versions both timer methods do nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            stopTransitionTimer();
            mTransitionTimer = new Timer();
            mTransitionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; LocalBroadcastManager still delivers the
                    // broadcast on the main thread.
                    notifyAppEnteredBackground();
                }
            }, MAX_TRANSITION_TIME);
        }
    }

    public synchronized void stopTransitionTimer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mTransitionTimer != null) {
                mTransitionTimer.cancel();
                mTransitionTimer = null;
            }
        }
    }

    public synchronized boolean wasInBackground() {
        return mInBackground;
    }
}
