/*
 * Turns taps on widget buttons into MediaService requests and offers a way to redraw every placed
 * widget. onReceive accepts only actions containing WIDGET_, strips that marker and passes the
 * rest to dispatchWidgetAction, which starts the service with an ACTION_LOAD intent. If the
 * service cannot be started, the app is opened instead, on the now-playing screen when something
 * is playing.
 */
package com.garrotec.podcaster.view.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.garrotec.podcaster.MediaService;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.model.PodcastState;

public class PlaybackWidgetReceiver extends BroadcastReceiver {

    private static final String TAG = "PlaybackWidgetReceiver";
    /**
     * Joined to the package name in PlaybackWidgetProvider to build the button action strings.
     */
    public static final String WIDGET_PREFIX = ".WIDGET_";

    /**
     * Sends an explicit ACTION_APPWIDGET_UPDATE to PlaybackWidgetProvider listing every placed
     * widget id. With no widgets placed nothing is sent.
     */
    public static void requestWidgetUpdate(Context context) {
        if (context == null) return;
        ComponentName componentName = new ComponentName(context, PlaybackWidgetProvider.class);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            Log.d(TAG, "Requesting widget update for " + appWidgetIds.length + " ids.");
            Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.setComponent(componentName);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(updateIntent);
        }
    }

    /**
     * When autoPlay is true the intent carries auto_play=true but no widgetAction, so the
     * service just loads and plays.
     */
    private void dispatchWidgetAction(Context context, String widgetAction, boolean autoPlay) {
        if (context == null) return;
        try {
            Log.d(TAG, "Starting service with PlaybackWidget event: " + widgetAction);
            Intent loadIntent = new Intent(context, MediaService.class);
            loadIntent.setAction("ACTION_LOAD");
            loadIntent.putExtra("auto_play", autoPlay);

            if (autoPlay) {
                // Auto-play goes through startForegroundService, which Android accepts from the
                // background on versions that restrict startService.
                ContextCompat.startForegroundService(context, loadIntent);
            } else {
                // Pass the action into the service.
                loadIntent.putExtra("widgetAction", widgetAction);
                // Other actions use plain startService. If the system refuses to start it, the
                // catch below opens an activity instead.
                context.startService(loadIntent);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to start service at this time: " + ex.getMessage());
            startActivityFallback(context);
        }
    }

    private void startActivityFallback(Context context) {
        if (context != null) {
            try {
                Log.d(TAG, "Starting activity as service is not available.");
                PodcastManager podcastManager = PodcastManager.getInstance(context);
                // When playing, the now-playing screen is opened with its back stack; otherwise
                // the app's main content opens.
                if (podcastManager.isPlaying()) {
                    Utils.buildNowPlayingBackStack(context, podcastManager.getPlayerState()).startActivities();
                } else {
                    context.startActivity(Utils.buildAppContentIntent(context));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Failed to start activity from widget: " + ex.getMessage());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, "Widget received action: " + action);
                if (action.contains("WIDGET_")) {
                    // Removes the marker, so com.example.WIDGET_ACTION_REWIND becomes
                    // com.example.ACTION_REWIND.
                    String widgetAction = action.replace("WIDGET_", "");

                    PodcastState podcastState =  PodcastManager.getInstance(context).getPlayerState();
                    // Auto-play is true only for a play/pause tap while not playing. For example,
                    // ACTION_PLAY_PAUSE with playing false gives true, while with playing true the
                    // action goes on as widgetAction.
                    dispatchWidgetAction(context, widgetAction, widgetAction.contains("ACTION_PLAY_PAUSE") && !podcastState.playing);
                }
            }
        }
    }
}
