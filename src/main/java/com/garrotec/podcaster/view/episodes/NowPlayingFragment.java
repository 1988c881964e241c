/*
 * Drives the full-screen player for the current episode and keeps its controls in step with the
 * media service controller and PodcastManager. Every path that changes state ends in
 * updateControls, which reads player state and redraws labels, buttons, the progress bar and the
 * artwork. It is reached from a one-second poll that runs between onStart and onStop, from media
 * events, from button clicks, from scrubbing callbacks and from the artwork loader. While the user
 * scrubs, the seeking flag and seekPositionMs replace the episode position. The final position is
 * snapped to a nearby bookmark or progress range before it is sent to the controller. Google Cast
 * is set up once in onCreate; if setup fails, castHelper stays null and every cast call is
 * skipped.
 */
package com.garrotec.podcaster.view.episodes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.garrotec.podcaster.ImageUtils;
import com.garrotec.podcaster.MediaService;
import com.garrotec.podcaster.MediaServiceController;
import com.garrotec.podcaster.Podcaster;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.ThemeUtils;
import com.garrotec.podcaster.lib.AppRater;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.cast.v3.GoogleCastHelper;
import com.garrotec.podcaster.lib.view.LoadingView;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.podcaster.model.ProgressHistory;
import com.garrotec.podcaster.view.ProgressView;
import com.garrotec.podcaster.view.activity.SettingsActivity;
import com.garrotec.podcaster.view.activity.WebActivity;
import com.garrotec.tomleykis.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen player fragment; it registers itself as the click listener for its buttons and as a
 * media event listener.
 */
