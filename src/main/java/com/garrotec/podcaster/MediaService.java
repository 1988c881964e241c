package com.garrotec.podcaster;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.image.CloseableImage;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.PlayerServiceInterface;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.WakeLockHelper;
import com.garrotec.podcaster.lib.firebase.FirebaseManager;
import com.garrotec.podcaster.lib.cast.v3.GoogleCastHelper;
import com.garrotec.podcaster.lib.media.SimpleAudioPlayer2;
import com.garrotec.podcaster.lib.media.SimpleMediaPlayerConstants;
import com.garrotec.podcaster.lib.media.SimpleMediaPlayerInf;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.podcaster.view.widget.PlaybackWidgetReceiver;
import com.garrotec.tomleykis.R;
import com.google.android.exoplayer2.C;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MediaService extends Service implements
        AudioManager.OnAudioFocusChangeListener,
        SimpleMediaPlayerInf.PlayerListener,
        GoogleCastHelper.CastSessionListener,
        RemoteMediaClient.Listener {

    /**
     * Registered at runtime by registerRemoteControlReceiver and null whenever it is unregistered;
     * both register and unregister use the null check to avoid doing the work twice, and
     * onStartCommand checks it before forwarding widget commands.
     */
    private RemoteControlReceiver remoteControlReceiver;
    private final static String LOG_TAG = "MediaService";
    /**
     * The episode state handed over by PodcastManager.getPlayerState(). Nearly every method checks
     * for non-null and isReady() before touching currentEpisode or show. Only setPlayItem replaces
     * it and only resetState clears it.
     */
    private PodcastState playItem;
    /**
     * Exists only on the non-casting route. play creates it on demand, and it is released on cast
     * start, on end of stream, on errors and on stop. The progress timer stops itself once this
     * becomes null.
     */
    private SimpleMediaPlayerInf localPlayer;
    /**
     * Kept so that releaseRemotePlayer can remove the same service listener and
     * remoteProgressListener that createRemotePlayer attached.
     */
    private RemoteMediaClient remotePlayer;
    private RemoteMediaClient.ProgressListener remoteProgressListener;

    private MediaSessionCompat mediaSession;

    /**
     * The last requested local speed. setPlaybackSpeed forces it to 1.0 while casting, and
     * restorePlaybackSettings reapplies it on every resume or prepare.
     */
    private float playbackSpeed = 1.0f;
    /**
     * Seconds actually heard since the last play() or saveProgress. onPlaybackProgress adds to it,
     * saveProgress turns it into whole minutes and resets it, and broadcasts carry it under
     * "playback_duration".
     */
    private long listenedSeconds = 0;
    /**
     * The rounded position second seen on the previous progress tick. The difference from the
     * current second decides how much listened time a tick adds.
     */
    private long lastPlaybackSecond = 0;
    private boolean duckedByFocusLoss;
    /**
     * Set only when an audio focus loss pauses playback, so that the next AUDIOFOCUS_GAIN resumes
     * it. play() and the gain handler clear it.
     */
    private boolean resumeOnFocusGain;
    /**
     * Becomes true once the position comes within 5 seconds of the duration, or once the local or
     * remote player reports that the media finished. It makes saveProgress rewind the stored
     * position to 0 and makes stop broadcasts use state 3. Only a backward seek or a new play()
     * clears it.
     */
    private boolean playedEnding;

    // Sleep timer functionality
    private int sleepTimerSeconds = 0;
    /**
     * A java.util.Timer runs its tasks on its own thread. Each task therefore only posts work to
     * mainHandler, so every player call still happens on the main thread. startProgressTimer
     * replaces the timer each time.
     */
    private Timer progressTimer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the media-style notification on channel "playapod_media". Without a ready item it
     * returns a notification with no icon, text or actions. The five actions are added in the
     * fixed order previous, rewind, play/pause, forward, next, and the compact-view indices
     * further down depend on that order.
     */
    private Notification buildNotification(Bitmap artwork) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "playapod_media");

        if (playItem != null && playItem.isReady()) {

            builder.setWhen(0);
            builder.setSmallIcon(R.drawable.ic_notification);

            if (artwork != null) builder.setLargeIcon(artwork);

            CharSequence title = playItem.currentEpisode.getTitleSpanned();
            // For live streams the second line shows the live-stream label instead of the show
            // title, and updateNotification uses the same choice for the session metadata.
            CharSequence subtitle = playItem.isLiveStream() ? getString(R.string.live_stream) : playItem.show.getTitle();

            builder.setContentTitle(title);
            builder.setContentText(subtitle);

            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // Set intents for button actions
            Intent prevIntent;
            Intent backIntent;
            Intent playIntent;
            Intent fwdIntent;
            Intent nextIntent;

            // The action strings are the package name plus a suffix. They must match the filter in
            // registerRemoteControlReceiver, which compares them without regard to case.
            String actionPrefix = getPackageName() + ".";

            // Previous and next use the _FORCE actions, so the notification buttons always change
            // episode. The plain ACTION_PREVIOUS and ACTION_NEXT sent by media keys may seek
            // instead, depending on "remote_controls_seek".
            prevIntent = new Intent(actionPrefix + "ACTION_PREVIOUS_FORCE");
            backIntent = new Intent(actionPrefix + "ACTION_REWIND");
            playIntent = new Intent(actionPrefix + "ACTION_PLAY_PAUSE");
            fwdIntent = new Intent(actionPrefix + "ACTION_FAST_FORWARD");
            nextIntent = new Intent(actionPrefix + "ACTION_NEXT_FORCE");

            // Each button gets its own request code from 10 to 14, and the delete, content and
            // media-button intents use 15 to 17. FLAG_UPDATE_CURRENT refreshes an existing
            // PendingIntent instead of creating another one.
            PendingIntent prevPIntent = PendingIntent.getBroadcast(this, 10, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent backPIntent = PendingIntent.getBroadcast(this, 11, backIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent playPIntent = PendingIntent.getBroadcast(this, 12, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent fwdPIntent = PendingIntent.getBroadcast(this, 13, fwdIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent nextPIntent = PendingIntent.getBroadcast(this, 14, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Set play/pause action on button
            int playImg = isPlaying() ? R.drawable.ic_stat_av_pause : R.drawable.ic_stat_av_play;
            // The icon and the label both come from isPlaying(), so the middle button always shows
            // the action a tap would perform. A paused item shows the play icon and the play
            // label.
            String playState = isPlaying() ? getString(R.string.pause) : getString(R.string.play);

            // Change button icons based on many factors...
            int prevImg = playItem.hasPrevious() ? R.drawable.ic_stat_av_prev : R.drawable.ic_stat_av_prev_disabled;
            // hasPrevious and hasNext only pick the disabled icon. The PendingIntent is still
            // attached, so tapping a disabled-looking button still sends the _FORCE broadcast.
            int nextImg = playItem.hasNext() ? R.drawable.ic_stat_av_next : R.drawable.ic_stat_av_next_disabled;
            // Seek buttons show as disabled when isLiveStream() is true, matching seekTo()
            // ignoring those items.
            int ffImg = (!playItem.isLiveStream()) ? R.drawable.ic_stat_av_ff : R.drawable.ic_stat_av_ff_disabled;
            int rwImg = (!playItem.isLiveStream()) ? R.drawable.ic_stat_av_rewind : R.drawable.ic_stat_av_rewind_disabled;

            builder.addAction(prevImg, getString(R.string.prev), prevPIntent);
            builder.addAction(rwImg, getString(R.string.rewind), backPIntent);
            builder.addAction(playImg, playState, playPIntent);
            builder.addAction(ffImg, getString(R.string.fast_forward), fwdPIntent);
            builder.addAction(nextImg, getString(R.string.next), nextPIntent);

            // Fires when the user dismisses the notification. The receiver's ACTION_DELETE branch
            // then resets state and stops the service. Dismissal is only possible after
            // showNotification has left the foreground with stopForeground(false).
            Intent deleteIntent = new Intent(actionPrefix + "ACTION_DELETE");
            PendingIntent deletePIntent = PendingIntent.getBroadcast(this, 15, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(deletePIntent);

            // Activity Stack for launch when notification is tapped
            PendingIntent resultPendingIntent = Utils.buildNowPlayingBackStack(this, playItem).getPendingIntent(16, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Tapping the notification opens the now-playing screen with the back stack that Utils
            // builds for this item.
            builder.setContentIntent(resultPendingIntent);

            android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle();

            // Set media session token with MediaStyle API
            if (mediaSession != null) {
                // The session token lets the system link this notification to the media session.
                // It is skipped once stopMediaSession has released the session.
                style.setMediaSession(mediaSession.getSessionToken());
            }
            // Indices 1, 2 and 3 refer to rewind, play/pause and fast forward in the order the
            // actions were added. Reordering the addAction calls changes which buttons show when
            // collapsed.
            style.setShowActionsInCompactView(1, 2, 3);
            builder.setStyle(style);
        }

        return builder.build();
    }

    /**
     * Stores a newly reported length on the episode and marks it dirty so saveProgress writes it.
     * Zero or negative lengths, an unchanged value and shows with flag 65536L are ignored. For
     * example, a stored 3600000 ms and a reported 3612000 ms update the episode, while a reported
     * 0 or -1 leaves it as is. seekTo, onPlayerPrepared and onPlaybackProgress all call it.
     */
    private void updateDuration(long newLength) {

        if (playItem != null && playItem.isReady()) {

            if (!playItem.show.hasFlag(65536L) && newLength > 0 && newLength != playItem.currentEpisode.duration) {
                Log.d(LOG_TAG, String.format(Locale.US, "Media length changed from %d to %d", playItem.currentEpisode.duration, newLength));
                playItem.currentEpisode.duration = newLength;
                playItem.currentEpisode.markDirty();
            }
        }
    }

    private void autoPlay() {

        // Does nothing if the item is not ready or something is already playing. Only on this
        // auto-play path is playItem.playback.start() called before play().
        if (playItem != null && playItem.isReady() && !isPlaying()) {
            Log.d(LOG_TAG, "Auto playing episode: " + playItem.currentEpisode.getTitleSpanned());
            playItem.playback.start();
            play();
        }
    }

    private boolean isCurrentItem(PodcastState newItem) {
        // Requires the very same instance (==) as well as equals(), and also requires loaded to be
        // false. An item whose loaded flag is true counts as new even when it is the same object,
        // which forces setPlayItem to reload it. A null argument never matches.
        return (playItem != null && playItem == newItem && playItem.equals(newItem) && !playItem.loaded);
    }

    /**
     * Activating always requests audio focus, even when the session is already released.
     * Deactivating only marks the session inactive and keeps audio focus; focus is abandoned only
     * in teardown.
     */
    private void setMediaSessionActive(boolean active) {

        if (active) {
            requestAudioFocus();
            if (mediaSession != null) {
                mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
                mediaSession.setActive(true);
            }
        } else if (mediaSession != null) {
            mediaSession.setActive(false);
        }
    }

    private void broadcastAction(String action, Bundle details) {
        Intent intent = new Intent(action);
        if (details != null) {
            intent.putExtras(details);
        }
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * playbackState uses the service's own codes: -1 for an episode change, 0 stopped or paused, 1
     * playing, 2 buffering, 3 ending reached. "playback_duration" carries the listened seconds
     * passed in, not the media length.
     */
    private void broadcastPlaybackState(String action, int playbackState, long currentListenedSeconds) {
        Bundle details = new Bundle();
        details.putInt("playback_state", playbackState);
        details.putLong("playback_duration", currentListenedSeconds);
        broadcastAction(action, details);
    }

    /**
     * updateNotification passes empty strings and null artwork here to clear the session metadata
     * when no item is ready.
     */
    private void updateMediaMetadata(CharSequence title, CharSequence author, Bitmap artwork) {

        if (mediaSession != null) {

            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, author);
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);

            if (artwork != null) {
                builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
            }

            MediaMetadataCompat metadata = builder.build();
            mediaSession.setMetadata(metadata);
        }
    }

    /**
     * When the item is new, the old item's player is released before playItem is replaced.
     * stopPlayback does not save, so callers that need the old progress saved do it first. A ready
     * item then gets its loaded and playing flags reset, artwork loading started, the notification
     * refreshed and its per-show speed applied. A missing or not-ready item cancels any requested
     * auto-play. NOTIFY_EPISODE_CHANGED with state -1 is broadcast only when the item really
     * changed.
     */
    private void setPlayItem(PodcastState podcast, boolean autoPlay) {

        boolean playerSwapped = false;
        if (!isCurrentItem(podcast)) {

            Log.d(LOG_TAG, "Switching episode to: " + ((podcast != null && podcast.isReady()) ? podcast.currentEpisode.getTitleSpanned() : "(null)"));

            // Runs while playItem still points at the old episode, so the player being released is
            // the one for that episode.
            stopPlayback();
            playItem = podcast;
            playerSwapped = true;
        }

        if (playItem != null && playItem.isReady()) {
            playItem.loaded = false;
            playItem.playing = false;

            loadArtwork();
            updateNotification();
            // The rate is stored per show guid as an integer percent, with a default from
            // resources. A value of 150 becomes a speed of 1.5 through the division by 100.0f.
            int playbackRate = AppSettings.getInstance(this).getInt(playItem.show.guid, "playback_rate", getResources().getInteger(R.integer.playback_rate_default));
            setPlaybackSpeed(playbackRate / 100.0f);
        } else {
            releasePlayItemArtwork();
            updateNotification();
            autoPlay = false;
        }

        // Broadcast the episode changed event
        if (playerSwapped) {
            broadcastPlaybackState("NOTIFY_EPISODE_CHANGED", -1, listenedSeconds);
        }

        if (autoPlay) {
            autoPlay();
        }
    }

    /**
     * The timer stops first, so no tick runs against players that are being released. saveProgress
     * comes after both releases and works only from the stored episode state, not from a live
     * player. The cast listener, audio focus, session, receiver and artwork are released next,
     * then the foreground notification is removed, and wake locks are released last.
     */
    private void teardown() {
        stopProgressTimer();
        releaseLocalPlayer();
        releaseRemotePlayer();

        // Save progress
        saveProgress();

        // Release the various components
        GoogleCastHelper.sharedInstance(this).removeSessionListener(this);
        abandonAudioFocus();
        stopMediaSession();
        unregisterRemoteControlReceiver();
        releasePlayItemArtwork();
        stopForeground(true);

        // Release any wake Locks
        WakeLockHelper.releaseLocks(this);
    }

    private void startProgressTimer() {

        // Cancels any existing timer first, so no more than one tick stream exists at a time.
        stopProgressTimer();

        // Progress Timer
        progressTimer = new Timer();
        // The first run is immediate and later runs come every 1000 ms. Only the local player is
        // polled here; remote progress comes from the ProgressListener added in
        // createRemotePlayer.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // ExoPlayer 2.14 wants its calls on the main thread, so the tick runs there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Read once into a local variable, so the null check and the calls below
                        // all use the same instance even if the field is replaced in between.
                        SimpleMediaPlayerInf player = localPlayer;

                        // Only tick if the player is ready
                        if (player != null) {

                            long position = player.getCurrentPosition();
                            long duration = player.getDuration();

                            // If we were unable to determine the length or position of the media playing, we should just continue on...
                            if (position >= 0 && duration >= 0) {

                                // Position and duration are in milliseconds. When either is
                                // negative, meaning unknown, neither progress nor the sleep timer
                                // advances on that tick.
                                onPlaybackProgress(position, duration);

                                // Tick the timer
                                tickSleepTimer(1);
                            }
                        } else {
                            // Once the local player is gone, the tick cancels its own timer.
                            stopProgressTimer();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * A tick that was already posted to mainHandler before cancel() still runs once. It reads
     * localPlayer again and stops the timer if the player is null.
     */
    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Called once from onCreate. It registers the cast session listener, takes audio focus,
     * registers the receiver, creates the media session and then posts the first notification,
     * which needs the session for its token.
     */
    private void initialize() {

        // Listen for cast session changes
        GoogleCastHelper.sharedInstance(this).addSessionListener(this);

        // Audio Focus
        requestAudioFocus();

        // Register Remote Control
        registerRemoteControlReceiver();

        startMediaSession();

        // Show notification
        updateNotification();
    }

    /**
     * Holds the last AudioFocusRequest and is set only on API 26 and above. abandonAudioFocus
     * casts it back, because the platform requires the same request object to abandon focus.
     */
    private Object audioFocusRequest;

    /**
     * Returns true only when the system grants focus at once, because delayed gain is turned off.
     * On API 26 and above every call builds and stores a new request. setWillPauseWhenDucked(true)
     * means the system sends duck events to onAudioFocusChange instead of lowering the volume
     * itself. Older APIs register this listener for STREAM_MUSIC.
     */
    private boolean requestAudioFocus() {

        boolean retVal = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {

                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attrs)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(this)
                        .setWillPauseWhenDucked(true)
                        .build();

                audioFocusRequest = request;
                int result = audioManager.requestAudioFocus(request);
                retVal = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                Log.d(LOG_TAG, "Audio focus granted (api 26): " + retVal);
            }
        } else {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                retVal = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                Log.d(LOG_TAG, "Audio focus granted (compat): " + retVal);
            }
        }

        return retVal;
    }

    /**
     * On API 26 and above nothing happens unless a request was stored earlier. The method returns
     * true when the platform reports AUDIOFOCUS_REQUEST_GRANTED for the release.
     */
    private boolean abandonAudioFocus() {

        boolean retVal = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null && audioFocusRequest instanceof AudioFocusRequest) {
                AudioFocusRequest request = (AudioFocusRequest) audioFocusRequest;

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    int result = audioManager.abandonAudioFocusRequest(request);
                    retVal = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                    Log.d(LOG_TAG, "Audio Focus released (api 26): " + retVal);
                }
            }
        } else {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int result = audioManager.abandonAudioFocus(this);
                retVal = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                Log.d(LOG_TAG, "Audio Focus released (compat): " + retVal);
            }
        }

        return retVal;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // The switch only produces a readable label for the log; the behaviour depends only on the
        // checks that follow.
        String focusState = "Unknown";

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                focusState = "AUDIOFOCUS_GAIN_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                focusState = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusState = "AUDIOFOCUS_LOSS";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusState = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusState = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
        }

        Log.d(LOG_TAG, "AudioFocus changed to " + focusState + "(" + focusChange + ")");

        // On gain, playback resumes only if a focus loss paused it. Both flags are then cleared,
        // so a second gain does nothing more.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

            if (resumeOnFocusGain) {
                Log.d(LOG_TAG, "Resuming playback from AudioFocus gain (playback was interrupted).");
                play();
            }

            if (duckedByFocusLoss) {
                Log.d(LOG_TAG, "Raising volume for AudioFocus gain.");
                setVolume(1.0f);
            }

            resumeOnFocusGain = false;
            duckedByFocusLoss = false;

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            // Every kind of loss, including the transient can-duck loss, pauses playback instead
            // of lowering the volume. For example, a phone call gives LOSS_TRANSIENT, which pauses
            // and sets resumeOnFocusGain, and the following GAIN calls play(). pause() keeps focus
            // registered, so the gain callback can still arrive.
            if (isPlaying()) {
                Log.d(LOG_TAG, "Pausing playback from AudioFocus loss, transient loss, or transient loss can duck");
                resumeOnFocusGain = true;
                pause();
            }
        }
    }

    /**
     * Covers the prefixed notification and widget actions plus the system media button,
     * becoming-noisy and dock broadcasts. The receiver exists only while the service runs.
     * ACTION_PLAY is not in the filter; it reaches the handler only through media-key translation
     * or through direct forwarding from onStartCommand.
     */
    private void registerRemoteControlReceiver() {

        if (remoteControlReceiver == null) {

            String actionPrefix = getPackageName() + ".";

            IntentFilter filter = new IntentFilter();
            filter.addAction(actionPrefix + "ACTION_DELETE");
            filter.addAction(actionPrefix + "ACTION_PREVIOUS_FORCE");
            filter.addAction(actionPrefix + "ACTION_PREVIOUS");
            filter.addAction(actionPrefix + "ACTION_NEXT_FORCE");
            filter.addAction(actionPrefix + "ACTION_NEXT");
            filter.addAction(actionPrefix + "ACTION_PLAY_PAUSE");
            filter.addAction(actionPrefix + "ACTION_PAUSE");
            filter.addAction(actionPrefix + "ACTION_STOP");
            filter.addAction(actionPrefix + "ACTION_REWIND");
            filter.addAction(actionPrefix + "ACTION_FAST_FORWARD");
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            filter.addAction(Intent.ACTION_DOCK_EVENT);

            remoteControlReceiver = new RemoteControlReceiver();
            registerReceiver(remoteControlReceiver, filter);
        }
    }

    private void unregisterRemoteControlReceiver() {
        if (remoteControlReceiver != null) {
            unregisterReceiver(remoteControlReceiver);
            remoteControlReceiver = null;
        }
    }

    /**
     * Button presses the session receives go out as an ACTION_MEDIA_BUTTON broadcast. FLAG_MUTABLE
     * is needed because the system fills the KeyEvent extra into that PendingIntent.
     * RemoteControlReceiver is named as the media-button receiver component.
     */
    private void startMediaSession() {

        Log.d(LOG_TAG, "Registering Media Session");

        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent buttonReceiverIntent = PendingIntent.getBroadcast(this, 17, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        ComponentName myEventReceiver = new ComponentName(this, RemoteControlReceiver.class);
        mediaSession = new MediaSessionCompat(this, LOG_TAG, myEventReceiver, buttonReceiverIntent);
        // With these flags, hardware buttons and transport controls are routed to the callback
        // below instead of only to the broadcast receiver.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Assign a callback for Media Style Controls
        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPause() {
                super.onPause();
                Log.d(LOG_TAG, "Session Pause");
                MediaService.this.pause();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                Log.d(LOG_TAG, "Session Play");
                MediaService.this.play();
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.d(LOG_TAG, "Session Stop");
                // A stop from a controller releases the active player without saving progress
                // first.
                MediaService.this.stopPlayback();
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                Log.d(LOG_TAG, "Session fast forward.");
                MediaService.this.seekForward();
            }

            @Override
            public void onRewind() {
                super.onRewind();
                Log.d(LOG_TAG, "Session rewind.");
                MediaService.this.seekBackward();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.d(LOG_TAG, "Session Skip to Next");
                // Skip requests go through skipNext and skipPrevious, so with the default
                // "remote_controls_seek" setting they seek instead of changing episode.
                MediaService.this.skipNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.d(LOG_TAG, "Session Skip to Previous");
                MediaService.this.skipPrevious();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                // pos is in milliseconds. seekTo adds 100 ms and clamps the result to the episode
                // length.
                MediaService.this.seekTo(pos);
            }
        });
    }

    /**
     * Deactivates and releases the session, then clears the field, so later calls that check
     * mediaSession for null do nothing.
     */
    private void stopMediaSession() {
        if (mediaSession != null) {
            Log.d(LOG_TAG, "Shutting down Media Session");
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    /**
     * Closes the image pipeline reference that backs the thumbnail bitmap, then clears the bitmap
     * and URL so the next loadArtwork sees no artwork. It acts only on the current playItem.
     */
    private void releasePlayItemArtwork() {
        if (playItem != null) {
            ImageUtils.closeReference(playItem.imageRef);
            playItem.imageRef = null;
            playItem.thumbnail = null;
            playItem.imageUrl = null;
        }
    }

    private void loadArtwork() {

        if (playItem != null && playItem.isReady()) {
            // Loads the artwork again only when ImageUtils.shouldUpdateTag reports that the URL or
            // thumbnail differs. This keeps repeated setPlayItem calls for the same show from
            // refetching the image.
            final String artworkUrl = ImageUtils.getArtworkUrl(this, playItem);

            if (ImageUtils.shouldUpdateTag(artworkUrl, playItem.thumbnail, playItem.imageUrl)) {

                playItem.loadingArtwork = true;
                playItem.imageUrl = artworkUrl;

                // 320 density units are converted to pixels for the requested width and height of
                // the square image.
                int iconSize = (int) Utils.getPixelFontSizeForDensitySize(this, 320f);
                ImageUtils.fetchImage(artworkUrl, iconSize, iconSize, new ImageUtils.ImageCallback() {

                    @Override
                    public void onImageResult(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // The result is applied to whichever playItem is current when the fetch
                        // finishes. Existing artwork is released first, so the reference it holds
                        // is closed before it is replaced.
                        if (playItem != null) {
                            releasePlayItemArtwork();
                            playItem.imageRef = dataSource.getResult();
                            playItem.thumbnail = ImageUtils.getBitmapFromResult(dataSource);
                            playItem.imageUrl = artworkUrl;
                            playItem.loadingArtwork = false;
                            updateNotification();
                        }
                    }

                    @Override
                    public void onImageError(Throwable throwable) {

                        if (throwable != null)
                            Log.e(LOG_TAG, "Failed to load show artwork: " + throwable.getMessage());

                        // On failure the bundled default show icon is used. artworkUrl is still
                        // recorded and loadingArtwork cleared, just as on success.
                        if (playItem != null) {
                            releasePlayItemArtwork();

                            //noinspection deprecation
                            playItem.thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.ic_show_default);
                            playItem.imageUrl = artworkUrl;
                            playItem.loadingArtwork = false;
                            updateNotification();
                        }
                    }
                });
            }
        }
    }

    /**
     * The single refresh point for the notification, the session playback state and metadata, and
     * the widget. playItem is read once into a local variable. With a ready item, item.playing is
     * synced from isPlaying() and the session gets state 1 or 0 at the current position. Without
     * one, the metadata is cleared, the state becomes paused at 0 ms, the foreground notification
     * is removed, and wake locks are released while casting.
     */
    private void updateNotification() {

        PodcastState item = playItem;

        if (item != null && item.isReady()) {

            item.playing = isPlaying();
            boolean playing = item.playing;
            updatePlaybackState((playing ? 1 : 0), getPlaybackPosition());

            updateMediaMetadata(
                    item.currentEpisode.getTitleSpanned(),
                    item.isLiveStream() ? getString(R.string.live_stream) : item.show.getTitle(),
                    item.thumbnail);

            showNotification(item.thumbnail);
        } else {
            updateMediaMetadata("", "", null);
            updatePlaybackState(0, 0);
            stopForeground(true);

            if (isCasting()) {
                WakeLockHelper.releaseLocks(this);
            }
        }

        // The widget is asked to update on every path, whether or not an item is ready.
        PlaybackWidgetReceiver.requestWidgetUpdate(this);
    }

    /**
     * While playing, the service runs in the foreground under id 3, and a partial wake lock is
     * held if casting. Otherwise it leaves the foreground but keeps the notification, then posts
     * it again under the same id 3 so its content updates and it becomes dismissible, which
     * triggers the delete intent.
     */
    private void showNotification(Bitmap artwork) {

        Notification notification = buildNotification(artwork);

        if (isPlaying()) {

            Log.d(LOG_TAG, "Starting service in foreground with notification id: 3");
            startForeground(3, notification);

            if (isCasting()) {
                WakeLockHelper.acquirePartialLock(this);
            }

        } else {
            Log.d(LOG_TAG, "Removing service from foreground.");
            stopForeground(false);

            if (isCasting()) {
                WakeLockHelper.releaseLocks(this);
            }

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(3, notification);
        }
    }

    // region Remote/Local Player Management

    private synchronized SimpleAudioPlayer2 createLocalPlayer() {

        // A new player is built on each call, so callers release the old one first. The service is
        // its listener, which is how the onPlay* and onPrepare* callbacks arrive.
        Log.d(LOG_TAG, "Creating new local player");

        // Make the new player
        SimpleAudioPlayer2 localPlayer = SimpleAudioPlayer2.newPlayer(this, Utils.getAppName(this));
        localPlayer.setListener(this);

        // ExoPlayer audio attributes mark the stream as media and music on Lollipop and later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            com.google.android.exoplayer2.audio.AudioAttributes audioAttributes = new com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .build();
            localPlayer.setAudioAttributes(audioAttributes);
        }

        return localPlayer;
    }

    private synchronized RemoteMediaClient createRemotePlayer() {

        // Returns null when GoogleCastHelper has no media client.
        Log.d(LOG_TAG, "Creating new remote player");

        // Get the Remote Media player for casting
        RemoteMediaClient remotePlayer = GoogleCastHelper.sharedInstance(this).getMediaClient();

        if (remotePlayer != null) {
            remotePlayer.addListener(this);

            // Listen for playback progress updates.
            remotePlayer.addProgressListener(remoteProgressListener = new RemoteMediaClient.ProgressListener() {
                @Override
                public void onProgressUpdated(long position, long duration) {

                    // Tick the timer
                    tickSleepTimer(1);

                    // Handle playback progress
                    onPlaybackProgress(position, duration);
                }
            }, 1000);
        }

        return remotePlayer;
    }

    /**
     * stop() is called only when the player is playing or paused, then the player is released and
     * the field cleared. Like the other player create and release methods it is synchronized on
     * the service.
     */
    private synchronized void releaseLocalPlayer() {

        if (localPlayer != null) {

            Log.d(LOG_TAG, "Shutting down local player.");

            if (localPlayer.isPlaying() || localPlayer.isPaused()) {
                localPlayer.stop();
            }

            localPlayer.release();
            localPlayer = null;
        }
    }

    /**
     * Stopping the remote player also stops playback on the cast receiver. Both listeners are
     * removed so the released client no longer calls back into this service.
     */
    private synchronized void releaseRemotePlayer() {

        if (remotePlayer != null) {

            Log.d(LOG_TAG, "Shutting down remote player.");

            if (remotePlayer.isPlaying() || remotePlayer.isPaused()) {
                remotePlayer.stop();
            }

            remotePlayer.removeListener(this);
            remotePlayer.removeProgressListener(remoteProgressListener);
            remotePlayer = null;
        }
    }

    /**
     * Full volume cancels any sleep-timer fade, the stored speed is applied again, and the player
     * jumps to the stored position. For example, a stored 125000 ms becomes seekTo(125000), which
     * moves the player to 125100 ms.
     */
    private void restorePlaybackSettings() {
        setVolume(1.0f);
        setPlaybackSpeed(playbackSpeed);

        if (playItem != null && playItem.isReady()) {
            seekTo(playItem.currentEpisode.position);
        }
    }

    /**
     * Releases only the player of the route that is active at the moment and deactivates the
     * session. Progress is not saved here.
     */
    private void stopPlayback() {
        setMediaSessionActive(false);
        if (isCasting()) {
            releaseRemotePlayer();
        } else {
            releaseLocalPlayer();
        }
    }

    /**
     * The step comes from PodcastManager per item, in seconds. With position 60000 ms and a 30 s
     * step, seekTo receives 90000 and moves to 90100 ms, limited to the length.
     */
    private void seekForward() {
        long pos = getPlaybackPosition();
        long seek = PodcastManager.getInstance(this).getSeekForwardSeconds(playItem) * 1000L;
        seekTo(pos + seek);
    }

    /**
     * With position 10000 ms and a 15 s step, seekTo receives -5000. The +100 makes that -4900,
     * which is clamped to 0.
     */
    private void seekBackward() {

        long pos = getPlaybackPosition();
        long seek = PodcastManager.getInstance(this).getSeekBackSeconds(playItem) * 1000L;

        seekTo(pos - seek);
    }

    /**
     * Each call activates the session (which also requests focus) and restarts the listened
     * counters. The cast route then either resumes a receiver that already holds this episode's
     * URL or loads it fresh at the stored position. The local route either resumes a prepared
     * player or builds a new one and prepares it, and onPlayerPrepared finishes the start. Each
     * route releases the other route's player first, so only one player exists at a time.
     */
    private void play() {

        if (playItem != null && playItem.isReady()) {

            resumeOnFocusGain = false;
            duckedByFocusLoss = false;
            setMediaSessionActive(true);
            // Because lastPlaybackSecond becomes 0, the first progress tick after resuming at,
            // say, 125 s gives a step of 125. That step is outside the 1 to 4 second range, so the
            // earlier position is not counted as listened time.
            listenedSeconds = 0;
            playedEnding = false;
            lastPlaybackSecond = 0;

            if (isCasting()) {

                releaseLocalPlayer();

                if (remotePlayer == null) {
                    remotePlayer = createRemotePlayer();
                }

                boolean matchesPlayer = false;
                if (remotePlayer.getCurrentItem() != null) {

                    MediaInfo media = remotePlayer.getMediaInfo();

                    // The receiver counts as already holding this episode only when its loaded
                    // content id equals the episode's mediaUrl exactly.
                    matchesPlayer = (media != null && media.getContentId().equals(playItem.currentEpisode.mediaUrl));
                }

                if (!matchesPlayer) {

                    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                    metadata.putString(MediaMetadata.KEY_TITLE, playItem.currentEpisode.getTitleSpanned().toString());
                    metadata.putString(MediaMetadata.KEY_SUBTITLE, playItem.show.getTitle().toString());

                    String artworkUrl = ImageUtils.getArtworkUrl(this, playItem);
                    if (artworkUrl != null && artworkUrl.length() > 0) {
                        metadata.addImage(new WebImage(Uri.parse(artworkUrl)));
                    }

                    // The episode is sent as a buffered stream with its stored content type and
                    // duration. load() starts playing at once from the stored position in
                    // milliseconds.
                    MediaInfo mediaInfo = new MediaInfo.Builder(playItem.currentEpisode.mediaUrl)
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType(playItem.currentEpisode.mediaType)
                            .setStreamDuration(playItem.currentEpisode.duration).setMetadata(metadata).build();

                    Log.d(LOG_TAG, "Preparing remote player with uri: " + mediaInfo.getContentId());
                    remotePlayer.load(mediaInfo, true, playItem.currentEpisode.position);

                    setVolume(1.0f);
                    // Speed is reset to 1.0 because setPlaybackSpeed keeps it at 1.0 while
                    // casting.
                    setPlaybackSpeed(1.0f);
                } else {

                    Log.d(LOG_TAG, "Resuming remote player.");
                    restorePlaybackSettings();
                    //noinspection ConstantConditions
                    remotePlayer.play();
                }
            } else {

                releaseRemotePlayer();

                // A player that exists but is not prepared is released and rebuilt, so every
                // prepare starts on a fresh player.
                if (localPlayer == null || !localPlayer.isPrepared()) {

                    releaseLocalPlayer();

                    String podcastUri = playItem.currentEpisode.mediaUrl;

                    if (playItem.currentEpisode.hasFlag(2L)) {
                        String internalPath = DownloadUtils.getEpisodeFilePath(this, playItem.currentEpisode);

                        if (Utils.fileExists(internalPath) && Utils.fileCanRead(internalPath)) {
                            File file = new File(internalPath);
                            Uri uri = Uri.fromFile(file);
                            podcastUri = uri.toString();
                        } else {
                            Log.w(LOG_TAG, "Episode marked as downloaded, but can't read path! Falling back to streaming.");
                        }
                    }

                    localPlayer = createLocalPlayer();
                    Log.d(LOG_TAG, "Preparing local player with uri: " + podcastUri);
                    // The source plays once and starts at 0. onPlayerPrepared() then seeks to the
                    // stored position through restorePlaybackSettings().
                    localPlayer.prepare(podcastUri, SimpleMediaPlayerConstants.LOOP_NO_LOOP);

                } else {

                    Log.d(LOG_TAG, "Resuming local player.");
                    restorePlaybackSettings();
                    localPlayer.play();
                }
            }
        }
    }

    /**
     * Deactivates the session but keeps audio focus, and pauses only the player of the active
     * route. It does not save progress itself.
     */
    private void pause() {

        setMediaSessionActive(false);

        if (isCasting()) {
            if (remotePlayer != null) {
                remotePlayer.pause();
            }

        } else if (localPlayer != null) {
            localPlayer.pause();
        }
    }

    /**
     * Asked fresh on every call, so all routing follows the current cast session.
     * onCastSessionStarted and onCastSessionStopped move playback across when the answer changes.
     */
    private boolean isCasting() {
        return GoogleCastHelper.sharedInstance(this).isSessionActive();
    }

    /**
     * Reads the "sleep_timer" setting in minutes on each start, so 30 gives 1800 seconds. The
     * volume is reset in case an earlier timer was fading out.
     */
    private void startSleepTimer() {

        int minutes = AppSettings.getInstance(this).getInt("sleep_timer", getResources().getInteger(R.integer.sleep_timer_default));
        sleepTimerSeconds = minutes * 60;

        // Reset the volume
        setVolume(1.0f);
    }

    private void cancelSleepTimer() {

        sleepTimerSeconds = 0;

        // Reset the volume
        setVolume(1.0f);
    }

    private int getSleepTimeLeft() {
        return sleepTimerSeconds;
    }

    /**
     * While casting, the requested speed is dropped and 1.0 is stored, so after the session ends
     * local playback stays at 1.0 until setPlayItem applies the per-show rate again.
     */
    public void setPlaybackSpeed(float speed) {

        if (isCasting()) {

            Log.d(LOG_TAG, "Setting episode playback speed to " + speed + " not supported while casting.");

            // Not supported on chromecast
            playbackSpeed = 1.0f;

        } else {

            Log.d(LOG_TAG, "Set episode playback speed to " + speed);
            playbackSpeed = speed;

            if (localPlayer != null) {
                localPlayer.setSpeed(playbackSpeed);
            }
        }
    }

    /**
     * Clamps the target to [0, duration] and updates the stored position and progress trackers
     * before moving the active player. It is ignored when isLiveStream() is true.
     */
    public void seekTo(long pos) {
        if (playItem != null && playItem.isReady() && !playItem.isLiveStream()) {

            // Ensure we don't go over the length of the show.
            long newPos = pos + 100; // +100 millis
            // getPlaybackDuration falls back to the stored duration. If that is also 0, every seek
            // is clamped to 0. For example, 3599950 plus 100 is 3600050, which is clamped to a
            // length of 3600000.
            long length = getPlaybackDuration();
            newPos = newPos < 0 ? 0 : newPos;
            newPos = newPos > length ? length : newPos;

            // Reset the played ending flag if you seek before that point
            if (newPos < playItem.currentEpisode.position && playedEnding) {
                // The comparison uses the stored position before it is overwritten, so the ending
                // flag clears only when the seek moves backwards.
                playedEnding = false;
                Log.d(LOG_TAG, "Reset tracking of played ending");
            }

            playItem.currentEpisode.setPosition(newPos);

            // Fix the duration length if incorrect
            updateDuration(length);

            // Truncated to whole seconds here, whereas onPlaybackProgress rounds to the nearest
            // second.
            long newPosSecs = newPos / 1000;

            // Both progress records get the new second as their last position, in the same way
            // onPlayerPrepared does at the start of playback.
            playItem.currentEpisode.getProgressList().setLastPosition(newPosSecs);
            playItem.playback.setLastPosition(newPosSecs);

            // With no player, only the stored position changes, and the next play() starts there.
            if (isCasting()) {
                if (remotePlayer != null) {
                    remotePlayer.seek(newPos);
                }
            } else if (localPlayer != null) {
                localPlayer.seekTo(newPos);
            }
        }
    }

    /**
     * A buffering cast receiver counts as playing. This result drives the notification icon,
     * foreground state, play/pause toggling and every guard on focus, noisy and dock events.
     */
    public boolean isPlaying() {
        boolean retVal = false;

        if (isCasting()) {
            retVal = remotePlayer != null && (remotePlayer.isPlaying() || remotePlayer.isBuffering());
        } else {
            retVal = localPlayer != null && localPlayer.isPlaying();
        }

        return retVal;
    }

    /**
     * Clamps to the range 0 to 1, so the sleep-timer fade at 30 s left sets 0.5. When casting,
     * this sets the receiver's stream volume rather than the phone's.
     */
    public void setVolume(float volume) {
        if (volume < 0) volume = 0;
        else if (volume > 1) volume = 1;

        if (isCasting()) {
            if (remotePlayer != null) {
                remotePlayer.setStreamVolume(volume);
            }
        } else if (localPlayer != null) {
            localPlayer.setVolume(volume);
        }
    }

    public boolean isPaused() {
        boolean retVal = false;

        if (isCasting()) {
            retVal = remotePlayer != null && remotePlayer.isPaused();
        } else {
            retVal = localPlayer != null && localPlayer.isPaused();
        }

        return retVal;
    }

    /**
     * Always 1.0 while casting, whatever speed is stored.
     */
    public float getPlaybackSpeed() {
        return isCasting() ? 1.0f : playbackSpeed;
    }

    /**
     * Returns milliseconds: the active player's value when it exists and is non-negative,
     * otherwise the stored episode duration. Returns 0 when no item is ready.
     */
    public long getPlaybackDuration() {
        long retVal = 0;

        if (playItem != null && playItem.isReady()) {
            if (isCasting()) {
                retVal = remotePlayer == null ? playItem.currentEpisode.duration : remotePlayer.getStreamDuration();
                retVal = retVal < 0 ? playItem.currentEpisode.duration : retVal;
            } else {
                retVal = localPlayer == null ? playItem.currentEpisode.duration : localPlayer.getDuration();
                retVal = retVal < 0 ? playItem.currentEpisode.duration : retVal;
            }
        }

        return retVal;
    }

    /**
     * Returns milliseconds with the same fallback rule as getPlaybackDuration, using the stored
     * episode position. Casting uses the client's approximate position.
     */
    public long getPlaybackPosition() {
        long retVal = 0;

        if (playItem != null && playItem.isReady()) {
            if (isCasting()) {
                retVal = remotePlayer == null ? playItem.currentEpisode.position : remotePlayer.getApproximateStreamPosition();
                retVal = retVal < 0 ? playItem.currentEpisode.position : retVal;
            } else {
                retVal = localPlayer == null ? playItem.currentEpisode.position : localPlayer.getCurrentPosition();
                retVal = retVal < 0 ? playItem.currentEpisode.position : retVal;
            }
        }

        return retVal;
    }

    // endregion

    @Override
    public void onCastSessionStarted() {
        // Broadcasts state 1 whatever the actual state is. If the local player was playing, it is
        // released and play() resumes on the receiver from the stored position, which the last
        // tick set to the nearest second. The playing check must happen before the release.
        Log.d(LOG_TAG, "Cast session started");

        updateNotification();
        broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 1, listenedSeconds);

        boolean pausedPlaying = (localPlayer != null && localPlayer.isPlaying());
        releaseLocalPlayer();

        if (pausedPlaying) {
            play();
        }
    }

    @Override
    public void onCastSessionStopped() {
        // Wake locks are released because they are taken only while casting. The receiver's state
        // is read before releaseRemotePlayer stops it, and if it was playing, play() continues
        // locally from the stored position.
        Log.d(LOG_TAG, "Cast session stopped");

        updateNotification();
        broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 0, listenedSeconds);

        // Release all wakelocks when the cast session ends
        WakeLockHelper.releaseLocks(this);

        boolean pausedPlaying = (remotePlayer != null && remotePlayer.isPlaying());
        releaseRemotePlayer();

        if (pausedPlaying) {
            play();
        }
    }

    @Override
    public void onPlayBuffering(SimpleMediaPlayerInf player) {
        Log.d(LOG_TAG, "Buffering...");
        // State 2 tells listeners that the local player is buffering; the notification is not
        // changed.
        broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 2, listenedSeconds);
    }

    @Override
    public void onPlayEnded(SimpleMediaPlayerInf player) {
        // The timer stops first, and the listened count is captured before saveProgress resets it.
        // playedEnding is set first so that saveProgress rewinds a dirty episode to 0. The player
        // is released so the next play() prepares it again, and listeners get state 3 with the
        // captured count.
        Log.d(LOG_TAG, "Podcast player has stopped from end of stream.");
        stopProgressTimer();
        long listened = listenedSeconds;
        playedEnding = true;
        saveProgress();
        releaseLocalPlayer();
        updateNotification();
        broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 3, listened);
    }

    @Override
    public void onPlayException(SimpleMediaPlayerInf player, Exception e) {
        // Progress is not saved on this path. The captured count is broadcast with state 0 after
        // the active route's player is released.
        Log.e(LOG_TAG, "Caught player exception: " + e.getMessage());
        long listened = listenedSeconds;
        stopProgressTimer();
        stopPlayback();
        updateNotification();
        broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 0, listened);
    }

    @Override
    public void onPlayStarted(SimpleMediaPlayerInf player) {
        // Only the local route reports this callback, so only local playback starts the polling
        // timer.
        Log.d(LOG_TAG, "Podcast player is playing.");
        updateNotification();
        startProgressTimer();
        broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 1, listenedSeconds);
    }

    @Override
    public void onPlayStopped(SimpleMediaPlayerInf player) {
        // The timer stops and progress is saved. The broadcast uses state 3 if the ending was
        // reached before the stop and 0 otherwise, with the listened count captured before
        // saveProgress reset it.
        Log.d(LOG_TAG, "Podcast player has stopped.");
        stopProgressTimer();
        long listened = listenedSeconds;
        boolean playedEnd = playedEnding;
        saveProgress();
        updateNotification();
        broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", playedEnd ? 3 : 0, listened);
    }

    @Override
    public void onPlayerPrepared(SimpleMediaPlayerInf player) {
        // The second half of a local start after prepare(). It corrects the duration, records the
        // starting second, seeks to the stored position through restorePlaybackSettings and starts
        // the player. A stored 125000 ms records second 125. Without a ready item it returns
        // without refreshing the notification.
        Log.d(LOG_TAG, "Podcast player is prepared.");

        if (localPlayer != null) {

            if (playItem == null || !playItem.isReady()) {
                Log.e(LOG_TAG, "Player prepared, but no active play item found!");
                return;
            }

            long startPosition = playItem.currentEpisode.position;

            // Fix the duration length if incorrect
            updateDuration(localPlayer.getDuration());

            playItem.currentEpisode.getProgressList().setLastPosition(startPosition / 1000);
            playItem.playback.setLastPosition(startPosition / 1000);

            restorePlaybackSettings();
            localPlayer.play();
        }

        updateNotification();
    }

    @Override
    public void onPrepareFailed(SimpleMediaPlayerInf player) {
        // Releases the player of the active route, refreshes the notification and broadcasts state
        // 0.
        Log.e(LOG_TAG, "Failed to prepare podcast player for playback.");
        stopPlayback();
        updateNotification();
        broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 0, listenedSeconds);
    }

    @Override
    public void onStatusUpdated() {

        if (remotePlayer == null) {
            return;
        }

        MediaStatus status = remotePlayer.getMediaStatus();

        if (status != null) {

            // A player state of 3 takes the pause branch below.
            final int STATE_PAUSED = 3;
            int state = status.getPlayerState();
            int reason = status.getIdleReason();

            Log.d(LOG_TAG, "Cast Session status changed to state: " + state + " reason: " + reason);

            if (state == MediaStatus.PLAYER_STATE_IDLE) {
                if (reason == MediaStatus.IDLE_REASON_FINISHED) {
                    long position = listenedSeconds;
                    playedEnding = true;
                    saveProgress();
                    updateNotification();
                    broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 3, position);
                }
            } else if (state == MediaStatus.PLAYER_STATE_BUFFERING) {
                broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 2, listenedSeconds);
            } else if (state == STATE_PAUSED) {
                long position = listenedSeconds;
                boolean playedEnd = playedEnding;
                saveProgress();
                updateNotification();
                broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", playedEnd ? 3 : 0, position);
            } else if (state == MediaStatus.PLAYER_STATE_PLAYING) {
                updateNotification();
                broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", 1, listenedSeconds);
            } else {
                boolean playing = isPlaying();
                Log.d(LOG_TAG, "Session status updated to playing: " + playing);
                if (!playing) {
                    saveProgress();
                }
                updateNotification();
                broadcastPlaybackState("NOTIFY_PLAYBACK_CHANGED", playing ? 1 : 0, listenedSeconds);
            }
        }
    }

    @Override
    public void onMetadataUpdated() {

    }

    /**
     * Leaves the episode change to PodcastManager and passes whether something is playing at the
     * moment of the call.
     */
    private void forcePrevious() {
        PodcastManager.getInstance(this).playPrevious(isPlaying());
    }

    private void forceNext() {
        PodcastManager.getInstance(this).playNext(isPlaying());
    }

    /**
     * With "remote_controls_seek" on, which is the default, next seeks forward; otherwise it
     * changes episode. The session skip callback and the ACTION_NEXT media key both come here.
     */
    private void skipNext() {
        if (AppSettings.getInstance(this).getBool("remote_controls_seek", true)) {
            seekForward();
        } else {
            forceNext();
        }
    }

    private void skipPrevious() {

        if (AppSettings.getInstance(this).getBool("remote_controls_seek", true)) {
            seekBackward();
        } else {
            forcePrevious();
        }
    }



    /**
     * Both players are released whatever the route. Progress is saved only when PodcastManager
     * reports a subscription to the episode's podcast, and then playItem is cleared and the
     * counters reset. The sleep timer and the notification are left alone; stopAndReset refreshes
     * the notification and ACTION_DELETE stops the service.
     */
    private void resetState() {

        // Always stop and remove the current local or remote player
        stopPlayback();

        releaseLocalPlayer();
        releaseRemotePlayer();

        if (playItem != null && playItem.isReady()) {

            if (PodcastManager.getInstance(getApplicationContext()).isSubscribed(playItem.currentEpisode.podcastUid)) {
                saveProgress();
            }

            playItem = null;
        }

        releasePlayItemArtwork();

        resumeOnFocusGain = false;
        duckedByFocusLoss = false;
        listenedSeconds = 0;
        playedEnding = false;
        lastPlaybackSecond = 0;
    }

    private void updatePlaybackState(int state, long position) {

        if (mediaSession != null) {

            // The same set of transport actions is offered whatever the state, so controllers
            // always show all buttons.
            long actions =
                PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_REWIND |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_FAST_FORWARD;

            actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE;

            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            // Speed stays 0 unless the state is playing, so controllers showing paused or no state
            // do not move the position forward.
            float speed = 0;
            int androidState = PlaybackStateCompat.STATE_NONE;

            // Code 1 maps to STATE_PLAYING at the current speed and 0 maps to STATE_PAUSED. Any
            // other code leaves STATE_NONE.
            switch (state) {

                case 0:
                    androidState = PlaybackStateCompat.STATE_PAUSED;
                    break;

                case 1:
                    androidState = PlaybackStateCompat.STATE_PLAYING;
                    speed = getPlaybackSpeed();
                    break;
            }

            builder.setActions(actions);
            builder.setState(androidState, position, speed);
            mediaSession.setPlaybackState(builder.build());
        }
    }

    /**
     * Counts down by the given seconds on each valid progress tick. Under 60 s left it fades the
     * volume, so 45 s gives 0.75. At 0 or below it stops the active player and resets the timer,
     * which also sets the volume back to 1. A timer started at 1800 s plays at full volume until
     * fewer than 60 s remain.
     */
    private void tickSleepTimer(int seconds) {

        // Update sleep timer if there is one set
        if (sleepTimerSeconds > 0) {
            sleepTimerSeconds -= seconds;

            // Lower the volume during the final minute.
            if (sleepTimerSeconds < 60) {
                setVolume((float) sleepTimerSeconds / 60f);
            }

            // Stop playback when the timer hits 0 and reset the timer
            if (sleepTimerSeconds <= 0) {
                stopPlayback();
                cancelSleepTimer();
            }
        }
    }

    private boolean isSleepTimerRunning() {
        return sleepTimerSeconds > 0;
    }

    /**
     * Converts a progress tick into stored position, listened time and a progress broadcast.
     * Ignored for invalid values and whenever isLiveStream() is true, so those items never
     * record progress.
     */
    private void onPlaybackProgress(long position, long duration) {

        // If valid, update the metadata
        if (playItem != null && playItem.isReady() &&
            position >= 0 && duration >= 0 && !playItem.isLiveStream()) {

            // Convert millis to seconds, rounded to the nearest second
            long adjustedMillis = 500 + position;
            // Adding 500 before the integer division rounds to the nearest second: 125499 ms gives
            // 125 and 125500 ms gives 126.
            long positionSeconds = adjustedMillis / 1000;
            playItem.currentEpisode.getProgressList().mark(positionSeconds);
            playItem.playback.mark(positionSeconds);
            // The stored position is kept at the rounded second in milliseconds, such as 126000,
            // and restorePlaybackSettings resumes from there.
            playItem.currentEpisode.setPosition(positionSeconds * 1000);

            // Fix the duration length if incorrect
            updateDuration(duration);

            // Play Counting Completion
            if (position > 0) {
                // With a duration of 3600000 ms, any position of 3595000 ms or more counts as the
                // ending. Once set, the flag stays true here; only a backward seekTo clears it.
                long millis_left = 5000; // Reaching the last 5 seconds counts as played to the end
                boolean playedEnd = position + millis_left >= playItem.currentEpisode.duration;
                if (playedEnd != playedEnding) {
                    if (playedEnd) {
                        playedEnding = true;
                    }
                    Log.d(LOG_TAG, "Played ending status (current: " + playedEnd + " tracked: " + playedEnding + ")");
                }
            }

            // Only steps of 1 to 4 seconds add listened time. 125 to 126 adds 1, and at 2x speed a
            // 2 second step adds 2. A seek from 125 to 600, or any backward step, adds nothing.
            long secondDiff = positionSeconds - lastPlaybackSecond;

            if (secondDiff > 0 && secondDiff < 5) {
                listenedSeconds += secondDiff;
            }

            lastPlaybackSecond = positionSeconds;

            // Listeners get the raw millisecond position and length rather than the rounded
            // values, tagged with the episode uid.
            Bundle details = new Bundle();
            details.putString("episode", playItem.currentEpisode.uid);
            details.putLong("playback_progress", position);
            details.putLong("playback_length", duration);

            broadcastAction("NOTIFY_PLAYBACK_PROGRESS", details);
        }
    }

    /**
     * Persists the episode's progress and flags and turns the accumulated listenedSeconds into
     * whole show minutes. It does nothing when isLiveStream() is true.
     */
    private void saveProgress() {

        // Nothing is persisted, and listened seconds are not reset, while the item is a live
        // stream or not ready.
        if (playItem != null && playItem.isReady() && !playItem.isLiveStream()) {

            PodcastManager manager = PodcastManager.getInstance(this);
            AppSettings settings = AppSettings.getInstance(this);

            // Marked as listened once 90% of the episode has been played.
            if (playItem.currentEpisode.duration > 0 &&
                    !playItem.currentEpisode.hasFlag(8L) &&
                    playItem.currentEpisode.getProgressList().getTotalLength() >= (playItem.currentEpisode.duration / 1000 * 0.9)) {

                // The check compares seconds: a 3600000 ms episode needs a progress total of at
                // least 3240 s. Flag 8L is set and 4L cleared, and because the check skips
                // episodes that already have 8L, this runs once per episode.
                Log.d(LOG_TAG, "Marking episode " + playItem.currentEpisode.uid + " as listened.");

                playItem.currentEpisode.setFlags(8L);
                playItem.currentEpisode.clearFlags(4L);

                // Check auto delete own settings and mark episode for removal if enabled
                int autoDeleteSetting = settings.getInt(playItem.currentEpisode.podcastUid, "auto_delete", 0);
                // The per-podcast "auto_delete" setting must be 1 and the episode must carry flag
                // 2L before flag 512L is added.
                if (playItem.currentEpisode.hasFlag(2L) && autoDeleteSetting == 1) {
                    Log.d(LOG_TAG, "Auto marking episode " + playItem.currentEpisode.uid + " for removal");
                    playItem.currentEpisode.setFlags(512L);
                }
            }

            // Save the episode state
            playItem.currentEpisode.syncProgress();
            // Progress and bookmarks are synced before the dirty check, so changes from either are
            // included in this save.
            playItem.currentEpisode.syncBookmarks();

            if (playItem.currentEpisode.isDirty()) {

                // The position is rewound only inside the dirty branch, and playedEnding itself is
                // left set.
                if (playedEnding) {
                    Log.d(LOG_TAG, "Playback has reached the end and will reset to beginning.");
                    playItem.currentEpisode.position = 0;
                }

                // Update the episode's updated date
                manager.touchUpdatedDate(playItem.currentEpisode);

                Log.d(LOG_TAG, "Changed episode updated date to: " + playItem.currentEpisode.updateStamp + " and saving.");
                // The episode is written to the database first. It is sent to Firebase only when
                // the manager's Firebase is enabled and syncing is turned on, and then the dirty
                // mark is cleared.
                manager.getDatabase().saveEpisode(playItem.currentEpisode);

                // Sync the episode
                if (manager.getFirebase().isEnabled() && FirebaseManager.syncEnabled()) {
                    Log.d(LOG_TAG, "Syncing episode to firebase.");
                    manager.getFirebase().syncEpisode(playItem.currentEpisode);
                }

                playItem.currentEpisode.clearDirty();
            }

            // Integer division drops the remainder, and the counter is reset to 0, so 179 s adds 2
            // minutes and the remaining 59 s are not carried over.
            long listenMinutes = listenedSeconds / 60;
            listenedSeconds = 0;
            lastPlaybackSecond = 0;

            if (listenMinutes >= 1) {
                Log.d(LOG_TAG, "Listened to show for " + listenMinutes + " minute(s).");
                // Both the lifetime total and the count still awaiting sync grow by the same
                // minutes.
                playItem.show.totalMinutes += listenMinutes;
                playItem.show.unsyncedMinutes += listenMinutes;

                // Sync show with firebase
                if (manager.getFirebase().isEnabled() && FirebaseManager.syncEnabled()) {
                    Log.d(LOG_TAG, "Syncing show to firebase.");
                    manager.getFirebase().syncShow(playItem.show);
                }
            }
        }
    }

    /**
     * Like onMetadataUpdated, these RemoteMediaClient.Listener callbacks have no handling; cast
     * state comes only from onStatusUpdated and the progress listener.
     */
    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onAdBreakStatusUpdated() {

    }

    /**
     * An inner class, so its handlers call the service's methods directly. It receives the
     * registered broadcasts and is also called directly by onStartCommand to forward widget
     * commands.
     */
    public class RemoteControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if (intentAction != null) {

                String actionPrefix = getPackageName() + ".";

                String action = intentAction;

                // Media keys are turned into the prefixed actions only on ACTION_UP, so each press
                // acts once and key-down events return early. STOP maps to pause. A key code not
                // listed leaves the action as ACTION_MEDIA_BUTTON, which matches no branch below.
                if (intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {

                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event == null) {
                        return;
                    }

                    int keyAction = event.getAction();
                    if (keyAction == KeyEvent.ACTION_UP) {
                        try {

                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                    action = actionPrefix + "ACTION_PAUSE";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    action = actionPrefix + "ACTION_PLAY";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    action = actionPrefix + "ACTION_PLAY_PAUSE";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    action = actionPrefix + "ACTION_NEXT";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_REWIND:
                                    action = actionPrefix + "ACTION_REWIND";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    action = actionPrefix + "ACTION_PREVIOUS";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                    action = actionPrefix + "ACTION_FAST_FORWARD";
                                    break;
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Exception handling remote media button event: " + e.getMessage());
                        }
                    } else {
                        return;
                    }
                }

                Log.d(LOG_TAG, "Received RemoteControl action: " + intentAction + " and resolved to: " + action);

                // Each action is compared without regard to case. ACTION_PLAY and ACTION_PAUSE act
                // only when they would change the state, ACTION_PLAY_PAUSE toggles, the _FORCE
                // actions always change episode, and ACTION_PREVIOUS and ACTION_NEXT may seek
                // instead.
                if (action.equalsIgnoreCase(actionPrefix + "ACTION_PLAY_PAUSE")) {
                    if (isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_PLAY")) {
                    if (!isPlaying()) {
                        play();
                    }
                } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_PAUSE")) {
                    if (isPlaying()) {
                        pause();
                    }
                } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_PREVIOUS_FORCE")) {
                    forcePrevious();
                } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_NEXT_FORCE")) {
                    forceNext();
                } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_PREVIOUS")) {
                    skipPrevious();
                } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_NEXT")) {
                    skipNext();
                } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_REWIND")) {
                    seekBackward();
                } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_FAST_FORWARD")) {
                    seekForward();
                } else if (action.equalsIgnoreCase(actionPrefix + "ACTION_DELETE")) {
                    // Resets the player state, removes the notification and ends the started state
                    // of the service. teardown then runs in onDestroy once the service is
                    // destroyed.
                    MediaService.this.resetState();
                    MediaService.this.stopForeground(true);
                    MediaService.this.stopSelf();

                } else if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    // Fired when audio output is about to move to the speaker, such as when
                    // headphones are unplugged, so playback pauses only if it is running.
                    if (isPlaying()) {
                        Log.d(LOG_TAG, "Pausing playback from audio becoming noisy");
                        pause();
                    }
                } else if (action.equalsIgnoreCase(Intent.ACTION_DOCK_EVENT)) {
                    if (intent.hasExtra(Intent.EXTRA_DOCK_STATE)) {
                        // Any dock state other than EXTRA_DOCK_STATE_UNDOCKED counts as docked, so
                        // only an undock pauses playback.
                        boolean docked = (intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1) != Intent.EXTRA_DOCK_STATE_UNDOCKED);

                        if (!docked && isPlaying()) {
                            Log.d(LOG_TAG, "Pausing playback from undock event.");
                            pause();
                        }
                    }
                }
            }
        }
    }

    // region Lifecycle

    @Override
    public void onCreate() {
        // initialize runs once per service instance, before any command or bind is handled.
        super.onCreate();

        Log.d(LOG_TAG, "Service created.");
        initialize();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // teardown saves progress and releases every registration made by initialize.
        teardown();

        Log.d(LOG_TAG, "Service destroyed.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub, which forwards to the service's own methods.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the unprefixed "ACTION_LOAD" is handled and returns START_STICKY. Any other action,
        // or a null intent, is logged and returns START_NOT_STICKY.
        super.onStartCommand(intent, flags, startId);

        int responseCode = START_NOT_STICKY;

        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            Log.d(LOG_TAG, "No start command provided.");
        } else {

            if (action.equals("ACTION_LOAD")) {

                PodcastManager manager = PodcastManager.getInstance(this);
                PodcastState item = manager.getPlayerState();
                // The item to load always comes from PodcastManager; the intent only supplies the
                // auto-play flag and an optional widget command.
                final boolean autoPlay = intent.getBooleanExtra("auto_play", false);

                // For a new item while casting and playing, the receiver is stopped first, and
                // only in its result callback is the old item saved and the new one set. While
                // playing locally, the player is released and the new item set at once. When
                // nothing is playing, setPlayItem runs directly. shouldResetLocalPlayer only
                // records that one of the playing branches has already handled the switch.
                if (!isCurrentItem(item)) {

                    boolean shouldResetLocalPlayer = false;
                    if (isPlaying()) {

                        if (isCasting() && remotePlayer != null) {

                            remotePlayer.stop().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                                @Override
                                public void onResult(RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                    saveProgress();
                                    setPlayItem(item, autoPlay);
                                }
                            });

                            // Will reset it after saving the state
                            shouldResetLocalPlayer = true;

                        } else {
                            stopPlayback();
                            setPlayItem(item, autoPlay);
                            shouldResetLocalPlayer = true;
                        }
                    }

                    if (!shouldResetLocalPlayer) {
                        setPlayItem(item, autoPlay);
                    }
                } else if (autoPlay) {
                    // The same item is kept, and playback starts only when auto-play is requested
                    // and nothing is playing.
                    autoPlay();
                }

                // Handle widget actions
                String widgetAction = intent.getStringExtra("widgetAction");

                // The extra is used as an intent action and passed straight to the receiver's
                // onReceive without a broadcast, so it must be one of the prefixed action strings,
                // for example the package name plus ".ACTION_PLAY_PAUSE".
                if (widgetAction != null && widgetAction.length() > 0) {

                    if (remoteControlReceiver != null) {
                        Log.d(LOG_TAG, "Forwarding widget command to remote control receiver.");
                        remoteControlReceiver.onReceive(this, new Intent(widgetAction));
                    } else {
                        Log.w(LOG_TAG, "Received widget command, but the remote control receiver is not registered.");
                    }
                }

                responseCode = START_STICKY;
            }
        }

        return responseCode;
    }

    // endregion

    // region Service Binding

    private PlayerServiceInterface.Stub binder = new PlayerServiceInterface.Stub() {

        // Playback Controls
        @Override
        public void play() throws RemoteException {
            // Calls from another process run on binder threads, while calls from inside this
            // process run on the caller's thread.
            MediaService.this.play();
        }

        @Override
        public void pause() throws RemoteException {
            MediaService.this.pause();
        }

        @Override
        public void save() throws RemoteException {
            MediaService.this.saveProgress();
        }

        @Override
        public void stopAndReset() throws RemoteException {
            // After the reset, updateNotification takes its no-item path, which clears the session
            // metadata, removes the foreground notification and updates the widget.
            MediaService.this.resetState();
            MediaService.this.updateNotification();
        }

        @Override
        public void startTimer() throws RemoteException {
            // Each call reads the minutes setting again and restarts the countdown from the full
            // value.
            MediaService.this.startSleepTimer();
        }

        @Override
        public void stopTimer() throws RemoteException {
            MediaService.this.cancelSleepTimer();
        }

        @Override
        public void seekBack() throws RemoteException {
            MediaService.this.seekBackward();
        }

        @Override
        public void seekNext() throws RemoteException {
            MediaService.this.seekForward();
        }

        @Override
        public void seekTo(long position) throws RemoteException {
            MediaService.this.seekTo(position);
        }

        @Override
        public void setPlaybackSpeed(float speed) throws RemoteException {
            MediaService.this.setPlaybackSpeed(speed);
        }

        // State
        @Override
        public boolean isReady() throws RemoteException {
            // Reports only that an item is set, without the isReady() check the service applies
            // internally.
            return playItem != null;
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return MediaService.this.isPlaying();
        }

        @Override
        public boolean isPaused() throws RemoteException {
            return MediaService.this.isPaused();
        }

        @Override
        public boolean isTimerRunning() throws RemoteException {
            return MediaService.this.isSleepTimerRunning();
        }

        @Override
        public int timeLeft() throws RemoteException {
            // Whole seconds left on the sleep timer, or 0 or less when none is running.
            return MediaService.this.getSleepTimeLeft();
        }

        @Override
        public long getPlaybackPosition() throws RemoteException {
            // Milliseconds, from the active player or the stored position, as computed by
            // getPlaybackPosition.
            return MediaService.this.getPlaybackPosition();
        }

        @Override
        public float getPlaybackSpeed() throws RemoteException {
            return MediaService.this.getPlaybackSpeed();
        }

        @Override
        public long getPlaybackDuration() throws RemoteException {
            return MediaService.this.getPlaybackDuration();
        }
    };

    // endregion
}
