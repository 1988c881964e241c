/*
 * Draws the home-screen playback widget and keeps one artwork bitmap in static fields, so every
 * widget instance shares it and it outlives each provider object. Each update builds the views
 * from the PodcastManager state. When nothing plays it shows an idle message; otherwise it shows
 * the title, subtitle, artwork and five control buttons whose broadcasts go to
 * PlaybackWidgetReceiver. Building the views also starts an artwork fetch. Its callback stores the
 * bitmap and asks PlaybackWidgetReceiver.requestWidgetUpdate for a redraw, which comes back here
 * through onUpdate and then shows the stored bitmap.
 */
package com.garrotec.podcaster.view.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.image.CloseableImage;
import com.garrotec.podcaster.ImageUtils;
import com.garrotec.podcaster.Podcaster;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.tomleykis.R;

public class PlaybackWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "PlaybackWidgetProvider";

    /**
     * Last bitmap fetched for the widget; null means the default show icon is drawn. The fetch
     * callbacks write it and the next build reads it.
     */
    private static Bitmap artwork;
    /**
     * Image reference behind artwork, kept open while the bitmap is in use and closed by
     * clearArtwork before it is replaced.
     */
    private static CloseableReference<CloseableImage> artworkReference;
    /**
     * URL last requested for artwork, set when a fetch starts and again when it ends, and given to
     * shouldUpdateTag to decide whether to fetch again.
     */
    private static String artworkUrl;
    private static boolean artworkLoading = false;

    /**
     * Returns null only when context is null. Otherwise it returns a full view tree, with the same
     * content for every widget id because it reads only shared state.
     */
    private RemoteViews buildRemoteViews(Context context) {
        if (context == null) return null;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.playback_widget);
        remoteViews.setInt(R.id.widgetRoot, "setBackgroundColor", Podcaster.getInstance(context).getThemeColorLight());
        String packageName = context.getPackageName();
        PodcastManager podcastManager = PodcastManager.getInstance(context);

        // When isPlaying() is false only the default view is filled in, and no artwork fetch
        // starts.
        if (!podcastManager.isPlaying()) {
            // Nothing playing
            remoteViews.setViewVisibility(R.id.defaultRoot, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.mediaRoot, View.GONE);

            // Set strings, clicks
            remoteViews.setTextViewText(R.id.defaultView, context.getString(R.string.empty_now_playing_message));
            // Tapping the idle message opens the app; request code 6 keeps this PendingIntent
            // apart from the codes 0 to 5 used below.
            remoteViews.setOnClickPendingIntent(R.id.defaultView, PendingIntent.getActivity(context, 6, Utils.buildAppContentIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            // Media playing
            remoteViews.setViewVisibility(R.id.defaultRoot, View.GONE);
            remoteViews.setViewVisibility(R.id.mediaRoot, View.VISIBLE);

            PodcastState playerState = podcastManager.getPlayerState();
            CharSequence title = playerState.currentEpisode.getTitleSpanned();
            // Live streams show a fixed label instead of the show title.
            CharSequence subtitle = playerState.isLiveStream() ? context.getString(R.string.live_stream) : playerState.show.getTitle();

            remoteViews.setTextViewText(R.id.mediaTitle, title);
            remoteViews.setTextViewText(R.id.mediaSubtitle, subtitle);

            // Uses whatever bitmap an earlier fetch left. On the first build it is still null, so
            // the default icon shows until the fetch callback triggers another update.
            if (artwork != null) {
                remoteViews.setImageViewBitmap(R.id.mediaImage, artwork);
            } else {
                remoteViews.setImageViewResource(R.id.mediaImage, R.drawable.ic_show_default);
            }
            // Called after the image is set, so a fetch started here only changes what a later
            // update shows.
            loadArtwork(context, playerState);

            // Set play/pause state
            remoteViews.setImageViewResource(R.id.mediaPlayButton, playerState.playing ? R.drawable.ic_stat_av_pause : R.drawable.ic_stat_av_play);

            // Enable controls if available
            boolean hasPrevious = playerState.hasPrevious();
            // setEnabled is invoked on the button by method name. The icons below are swapped too,
            // so the disabled state is visible.
            remoteViews.setBoolean(R.id.mediaPrevButton, "setEnabled", hasPrevious);
            boolean hasNext = playerState.hasNext();
            remoteViews.setBoolean(R.id.mediaNextButton, "setEnabled", hasNext);

            // Update UI
            remoteViews.setImageViewResource(R.id.mediaPrevButton, hasPrevious ? R.drawable.media_prev : R.drawable.media_prev_disabled);
            remoteViews.setImageViewResource(R.id.mediaNextButton, hasNext ? R.drawable.media_next : R.drawable.media_next_disabled);

            // Rewind and fast-forward show their step in seconds, and both are drawn disabled when
            // isLiveStream() is true.
            int rewindSeconds = podcastManager.getSeekBackSeconds(playerState);
            int disabledColor = ThemeUtils.getCompatColor(context, R.color.white70);
            remoteViews.setTextViewText(R.id.mediaRewindLabel, String.valueOf(rewindSeconds));
            remoteViews.setTextColor(R.id.mediaRewindLabel, playerState.isLiveStream() ? disabledColor : Color.WHITE);

            remoteViews.setTextViewText(R.id.mediaFFLabel, String.valueOf(podcastManager.getSeekForwardSeconds(playerState)));
            remoteViews.setTextColor(R.id.mediaFFLabel, !playerState.isLiveStream() ? Color.WHITE : disabledColor);

            remoteViews.setImageViewResource(R.id.mediaRewindButton, playerState.isLiveStream() ? R.drawable.media_seek_back_disabled : R.drawable.media_seek_back);
            remoteViews.setImageViewResource(R.id.mediaFFButton, playerState.isLiveStream() ? R.drawable.media_seek_forward_disabled : R.drawable.media_seek_forward);

            // Define actions
            String actionParam = packageName + PlaybackWidgetReceiver.WIDGET_PREFIX;
            // Actions are packageName + WIDGET_PREFIX + name; for package com.example the rewind
            // action is com.example.WIDGET_ACTION_REWIND. The explicit component sends them only
            // to PlaybackWidgetReceiver.
            ComponentName componentName = new ComponentName(context, PlaybackWidgetReceiver.class);
            Intent previousIntent = new Intent(actionParam + "ACTION_PREVIOUS_FORCE");
            previousIntent.setComponent(componentName);
            Intent seekBackIntent = new Intent(actionParam + "ACTION_REWIND");
            seekBackIntent.setComponent(componentName);
            Intent playPauseIntent = new Intent(actionParam + "ACTION_PLAY_PAUSE");
            playPauseIntent.setComponent(componentName);
            Intent seekForwardIntent = new Intent(actionParam + "ACTION_FAST_FORWARD");
            seekForwardIntent.setComponent(componentName);
            Intent nextIntent = new Intent(actionParam + "ACTION_NEXT_FORCE");
            nextIntent.setComponent(componentName);

            // Pending actions
            PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // These broadcasts use request codes 0 to 4 in button order, previous being 0.
            // FLAG_UPDATE_CURRENT reuses and refreshes a matching PendingIntent, and
            // FLAG_IMMUTABLE stops the launcher from changing the intent.
            PendingIntent seekBackPendingIntent = PendingIntent.getBroadcast(context, 1, seekBackIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(context, 2, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent seekForwardPendingIntent = PendingIntent.getBroadcast(context, 3, seekForwardIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 4, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            remoteViews.setOnClickPendingIntent(R.id.mediaPrevButton, previousPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.mediaRewindButton, seekBackPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.mediaPlayButton, playPausePendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.mediaFFButton, seekForwardPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.mediaNextButton, nextPendingIntent);
            // Tapping the artwork opens the now-playing screen with its back stack, using request
            // code 5.
            remoteViews.setOnClickPendingIntent(R.id.mediaImage, Utils.buildNowPlayingBackStack(context, playerState).getPendingIntent(5, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        return remoteViews;
    }

    /**
     * Closes the held image reference and forgets the bitmap and URL, so the next build draws the
     * default icon.
     */
    private void clearArtwork() {
        ImageUtils.closeReference(artworkReference);
        artworkReference = null;
        artwork = null;
        artworkUrl = null;
    }

    private void loadArtwork(final Context context, final PodcastState playerState) {
        if (context == null || playerState == null) return;

        // A fetch starts only for a ready player state; otherwise the current artwork stays.
        if (playerState.isReady()) {
            final String url = ImageUtils.getArtworkUrl(context, playerState);
            // shouldUpdateTag weighs the new URL, the held bitmap and the last URL. When it
            // returns false nothing changes and no fetch starts.
            if (ImageUtils.shouldUpdateTag(url, artwork, artworkUrl)) {
                artworkLoading = true;
                // Recording the URL before the fetch completes means a build in the meantime
                // passes this URL to shouldUpdateTag.
                artworkUrl = url;
                // The value 80.0 goes through getPixelsForDensity and is truncated to int. It is
                // used for both width and height, so a square image is requested.
                int imageSize = (int) Utils.getPixelsForDensity(context, 80.0F);
                ImageUtils.fetchImage(url, imageSize, imageSize, new ImageUtils.ImageCallback() {
                    @Override
                    public void onImageResult(DataSource<CloseableReference<CloseableImage>> result) {
                        Log.d(TAG, "Widget artwork loaded.");
                        // Releases the previous reference before holding the new one. clearArtwork
                        // also nulls artworkUrl, so it is set again below.
                        clearArtwork();
                        artworkReference = result.getResult();
                        artwork = ImageUtils.getBitmapFromResult(result);
                        artworkUrl = url;
                        artworkLoading = false;
                        // Leads back to onUpdate, which redraws with the new bitmap.
                        PlaybackWidgetReceiver.requestWidgetUpdate(context);
                    }

                    @Override
                    public void onImageError(Throwable t) {
                        if (t != null) Log.e(TAG, "Widget artwork failed to load: " + t.getMessage());
                        clearArtwork();
                        // On failure the default icon is decoded into artwork and the URL is still
                        // recorded, so widgets show the icon rather than nothing.
                        artwork =  BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_show_default);
                        artworkUrl = url;
                        artworkLoading = false;
                        PlaybackWidgetReceiver.requestWidgetUpdate(context);
                    }
                });
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Artwork is shared, so deleting any one widget clears it for all remaining ones. They
        // show the default icon until artwork is loaded again.
        super.onDeleted(context, appWidgetIds);
        // Clear out our widget artwork
        clearArtwork();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for(int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];
            Log.d(TAG, "Updating widget with id: " + widgetId);
            // Each id has its own try, so an exception for one widget is logged and the loop moves
            // on to the next.
            try {
                RemoteViews views = buildRemoteViews(context);
                if (views != null) appWidgetManager.updateAppWidget(widgetId, views);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to update widget: " + ex.getMessage());
            }
        }
    }
}