public class NowPlayingFragment extends SyncListenerFragment implements
        View.OnClickListener, MediaServiceController.MediaEventListener {

    /**
     * Takes no arguments; all state comes from the shared controller and manager singletons once
     * the fragment is attached.
     */
    public static NowPlayingFragment newInstance() {
        return new NowPlayingFragment();
    }

    /**
     * Holds the layout's child views, looked up once per inflated view so updateControls can reach
     * them on each poll without searching the tree again.
     */
    public class NowPlayingViews {

        LoadingView loadingView;
        ViewGroup toolbarGroup;
        ImageButton settingsButton;
        ImageButton timerButton;
        Button speedButton;
        TextView speedLabel;
        ImageButton bookmarkButton;
        ImageButton infoButton;
        TextView positionLabel;
        TextView statusLabel;
        TextView durationLabel;
        ProgressView progressView;
        ImageButton playPauseButton;
        ImageButton seekForwardButton;
        TextView seekForwardLabel;
        ImageButton seekBackButton;
        TextView seekBackLabel;
        ImageButton nextButton;
        ImageButton prevButton;
        SimpleDraweeView albumArt;

        /**
         * Expects the fragment_now_playing layout; an id the layout lacks leaves that field null,
         * and setViewEnabled tolerates null views.
         */
        NowPlayingViews(View view) {
            loadingView = view.findViewById(R.id.loadingView);
            toolbarGroup = view.findViewById(R.id.toolbarGroup);
            settingsButton = view.findViewById(R.id.settingsButton);
            timerButton = view.findViewById(R.id.timerButton);
            speedButton = view.findViewById(R.id.speedButton);
            speedLabel = view.findViewById(R.id.speedLabel);
            bookmarkButton = view.findViewById(R.id.bookmarkButton);
            infoButton = view.findViewById(R.id.infoButton);
            positionLabel = view.findViewById(R.id.positionLabel);
            statusLabel = view.findViewById(R.id.statusLabel);
            durationLabel = view.findViewById(R.id.durationLabel);
            progressView = view.findViewById(R.id.progressView);
            playPauseButton = view.findViewById(R.id.playPauseButton);
            seekForwardButton = view.findViewById(R.id.seekForwardButton);
            seekForwardLabel = view.findViewById(R.id.seekForwardLabel);
            seekBackButton = view.findViewById(R.id.seekBackButton);
            seekBackLabel = view.findViewById(R.id.seekBackLabel);
            nextButton = view.findViewById(R.id.nextButton);
            prevButton = view.findViewById(R.id.prevButton);
            albumArt = view.findViewById(R.id.albumArt);
        }
    }

    /**
     * Set in onCreateView; methods that use it check getView() first, so they do nothing before
     * the view exists.
     */
    private NowPlayingViews views;
    /**
     * Null when Cast setup failed or has not run; every use checks for null.
     */
    private GoogleCastHelper castHelper;
    /**
     * Set from the playback-changed event and cleared on an episode change or when a scrub ends
     * while paused; when true, the status label shows the loading text first.
     */
    private boolean showLoading = false;
    /**
     * Stays false until the artwork request succeeds or fails, and the loading overlay is shown
     * until then; it is reset on an episode change and when the view is destroyed, so artwork is
     * requested again.
     */
    private boolean imageLoaded = false;
    /**
     * True only between onScrubStart and onScrubEnd; during that time updateControls shows
     * seekPositionMs instead of the episode's own position.
     */
    private boolean seeking = false;
    /**
     * Scrub target in milliseconds after snapping, with -1 meaning none set. It keeps its last
     * value after a scrub, but updateControls ignores it once seeking is false.
     */
    private long seekPositionMs = -1;
    /**
     * The three filters are built once in onCreateView and shared by every icon tint, so
     * updateControls never allocates new filters on the one-second poll.
     */
    private ColorFilter defaultFilter;
    private ColorFilter accentFilter;
    private ColorFilter favoriteFilter;
    /**
     * Drawable ids picked in onCreateView; updateControls switches between them according to the
     * controller's playing state.
     */
    private int playIconRes = 0;
    private int pauseIconRes = 0;

    /**
     * Disabled views are dimmed to half opacity as well as disabled, so they look inactive.
     */
    private void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }

    /**
     * Skips the call when the title is unchanged, because the one-second poll calls this each time
     * and would otherwise set the same title again.
     */
    private void setActivityTitle(CharSequence title) {
        if (title != null && isAdded()) {
            Activity activity = getActivity();
            if (activity != null) {
                if (!title.equals(activity.getTitle())) {
                    activity.setTitle(title);
                }
            }
        }
    }

    /**
     * Clearing castHelper here is what turns off the cast button, discovery and the speed limit
     * later on; an empty or null message only skips the log.
     */
    private void onCastSetupFailed(String error) {
        castHelper = null;

        if (error != null && error.length() > 0) {
            Log.e("NowPlayingFragment", "Failed to setup Google Cast: " + error);
        }
    }

    /**
     * Builds a popup of playback speeds from two parallel string arrays, labels and percentage
     * values. If the arrays differ in length, no menu is shown and false is returned. That return
     * value is what the play button's long-press handler passes back to the platform.
     */
    private boolean showSpeedMenu(View anchorView) {
        boolean result = false;

        if (anchorView != null) {
            String[] labels = getResources().getStringArray(R.array.playback_rate_labels);
            String[] percentages = getResources().getStringArray(R.array.playback_rate_values);

            if (labels.length == percentages.length) {
                final MediaServiceController controller = MediaServiceController.getInstance(getContext());
                final boolean isCasting = castHelper != null && castHelper.isSessionActive();
                // Speed is turned into a whole percent by truncation so it can match a menu item
                // id, e.g. 1.5f becomes 150 and checks the item whose value is 150.
                int currentPlaybackRate = (int)(controller.getPlaybackSpeed() * 100.0f);
                PopupMenu popup = new PopupMenu(getContext(), anchorView);
                popup.inflate(R.menu.menu_playback_speed);

                for (int i = 0; i < labels.length; i++) {
                    int percentage = Integer.valueOf(percentages[i]);
                    // The percentage itself is the item id; the click handler reads it back from
                    // getItemId, so each value in the array must be unique.
                    popup.getMenu().add(R.id.speedGroup, percentage, 0, labels[i]);
                    MenuItem add = popup.getMenu().findItem(percentage);
                    // While a cast session is active, only the normal speed (100) can be picked.
                    add.setEnabled(!isCasting || percentage == 100);
                    add.setChecked(percentage == currentPlaybackRate);
                }

                // Makes the group single-choice, so only the item checked above shows as selected.
                popup.getMenu().setGroupCheckable(R.id.speedGroup, true, true);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean result = false;

                        if (item.getGroupId() == R.id.speedGroup) {
                            final int minPercentage = 100;
                            final int maxPercentage = 200;
                            int percentage = item.getItemId();

                            // Clamps the choice into 100..200 percent, e.g. an item of 75 becomes
                            // 100 (1.0x) and one of 250 becomes 200 (2.0x).
                            if (percentage < minPercentage) {
                                percentage = minPercentage;
                            }
                            else if (percentage > maxPercentage) {
                                percentage = maxPercentage;
                            }

                            controller.setPlaybackSpeed(percentage / 100.0f);
                            // Redraws at once so the speed label shows the new rate without
                            // waiting for the next poll tick.
                            updateControls();
                            result = true;
                        }

                        return result;
                    }
                });

                popup.show();
                result = true;
            }
        }

        return result;
    }

    /**
     * Each failure path goes through onCastSetupFailed, which leaves castHelper null. Only when
     * all checks pass is the shared helper created and initialised.
     */
    private void setupCast() {
        if (Build.VERSION.SDK_INT < 17) {
            String message = "Api Level "
                    + Build.VERSION.SDK_INT
                    + " not supported.";

            onCastSetupFailed(message);
        }
        else {
            // The app id resource is looked up by name at run time, so a build without it still
            // compiles; getIdentifier returns 0 when the name is missing.
            int resId = getResources().getIdentifier("google_cast_id", "string", getContext().getPackageName());

            if (resId == 0) {
                String message = "App id not found. Ensure cast_app_id "
                        + "string is configured in resource values.";

                onCastSetupFailed(message);
            }
            else {
                String appId = getString(resId);

                if (appId == null || appId.length() == 0) {
                    String message = "Invalid app id. Ensure cast_app_id "
                            + "string is configured in resource values.";

                    onCastSetupFailed(message);
                }
                else {
                    castHelper = GoogleCastHelper.sharedInstance(getContext());
                    castHelper.init(appId);

                    Intent intent = new Intent();
                    String appPackageName = getContext().getPackageName();
                    // The notification intent targets MainActivity inside this app's package,
                    // built from the runtime package name.
                    intent.setClassName(appPackageName, appPackageName + ".MainActivity");
                    castHelper.registerNotificationIntent(intent);
                }
            }
        }
    }

    /**
     * Tints the bookmark icon filled when a bookmark lies within getBookmarkTolerance() seconds of
     * the given position. Otherwise it shows the outline icon in the default colour. It does
     * nothing when no episode is playing.
     */
    private void updateBookmarkIcon(long positionSeconds) {
        if (getView() != null) {
            PodcastManager manager = PodcastManager.getInstance(getActivity());

            if (manager.isPlaying()) {
                if (manager.getPlayerState().currentEpisode.getBookmarkList().hasMatch(positionSeconds, getBookmarkTolerance())) {
                    views.bookmarkButton.setImageResource(R.drawable.ic_bookmark_filled);
                    views.bookmarkButton.setColorFilter(favoriteFilter);
                }
                else {
                    views.bookmarkButton.setImageResource(R.drawable.ic_bookmark);
                    views.bookmarkButton.setColorFilter(defaultFilter);
                }
            }
        }
    }

    /**
     * The single redraw routine; it is safe to call often because it only reads state and sets
     * view properties. It needs both a view and an attached fragment, since getString and the
     * singletons need a context. When nothing is playing or the controller is not ready, it shows
     * placeholders and disables every control instead.
     */
    private void updateControls() {
        if (getView() != null && isAdded()) {
            MediaServiceController controller = MediaServiceController.getInstance(getContext());
            PodcastManager manager = PodcastManager.getInstance(getContext());
            // The overlay stays up until three things hold: artwork finished (success or failure),
            // an episode is playing and the controller is ready.
            boolean isLoading = !imageLoaded || !manager.isPlaying() || !controller.isReady();

            views.loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            views.loadingView.setText(getString(R.string.loading));

            if (manager.isPlaying() && controller.isReady()) {
                PodcastState state = manager.getPlayerState();
                setActivityTitle(state.currentEpisode.getTitleSpanned());
                // Play/pause also works on a live stream, which has no known duration. Seeking
                // needs a positive duration.
                setViewEnabled(views.playPauseButton, state.currentEpisode.duration > 0 || state.isLiveStream());
                setViewEnabled(views.seekBackButton, state.currentEpisode.duration > 0);
                setViewEnabled(views.seekForwardButton, state.currentEpisode.duration > 0);
                setViewEnabled(views.nextButton, state.hasNext());
                setViewEnabled(views.prevButton, state.hasPrevious());
                setViewEnabled(views.speedButton, true);
                setViewEnabled(views.timerButton, true);
                setViewEnabled(views.bookmarkButton, true);
                setViewEnabled(views.infoButton, true);
                setViewEnabled(views.settingsButton, true);

                // When isLiveStream() is true, the toolbar, seek controls, track skip buttons,
                // time labels and progress bar are all hidden. Scrubbing is also turned off.
                final int visibility = state.isLiveStream() ? View.GONE : View.VISIBLE;

                views.toolbarGroup.setVisibility(visibility);
                views.seekBackButton.setVisibility(visibility);
                views.seekBackLabel.setVisibility(visibility);
                views.seekForwardButton.setVisibility(visibility);
                views.seekForwardLabel.setVisibility(visibility);
                views.nextButton.setVisibility(visibility);
                views.prevButton.setVisibility(visibility);
                views.positionLabel.setVisibility(visibility);
                views.durationLabel.setVisibility(visibility);
                views.progressView.setVisibility(visibility);
                views.progressView.setUserInteractionEnabled(!state.isLiveStream());

                // The icon follows the controller's actual state, not the last button press.
                int buttonImageResId = controller.isPlaying() ? pauseIconRes : playIconRes;
                views.playPauseButton.setImageResource(buttonImageResId);

                // While scrubbing, the snapped scrub target is shown, so the thumb and labels do
                // not jump back to the live position on a poll tick.
                long currentPositionMs = (seeking && seekPositionMs >= 0)
                        ? seekPositionMs : state.currentEpisode.position;

                long durationMs = state.currentEpisode.duration;

                // The progress view works in whole seconds, so milliseconds are divided by 1000
                // and truncated, e.g. 65999 ms shows as 65 s.
                views.progressView.setPositionAndLength(
                        currentPositionMs / 1000,
                        durationMs / 1000);

                views.progressView.setProgressHistory(state.currentEpisode.getProgressList());
                views.progressView.setRecent(state.playback);
                views.progressView.setBookmarks(state.currentEpisode.getBookmarkList());

                boolean isTimerRunning = controller.isTimerRunning();
                views.timerButton.setImageResource(isTimerRunning ? R.drawable.ic_timer_filled : R.drawable.ic_timer);
                views.timerButton.setColorFilter(isTimerRunning ? accentFilter : defaultFilter);

                // Uses the displayed position, so while scrubbing the icon reports whether the
                // scrub target sits on a bookmark.
                updateBookmarkIcon(currentPositionMs / 1000);

                String positionText = "";
                String durationText = "";

                // A negative position or duration leaves both labels blank rather than showing a
                // bad time.
                if (currentPositionMs >= 0 && durationMs >= 0) {
                    positionText = Utils.convertTimeToString(currentPositionMs / 1000);
                    durationText = Utils.convertTimeToString(durationMs / 1000);
                }

                views.positionLabel.setText(positionText);
                views.durationLabel.setText(durationText);

                float speed = controller.getPlaybackSpeed();
                // Whole speeds drop the decimal and others keep it, e.g. 2.0f shows "2x" and 1.25f
                // shows "1.25x".
                String speedText = speed % 1 == 0 ? String.valueOf((int)speed) + "x" : String.valueOf(speed) + "x";
                views.speedLabel.setText(speedText);

                int seekForwardInterval = manager.getSeekForwardSeconds(state);
                int seekBackInterval = manager.getSeekBackSeconds(state);

                views.seekBackLabel.setText(String.valueOf(seekBackInterval));
                views.seekForwardLabel.setText(String.valueOf(seekForwardInterval));

                // Status priority: loading text first, then the sleep-timer countdown, then the
                // live-stream label, else blank.
                if (showLoading) {
                    views.statusLabel.setText(R.string.loading);
                }
                else if (controller.isTimerRunning()) {
                    int timeLeft = controller.timeLeft();
                    String format = getString(R.string.sleep_in_format);
                    String timeString = Utils.convertTimeToString(timeLeft);
                    String statusText = String.format(format, timeString);
                    views.statusLabel.setText(statusText);
                }
                else if (state.isLiveStream()) {
                    views.statusLabel.setText(R.string.streaming_live);
                }
                else {
                    views.statusLabel.setText("");
                }

                Uri artUri = UriUtil.parseUriOrNull(ImageUtils.getArtworkUrl(getActivity(), state));

                // Artwork is requested only on the first pass after a reset or when
                // shouldReloadImage says so. This keeps the one-second poll from restarting the
                // image load each tick.
                if (!imageLoaded || ImageUtils.shouldReloadImage(artUri, views.albumArt)) {
                    // The URI is stored on the view's tag, where it is available to
                    // shouldReloadImage on later passes.
                    views.albumArt.setTag(artUri);

                    // Success and failure both set imageLoaded and redraw, so the loading overlay
                    // clears even when the artwork cannot be fetched. On that redraw imageLoaded
                    // is true, so no new request starts unless a reload is called for.
                    BaseControllerListener listener =  new BaseControllerListener(){
                        @Override
                        public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                            handleFinalImage(id, (ImageInfo)imageInfo, anim);
                        }

                        // A plain helper, not an override; onFinalImageSet casts the untyped image
                        // info and passes it here.
                        public void handleFinalImage(String id, ImageInfo imageInfo, Animatable anim) {
                            super.onFinalImageSet(id, imageInfo, anim);
                            imageLoaded = true;
                            updateControls();
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            super.onFailure(id, throwable);
                            imageLoaded = true;
                            updateControls();
                        }
                    };

                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(artUri);
                    int width = views.albumArt.getWidth();
                    int height = views.albumArt.getHeight();

                    // Before the first layout the view reports zero size, so the request is sent
                    // without resize options rather than with a zero size.
                    if (width > 0 && height > 0) {
                        requestBuilder.setResizeOptions(new ResizeOptions(width, height));
                    }

                    AbstractDraweeController artController = Fresco.newDraweeControllerBuilder().
                            setImageRequest(requestBuilder.build()).
                            setControllerListener(listener).
                            build();

                    // No placeholder, so the previous picture is not replaced while loading; on
                    // failure the default show image is drawn.
                    views.albumArt.getHierarchy().setPlaceholderImage(null);
                    views.albumArt.getHierarchy().setFailureImage(R.drawable.ic_show_default);
                    views.albumArt.setController(artController);
                }
            }
            else {
                views.statusLabel.setText(R.string.loading);
                views.positionLabel.setText("-");
                views.durationLabel.setText("-");
                views.progressView.reset();
                views.seekBackLabel.setText("");
                views.seekForwardLabel.setText("");

                setViewEnabled(views.playPauseButton, false);
                setViewEnabled(views.nextButton, false);
                setViewEnabled(views.prevButton, false);
                setViewEnabled(views.seekForwardButton, false);
                setViewEnabled(views.seekBackButton, false);
                setViewEnabled(views.speedButton, false);
                setViewEnabled(views.timerButton, false);
                setViewEnabled(views.bookmarkButton, false);
                setViewEnabled(views.infoButton, false);
                setViewEnabled(views.settingsButton, false);
            }
        }
    }

    /**
     * Gives a match window in seconds that grows with episode length per pixel of the progress
     * bar, so a bookmark can be hit within about three pixels either way. For a 3600 s episode on
     * a 720 px bar, 3600/720 = 5, so 5*3+3 = 18 s. Integer division floors short episodes to the
     * base, e.g. 300 s on 720 px gives 0*3+3 = 3 s. It returns 0 when nothing is playing, the view
     * is gone, the bar is unmeasured or the duration is under a second.
     */
    private long getBookmarkTolerance() {
        long result = 0;
        PodcastManager manager = PodcastManager.getInstance(getActivity());

        if (manager.isPlaying() && getView() != null) {
            PodcastState state = manager.getPlayerState();
            long width = views.progressView.getWidth();
            long length = state.currentEpisode.duration / 1000;

            if (width > 0 && length > 0) {
                result = length / width * 3 + 3;
            }
        }

        return result;
    }

    // region Polling timers

    private Timer pollTimer;

    /**
     * Cancels any earlier timer first, so only one poll runs even if onStart repeats. TimerTask
     * runs on a background thread, so each tick is posted to the main looper, because views may
     * only be touched there. The first tick runs at once (delay 0), then once every 1000 ms.
     */
    private void startPolling() {
        stopPolling();

        final Handler handler = new Handler(Looper.getMainLooper());

        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateControls();
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Cancels the timer and drops it, so a later startPolling builds a fresh one; a cancelled
     * Timer cannot be scheduled again.
     */
    private void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    // endregion

    // region MediaServiceController.MediaEventListener

    @Override
    public void onMediaEvent(Context context, Intent intent) {
        // Actions are compared case-insensitively; a null action or an unknown one is ignored.
        String action = intent.getAction();

        if (action != null) {
            if (action.equalsIgnoreCase("com.garrotec.podcaster.SERVICE_CONNECTED")) {
                updateControls();
            }
            else if (action.equalsIgnoreCase("com.garrotec.podcaster.SERVICE_DISCONNECTED")) {
                updateControls();
            }
            else if (action.equalsIgnoreCase("NOTIFY_PLAYBACK_CHANGED")) {
                // The flag is true only when the playback_state extra equals 2; a missing extra
                // reads as 0, which clears it.
                showLoading = intent.getIntExtra("playback_state", 0) == 2;
                updateControls();
            }
            else if (action.equalsIgnoreCase("NOTIFY_EPISODE_CHANGED")) {
                // A new episode means new artwork, so imageLoaded is cleared to force a new
                // request and bring back the loading overlay.
                imageLoaded = false;
                showLoading = false;
                updateControls();
            }
        }
    }

    // endregion

    // region View.OnClickListener

    @Override
    public void onClick(View view) {
        final MediaServiceController controller = MediaServiceController.getInstance(getContext());

        // Clicks are ignored until the controller is ready; the disabled buttons from
        // updateControls usually prevent them as well.
        if (!controller.isReady()) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.playPauseButton) {
            if (controller.isPlaying()) {
                controller.pause();
            } else {
                controller.play();
                // Records an event with the app rater only when playback is started, not when it
                // is paused.
                AppRater rater = AppRater.sharedInstance(getActivity());
                rater.recordEvent(getActivity(), true);
            }
        } else if (id == R.id.seekBackButton) {
            controller.seekBack();

            // Reads the position back straight after the seek and moves the bar at once instead of
            // waiting for the next poll tick.
            long position = controller.getPlaybackPosition();

            if (views != null) {
                views.progressView.setPosition(position / 1000);
            }
        } else if (id == R.id.seekForwardButton) {
            controller.seekNext();

            long position = controller.getPlaybackPosition();

            if (views != null) {
                views.progressView.setPosition(position / 1000);
            }
        } else if (id == R.id.nextButton) {
            // The current playing state is passed along to playNext and playPrevious.
            PodcastManager.getInstance(getContext()).playNext(controller.isPlaying());
        } else if (id == R.id.prevButton) {
            PodcastManager.getInstance(getContext()).playPrevious(controller.isPlaying());
        } else if (id == R.id.settingsButton) {
            PodcastManager manager = PodcastManager.getInstance(getActivity());

            if (manager.isPlaying()) {
                PodcastState state = manager.getPlayerState();
                // When an episode is playing, the settings open for that episode's podcast, keyed
                // by its podcast uid.
                SettingsActivity.launchSettings(getActivity(), state.currentEpisode.podcastUid);
            }
            else {
                // Nothing is playing, so show app settings.
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.putExtra("settings_screen", "settings_app");
                startActivity(intent);
            }
        } else if (id == R.id.timerButton) {
            // Toggles the sleep timer, then redraws so the icon, tint and countdown text change at
            // once.
            final MediaServiceController activityController = MediaServiceController.getInstance(getActivity());

            if (activityController.isTimerRunning()) {
                activityController.stopTimer();
            }
            else {
                activityController.startTimer();
            }

            updateControls();
        } else if (id == R.id.speedButton) {
            // The return value is not needed here; on a click the menu simply does not appear when
            // the arrays differ in length.
            showSpeedMenu(view);
        } else if (id == R.id.bookmarkButton) {
            PodcastManager manager = PodcastManager.getInstance(getActivity());

            // Toggles a bookmark at the current position in whole seconds. A bookmark within
            // tolerance is removed; otherwise a new point is added. Flag 32 is cleared once no
            // ranges remain and set whenever at least one exists.
            if (manager.isPlaying()) {
                PodcastState state = manager.getPlayerState();
                ProgressHistory progress = state.currentEpisode.getBookmarkList();
                long positionSeconds = state.currentEpisode.position / 1000;
                long tolerance = getBookmarkTolerance();

                if (progress.hasMatch(positionSeconds, tolerance)) {
                    progress.removeRange(positionSeconds, tolerance);

                    if (progress.getRangeCount() == 0) {
                        state.currentEpisode.clearFlags(32L);
                    }
                } else {
                    progress.addPoint(positionSeconds);

                    if (progress.getRangeCount() > 0) {
                        state.currentEpisode.setFlags(32L);
                    }
                }

                updateControls();
            }
        } else if (id == R.id.infoButton) {
            PodcastManager manager = PodcastManager.getInstance(getContext());

            // Opens the web page for the current episode, passing the podcast uid and episode uid
            // as extras; it does nothing when no episode is playing.
            if (manager.isPlaying()) {
                PodcastState state = manager.getPlayerState();
                Intent infoIntent = new Intent(getActivity(), WebActivity.class);
                infoIntent.putExtra("showUid", state.currentEpisode.podcastUid);
                infoIntent.putExtra("episodeUid", state.currentEpisode.uid);
                startActivity(infoIntent);
            }
        }
    }

    // endregion

    // region Fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would never run, and the share and cast items
        // would not appear.
        setHasOptionsMenu(true);
        // Runs before the options menu is built, so castHelper is settled by the time the cast
        // button is registered.
        setupCast();

        // Connects to the media service with a load action; onDestroy disconnects it, pairing the
        // two across the fragment's life.
        Intent intent = new Intent(getContext(), MediaService.class);
        intent.setAction("ACTION_LOAD");
        MediaServiceController.getInstance(getContext()).connect(intent, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_now_playing, menu);

        if (castHelper != null) {
            // The cast button is added only when Cast setup worked; otherwise the menu item stays
            // as inflated.
            castHelper.registerCastButton(menu, R.id.castItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_now_playing, container, false);
        views = new NowPlayingViews(view);

        // Set theme colors
        ThemeUtils.applyLoadingTheme(views.loadingView);

        // Cache filters
        final int favoriteColor = ThemeUtils.getCompatColor(getActivity(), R.color.favorite);
        // SRC_ATOP draws the colour over the icon's shape only, keeping its transparency.
        favoriteFilter = new PorterDuffColorFilter(favoriteColor, PorterDuff.Mode.SRC_ATOP);
        final int accentColor = ThemeUtils.getAccentColor(getActivity());
        accentFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        final boolean nightMode = ThemeUtils.isNightMode(getActivity());
        // Plain icons are white on a night theme and black otherwise.
        final int defaultColor = nightMode ? Color.WHITE : Color.BLACK;
        defaultFilter = new PorterDuffColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);

        views.settingsButton.setColorFilter(defaultFilter);
        views.settingsButton.setOnClickListener(this);
        views.timerButton.setColorFilter(defaultFilter);
        views.timerButton.setOnClickListener(this);

        views.speedLabel.setBackgroundResource(nightMode ?
                R.drawable.button_speed_white :
                R.drawable.button_speed_black);

        views.speedButton.setOnClickListener(this);

        views.bookmarkButton.setColorFilter(defaultFilter);
        views.bookmarkButton.setOnClickListener(this);
        views.infoButton.setColorFilter(defaultFilter);
        views.infoButton.setOnClickListener(this);
        views.seekForwardButton.setColorFilter(defaultFilter);
        views.seekForwardButton.setOnClickListener(this);
        views.seekBackButton.setColorFilter(defaultFilter);
        views.seekBackButton.setOnClickListener(this);
        views.nextButton.setColorFilter(defaultFilter);
        views.nextButton.setOnClickListener(this);
        views.prevButton.setColorFilter(defaultFilter);
        views.prevButton.setOnClickListener(this);

        playIconRes = R.drawable.media_play_white;
        pauseIconRes = R.drawable.media_pause_white;

        views.playPauseButton.setImageResource(playIconRes);
        views.playPauseButton.setOnClickListener(this);

        Podcaster podcaster = Podcaster.getInstance(getContext());
        // MULTIPLY mixes the app's theme colour with the white play and pause icons, so they take
        // on that colour.
        views.playPauseButton.setColorFilter(podcaster.getThemeColor(), PorterDuff.Mode.MULTIPLY);

        // Long-press on play opens the speed menu, except for live streams. Returning false leaves
        // the long press unconsumed, so the platform may then show the context menu registered for
        // this button below.
        views.playPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean result = false;
                PodcastState state = PodcastManager.getInstance(getActivity()).getPlayerState();

                if (!state.isLiveStream()) {
                    result = showSpeedMenu(v);
                }

                return result;
            }
        });

        views.progressView.reset();
        ThemeUtils.applyProgressViewTheme(views.progressView, false);
        views.progressView.setListener(new ProgressView.ProgressListener() {
            // Remembers whether playback was running when the scrub began, so only a scrub that
            // paused playback resumes it.
            boolean wasPlaying = false;

            // Converts the scrub position to milliseconds and snaps it. Only the final call seeks
            // the controller; moves just update the shown target.
            private void applySeek(long seconds, boolean finalize) {
                seekPositionMs = seconds * 1000;
                seekPositionMs = snapToBookmark(seekPositionMs);
                if (finalize) {
                    MediaServiceController.getInstance(getContext()).seekTo(seekPositionMs);
                }
            }

            @Override
            public void onScrubStart(ProgressView progressView) {
                // Set before the first redraw so updateControls shows the scrub target at once.
                seeking = true;

                MediaServiceController controller = MediaServiceController.getInstance(getContext());
                wasPlaying = controller.isPlaying();

                if (wasPlaying) {
                    // Pauses so playback does not move the position while the thumb is held.
                    controller.pause();
                }

                applySeek(progressView.getPosition(), false);
                updateControls();
            }

            @Override
            public void onScrubMove(ProgressView progressView, long seconds) {
                applySeek(seconds, false);
                updateControls();
            }

            @Override
            public void onScrubEnd(ProgressView progressView) {
                // Cleared before the final seek, so later redraws read the controller's position
                // again.
                seeking = false;

                applySeek(progressView.getPosition(), true);

                if (wasPlaying) {
                    wasPlaying = false;
                    // Resumes only if this scrub paused playback; otherwise the loading status is
                    // cleared, since no playback change will follow.
                    MediaServiceController.getInstance(getContext()).play();
                }
                else {
                    showLoading = false;
                }

                updateControls();
            }
        });

        // Registers the play button for a context menu, which the long-press handler above can
        // leave to the platform.
        registerForContextMenu(views.playPauseButton);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the connect in onCreate.
        MediaServiceController.getInstance(getContext()).disconnect(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view has no artwork yet, so the next updateControls must request it again.
        imageLoaded = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Shares the playing show and episode, or the app itself when nothing plays; other items
        // go to the superclass.
        if (item.getItemId() == R.id.shareItem) {
            PodcastManager manager = PodcastManager.getInstance(getActivity());
            if (manager.isPlaying()) {
                PodcastState state = manager.getPlayerState();
                manager.shareShow(getActivity(), state.show, state.currentEpisode);
            }
            else {
                manager.shareApp(getActivity());
            }

            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling and device discovery run only while the fragment is started, so there are no
        // redraws or scans in the background.
        startPolling();
        if (castHelper != null) {
            castHelper.startDiscovery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the poll so no ticks post redraws while the fragment is stopped.
        stopPolling();
        if (castHelper != null) {
            castHelper.stopDiscovery();
        }
    }

// endregion

    private long snapToBookmark(long positionMs) {
        // Moves a scrub target onto a nearby range start, trying bookmarks first and then the
        // progress list, using twice the bookmark tolerance as the window. A non-negative start
        // from findRangeStart is taken as a match, e.g. a start of 600 gives 600000 ms. With no
        // match, or nothing playing, the input comes back unchanged.
        PodcastManager manager = PodcastManager.getInstance(getActivity());
        long result = positionMs;

        if (manager.isPlaying()) {
            PodcastState state = manager.getPlayerState();
            long positionSeconds = positionMs / 1000;

            long bookmarkStart = state.currentEpisode.getBookmarkList().findRangeStart(positionSeconds,
                    getBookmarkTolerance() * 2, 0);

            if (bookmarkStart >= 0) {
                result = bookmarkStart * 1000;
            }
            else {
                // Only reached when no bookmark matched, so a bookmark always wins over a progress
                // range.
                long resumeStart = state.currentEpisode.getProgressList().findRangeStart(positionSeconds,
                        getBookmarkTolerance() * 2, 5);

                if (resumeStart >= 0) {
                    result = resumeStart * 1000;
                }
            }
        }

        return result;
    }
}
