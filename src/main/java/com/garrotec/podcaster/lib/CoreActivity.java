/*
 * Base activity that turns CoreApp's local launch, background and foreground broadcasts into
 * overridable hooks. The receiver is registered in onCreate and removed in onDestroy, so the hooks
 * fire only between those two calls. Subclasses overriding either method must call super.
 */
package com.garrotec.podcaster.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

public abstract class CoreActivity extends AppCompatActivity
{
    private AppStateReceiver _appStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        _appStateReceiver = new AppStateReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(CoreApp.ACTION_APP_LAUNCHED);
        filter.addAction(CoreApp.ACTION_APP_BACKGROUND);
        filter.addAction(CoreApp.ACTION_APP_FOREGROUND);

        broadcastManager.registerReceiver(_appStateReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field after unregistering means the cleanup runs at most once.
        if (_appStateReceiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(_appStateReceiver);
            _appStateReceiver = null;
        }
    }

    /**
     * Empty by default; LocalBroadcastManager delivers on the main thread, so overrides may touch
     * the UI.
     */
    public void onAppEnteredBackground() {
    }

    public void onAppEnteredForeground() {
    }

    public void onAppLaunched() {
    }

    private class AppStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Actions are matched ignoring case; an intent with no action, or with some other
                // action, is ignored.
                if (action.equalsIgnoreCase(CoreApp.ACTION_APP_LAUNCHED)) {
                    onAppLaunched();
                }
                else if (action.equalsIgnoreCase(CoreApp.ACTION_APP_BACKGROUND)) {
                    onAppEnteredBackground();
                }
                else if (action.equalsIgnoreCase(CoreApp.ACTION_APP_FOREGROUND)) {
                    onAppEnteredForeground();
                }
            }
        }
    }
}
