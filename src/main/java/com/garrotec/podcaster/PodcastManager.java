/*
 * Coordinates the podcast app's playback, subscriptions, feed refreshes, downloads, playlist and
 * automatic download and removal. It sits on a database, a feed fetcher, the shared transfers
 * manager and the media service. Bulk database work runs as ShowRefreshTask objects on one
 * single-thread executor, so these tasks run one at a time in submission order, and each is listed
 * in runningTasks while it runs so busy checks can see it. Outcomes are reported as maps with keys
 * such as show, episodes, error, refreshing, force_refresh, url and auth_error, posted to
 * listeners on the main thread. The in-memory PodcastState holds the loaded episode and the
 * playlist, both of which are also persisted in the PreferenceStore. Show and episode state is
 * kept as numeric bit flags that are set and cleared here and then saved through the database.
 */
package com.garrotec.podcaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.firebase.FirebaseManager;
import com.garrotec.podcaster.lib.firebase.RemoteConfigHelper;
import com.garrotec.podcaster.lib.settings.PreferenceStore;
import com.garrotec.podcaster.lib.webclient.CacheManager;
import com.garrotec.podcaster.lib.webclient.TransfersManager;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.BitFlags;
import com.garrotec.podcaster.model.PodcastDatabase;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.PodcastFetcher;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.podcaster.model.Show;
import com.garrotec.tomleykis.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Receives playback events from the media service and transfer events from the transfers manager;
 * the constructor registers this object with both.
 */
public class PodcastManager implements MediaServiceController.MediaEventListener,
        TransfersManager.TransferListener {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PodcastManager instance;
    /**
     * One worker thread, so every ShowRefreshTask and the Firebase sync run strictly one after
     * another.
     */
    private ExecutorService executor;
    private PodcastState playerState;
    private Context context;
    private PodcastFetcher feedFetcher;
    private PodcastDatabase database;
    private FirebaseManager firebaseManager;
    /**
     * Named monitor objects, created on demand by getLock; the code uses "DATABASE", "FIREBASE"
     * and "TASKS".
     */
    private HashMap<String, Object> locks;
    private ArrayList<Listener> listeners;
    /**
     * ShowRefreshTask adds itself here in onPreExecute and removes itself in onPostExecute, both
     * under the "TASKS" lock; isTaskRunningFor and isRefreshingShow read it.
     */
    private ArrayList<ShowRefreshTask> runningTasks;

    /**
     * Implemented by observers of manager results; onEvent is always invoked on the main thread
     * through notifyListeners.
     */
    public interface Listener {
        void onEvent(Map<String, Object> event);
    }

    /**
     * Keeps only the application context, which lives as long as the process and so can be held by
     * the singleton. Fetches and transfers are each limited to one at a time. The object registers
     * itself as a transfer listener and a media listener before any playback starts.
     */
    protected PodcastManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Cannot create PodcastManager with null context.");
        }
        this.context = context.getApplicationContext();
        this.listeners = new ArrayList<>();
        this.locks = new HashMap<>();
        this.feedFetcher = new PodcastFetcher(this.context);
        this.feedFetcher.setMaxConcurrent(1);
        this.playerState = new PodcastState();
        this.executor = Executors.newSingleThreadExecutor();
        this.runningTasks = new ArrayList<>();
        // A fixed US locale keeps the digits and separators of the SQL date pattern independent of
        // the device locale.
        Utils.setSQLDateFormatter(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));
        TransfersManager transfersManager = TransfersManager.sharedInstance();
        // The limit is set on the shared TransfersManager, so it applies to every transfer in the
        // process, not just episode downloads.
        transfersManager.setMaxTransfers(1);
        transfersManager.addTransferListener(this);
        MediaServiceController.getInstance(this.context).addListener(this);
    }

    // region App Initialization Calls
    public void init() {
        // The database is opened first because restoreLastPlayed and loadPlaylist both read from
        // it; the last played episode is restored before the playlist entries are appended to the
        // same state.
        Log.d("PodcastManager", "Initializing PodcastManager");
        this.getDatabase();
        this.getFirebase();
        this.restoreLastPlayed();
        this.loadPlaylist();
    }

    public void syncFirebase() {
        // The sync is queued on the same executor as the show tasks, so it waits behind any
        // pending merge or delete.
        new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                getFirebase().sync();
                return null;
            }
        }.executeOnExecutor(this.executor);
    }

    // endregion

    // region System Callbacks
    public void onShowChanged(Show show) {
    }

    public void onShowRenamed(Show show) {
    }

    /**
     * Example: kill_min 50 on app version 42 with kill_enabled true gives true, while the same
     * settings on version 50 give false. When kill_min is 0, the result is kill_enabled as it
     * stands. With neither key set, the defaults false and 0 give false.
     */
    public boolean isKillSwitchOn() {
        boolean shouldKill = false;
        RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(this.context);
        boolean enabled = config.boolForKey("kill_enabled", false);
        int minVersion = config.intForKey("kill_min", 0);
        int currentVersion = Utils.getAppVersionCode(this.context);

        if (minVersion != 0) {
            if (currentVersion < minVersion && enabled) {
                shouldKill = true;
            }
        } else shouldKill = enabled;
        return shouldKill;
    }

    /**
     * True while the fetcher still has queued or active work, or while any ShowRefreshTask is
     * between onPreExecute and onPostExecute.
     */
    public boolean hasPendingWork() {
        return this.feedFetcher.hasPendingWork() || this.runningTasks.size() > 0;
    }

    @Override
    public void onMediaEvent(Context context, Intent data) {
        // Only NOTIFY_PLAYBACK_CHANGED is handled, matched case-insensitively. Other actions are
        // ignored, and so is an intent with no action.
        String action = data.getAction();
        if (action != null && action.equalsIgnoreCase("NOTIFY_PLAYBACK_CHANGED")) {
            int playbackState = data.getIntExtra("playback_state", 0);
            long listenedSeconds = data.getLongExtra("playback_duration", 0);
            // The playlist advances only when playback reached the end (state 3) after more than
            // 1 second of listening. Short or aborted sessions do not skip ahead.
            if (playbackState == 3 && listenedSeconds > 1) {
                Log.d("PodcastManager", "Media Session ended with duration: " +
                        listenedSeconds + " checking playlist...");
                advancePlaylist();
            }
        }
    }

    // endregion

    // region Statics and Singletons
    public static synchronized PodcastManager getInstance(Context context) {
        if (PodcastManager.instance == null) {
            PodcastManager.instance = new PodcastManager(context);
        }
        return PodcastManager.instance;
    }

    // endregion

    // region Playback
    public void playEpisode(PodcastEpisode episode, boolean andPlay) {
        // When the same episode (by equals) is already loaded, only the media service is restarted
        // and no play event is logged. Otherwise setNowPlaying swaps the state and a play event is
        // logged. In both cases the episode is also added to the playlist when playlist_add_plays
        // is on, which is the default.
        PodcastState state = this.getPlayerState();
        if (this.isPlaying() && state.currentEpisode.equals(episode)) {
            Log.d("PodcastManager", "Already playing episode.");
            this.startMediaService(andPlay);
        } else {
            Log.d("PodcastManager", "Switching episode to " + episode.title);
            this.setNowPlaying(episode, andPlay);

            Bundle params = new Bundle();
            // These values come from the state, which setNowPlaying has just loaded with the new
            // episode and its show.
            params.putString("episode", state.currentEpisode.title);
            params.putString("show", state.show.title);
            this.getFirebase().logEvent("play", params);
        }

        AppSettings settings = AppSettings.getInstance(this.context);
        boolean playlistAutoAdd = settings.getBool("playlist_add_plays", true);
        if (playlistAutoAdd) {
            this.addToPlaylist(episode);
        }
    }

    /**
     * Resets the state, removes the saved now-playing ids, and starts the service without autoplay
     * so it can pick up the empty state.
     */
    public void stopPlayback() {
        this.setNowPlaying(null, false);
    }

    /**
     * Created lazily. While an episode is loaded, its progress and bookmarks are re-synced on
     * every call, so even read-only callers pay for that sync.
     */
    public PodcastState getPlayerState() {
        if (this.playerState == null) {
            this.playerState = new PodcastState();
        }

        // Progress and bookmarks are re-synced on each access while an episode is loaded.
        if (this.isPlaying()) {
            this.playerState.currentEpisode.syncProgress();
            this.playerState.currentEpisode.syncBookmarks();
        }
        return this.playerState;
    }

    /**
     * Does nothing when the state has no next entry. Otherwise it goes through playEpisode, so the
     * playlist and analytics rules apply there too.
     */
    public void playNext(boolean andPlay) {
        PodcastState state = this.getPlayerState();
        if (state.hasNext()) {
            PodcastEpisode episode = state.next();
            this.playEpisode(episode, andPlay);
        }
    }

    public void playPrevious(boolean andPlay) {
        PodcastState state = this.getPlayerState();
        if (state.hasPrevious()) {
            PodcastEpisode episode = state.previous();
            this.playEpisode(episode, andPlay);
        }
    }

    /**
     * The setting is looked up per show using the loaded episode's podcast uid, and an empty uid
     * when nothing is ready; it falls back to 30 seconds.
     */
    public int getSeekForwardSeconds(PodcastState state) {
        String uid = "";
        if (state != null && state.isReady()) {
            uid = state.currentEpisode.podcastUid;
        }

        AppSettings settings = AppSettings.getInstance(this.context);
        return settings.getInt(uid, "seek_forward_seconds", 30);
    }

    /**
     * Same lookup as the forward seek, but with its own seek_back_seconds key, which also defaults
     * to 30.
     */
    public int getSeekBackSeconds(PodcastState state) {
        String uid = "";
        if (state != null && state.isReady()) {
            uid = state.currentEpisode.podcastUid;
        }

        AppSettings settings = AppSettings.getInstance(this.context);
        return settings.getInt(uid, "seek_back_seconds", 30);
    }

    /**
     * Tracks whether the player state reports ready, meaning an episode is loaded. It does not
     * look at the media service.
     */
    public boolean isPlaying() {
        return this.playerState != null && this.playerState.isReady();
    }

    /**
     * Saves the outgoing episode, loads or resets the state, records or removes the now-playing
     * ids, then tells the service to load. Live streams are not saved, because their episode is
     * built in memory by addLiveStream.
     */
    private void setNowPlaying(PodcastEpisode episode, boolean andPlay) {
        PodcastState state = this.getPlayerState();
        PreferenceStore store = PreferenceStore.defaultStore(this.context);
        // The service shares this state, so the outgoing episode's position is saved before it goes.
        if (this.isPlaying() && !state.isLiveStream()) this.getDatabase().saveEpisode(state.currentEpisode);
        if (episode != null && episode.isValid()) {
            Show show = this.findShow(episode.podcastUid);
            // An unknown show is replaced by an empty Show, so state.show is never null once an
            // episode is loaded.
            if (show == null) show = new Show();
            state.load(show, episode);
            // Clears 512 and 1024 (together 1536). runAutoManagement deletes the download on 512
            // and purges the episode on 1024, so neither can happen to the episode just chosen.
            episode.clearFlags(1536L);
            store.putString("now_playing_show_uid", state.show.guid);
            store.putString("now_playing_episode_uid", state.currentEpisode.uid);
        } else {
            state.reset();
            store.remove("now_playing_show_uid");
            store.remove("now_playing_episode_uid");
        }
        // Runs for both branches, so the service also reloads after a reset.
        this.startMediaService(andPlay);
    }
    // endregion

    // region Data Model
    public void addLiveStream(Show liveShow) {
        if (liveShow != null) {
            PodcastEpisode liveEpisode = new PodcastEpisode();
            liveEpisode.setFlags(65536L);
            liveEpisode.uid = liveShow.guid;
            liveEpisode.podcastUid = liveShow.guid;
            liveEpisode.title = liveShow.title;
            liveEpisode.description = this.context.getString(R.string.live_stream);
            liveEpisode.mediaUrl = liveShow.url;
            this.playEpisode(liveEpisode, true);
        }
    }

    public boolean hasShow(String url) {
        return this.getShow(url) != null;
    }

    public Show findShow(String showUid) {
        return this.getDatabase().getShow(showUid);
    }

    /**
     * Reloads every show from the database and scans them in order, matching either the page url
     * or the rss url without regard to case. The first match wins, and null is returned when
     * nothing matches.
     */
    public Show getShow(String url) {
        List<Show> allShows = this.getAllShows();
        Show show = null;
        for (int x = 0; x < allShows.size(); x++) {
            Show candidate = allShows.get(x);
            if (candidate.url.equalsIgnoreCase(url) || candidate.rssUrl.equalsIgnoreCase(url)) {
                show = candidate;
                break;
            }
        }
        return show;
    }

    /**
     * Subscription means only that the database holds a show with this uid.
     */
    public boolean isSubscribed(String showUid) {
        Show show = this.findShow(showUid);
        return show != null;
    }

    /**
     * Flag 16 is set or cleared on the show. Firebase sync and the listener notice happen only
     * when the database save reports success.
     */
    public void setShowFavorite(Show show, boolean andSet) {
        if (show != null) {
            if (andSet) show.addFlags(16L);
            else show.removeFlags(16L);

            if (this.getDatabase().saveShow(show)) {
                this.getFirebase().syncShow(show);
                this.notifyListeners(this.buildResultMap(show, (PodcastEpisode) null, null));
            }
        }
    }

    public List<Show> getAllShows() {
        return this.getDatabase().getShows();
    }

    /**
     * Uses the database totals row as an "all shows" entry, with a localized title.
     */
    public Show getAllShowsPlaceholder() {
        Show totalsShow = this.getDatabase().getTotals();
        totalsShow.title = this.context.getString(R.string.all_shows);
        return totalsShow;
    }

    /**
     * A show that is already subscribed is reported back with the error_show_exists message and
     * the episodes it came with. Otherwise the merge runs on the executor, and the task posts
     * refreshing notices before and after it.
     */
    public void addShow(Show show, List<PodcastEpisode> episodes) {
        if (show != null) {
            if (this.isSubscribed(show.guid)) {
                Log.e("PodcastManager", "Show already added: " + show.title);
                this.notifyListeners(this.buildResultMap(show, episodes, this.context.getString(R.string.error_show_exists)));
            } else {
                new ShowRefreshTask(show) {
                    @Override
                    protected Void runTask(Void... voids) {
                        addShowEpisodes(show, episodes);
                        return null;
                    }
                }.executeOnExecutor(this.executor);
            }
        }
    }

    /**
     * Runs deleteShow on the executor, wrapped in the same refreshing notices as the other show
     * tasks.
     */
    public void deleteShowAsync(Show show) {
        if (show != null) {
            new ShowRefreshTask(show) {
                @Override
                protected Void runTask(Void... voids) {
                    deleteShow(show);
                    return null;
                }
            }.executeOnExecutor(this.executor);
        }
    }

    /**
     * The subscription check has to come before mergeShow, because after the merge the show exists
     * and the subscribe event and Firebase subscription would be skipped.
     */
    private void addShowEpisodes(Show show, List<PodcastEpisode> episodes) {
        if (show != null && episodes != null) {
            boolean subscribing = !this.isSubscribed(show.guid);
            this.getDatabase().mergeShow(show, episodes);
            if (subscribing) {
                this.getFirebase().logEvent("subscribe", "show", show.title);
                this.getFirebase().subscribe(show);
            }
        }
    }

    /**
     * Removes, through the iterator, every playlist entry whose podcast uid equals the show's
     * guid. Live shows (65536) are left alone. The playlist is saved and a force_refresh notice is
     * sent only when something was removed.
     */
    public boolean removeShowFromPlaylist(Show show) {
        boolean changed = false;
        if (show != null && !show.hasFlag(65536L)) {
            List<PodcastEpisode> episodes = this.getPlayerState().episodes;
            for (Iterator<PodcastEpisode> i = episodes.iterator(); i.hasNext(); ) {
                PodcastEpisode episode = i.next();
                if (episode.podcastUid.equals(show.guid)) {
                    i.remove();
                    changed = true;
                }
            }
            if (changed) {
                this.savePlaylist();
                Map<String, Object> result = this.buildResultMap(show, (PodcastEpisode) null, null);
                result.put("force_refresh", true);
                this.notifyListeners(result);
            }
        }
        return changed;
    }

    public PodcastEpisode getEpisode(String showUid, String episodeUid) {
        return this.getDatabase().getEpisode(showUid, episodeUid);
    }

    public List<PodcastEpisode> getAllEpisodes(int flagsInclude, int flagsExclude) {
        return this.getEpisodes("", flagsInclude, flagsExclude);
    }

    public List<PodcastEpisode> getEpisodes(String showUids, int flagsInclude, int flagsExclude) {
        return this.getDatabase().getEpisodesByFlags(showUids, flagsInclude, flagsExclude);
    }

    /**
     * Each show is enqueued separately on the fetcher, which runs one fetch at a time.
     */
    public void refreshAllShows() {
        List<Show> shows = this.getAllShows();
        for (int x = 0; x < shows.size(); x++) {
            // errors are not reported when refreshing all shows
            this.refreshShow(shows.get(x), false);
        }
    }

    /**
     * The andNotifyErrors argument becomes refreshShow's forceRefresh. An empty uid does nothing,
     * and an unknown uid reaches refreshShow as null, which it ignores.
     */
    public void refreshShowById(String showUid, boolean andNotifyErrors) {
        if (showUid != null && showUid.length() != 0) {
            Show show = this.findShow(showUid);
            this.refreshShow(show, andNotifyErrors);
        }
    }

    /**
     * Enqueues a feed fetch for a stored show. On success the fetched episodes are re-keyed,
     * merged and auto-managed on the executor; on failure listeners get a map that carries an
     * error only when forceRefresh is true. Shows without identity, shows with more than one guid,
     * live shows and shows that need a login are skipped without any notice.
     */
    public void refreshShow(final Show show, final boolean forceRefresh) {
        if (show != null && show.hasIdentity() && !show.hasMultipleGuids()) {
            if (show.hasFlag(65536L)) {
                Log.w("PodcastManager", "ignoring refresh of live podcast.");
            } else {
                Podcaster podcaster = Podcaster.getInstance(this.context);
                if (podcaster.requiresLogin(show)) {
                    Log.w("PodcastManager",
                            "Ignoring refresh of restricted podcast (need auth).");
                } else {
                    String url = podcaster.getAuthenticatedUrl(show);
                    PodcastFetcher.FetchTask fetchTask = this.feedFetcher.createTask(
                            show.guid, url, forceRefresh, new PodcastFetcher.FetchListener() {
                                @Override
                                public void onFetchSuccess(final PodcastFetcher.FetchTask task) {
                                    // A feed with identity but no episodes counts as a failure,
                                    // just like one without identity.
                                    if (task.podcastInfo.hasIdentity() && task.episodes.size() > 0) {
                                        Log.d("PodcastManager", "Refresh complete for " + task.url +
                                                " . Merging show and downloading new episodes.");
                                        // The merge runs on the single executor rather than in the
                                        // fetch callback, so it never overlaps other show tasks.
                                        new ShowRefreshTask(task.podcastInfo) {
                                            @Override
                                            protected Void runTask(Void... voids) {
                                                // The fetch task carries the stored show guid (set
                                                // below). Episodes are re-keyed to it so the merge
                                                // attaches them to the existing show and not to a
                                                // guid from the feed.
                                                String showGuid = task.showGuid;
                                                if (showGuid != null && showGuid.length() > 0) {
                                                    for (int p = 0; p < task.episodes.size(); p++) {
                                                        PodcastEpisode episode =
                                                                task.episodes.get(p);
                                                        episode.podcastUid = showGuid;
                                                        // The flag is read from the stored show captured by
                                                        // this method, not from the feed. Example: a media
                                                        // url ending in ep1.mp3?t=9 and one ending in
                                                        // ep1.mp3?t=4 both lose their query, so they yield
                                                        // the same uid.
                                                        if (show.hasFlag(524288L)) {
                                                            // derive the episode uid from the media url without its query
                                                            String url = episode.mediaUrl;
                                                            int qPos = url.indexOf("?");
                                                            if (qPos >= 0) {
                                                                url = url.substring(0, qPos);
                                                            }
                                                            episode.uid = Utils.generateUidFromUrl(url);
                                                        }
                                                    }
                                                    task.podcastInfo.guid = showGuid;
                                                }
                                                // Only the updated date and summary are copied from the feed.
                                                // The stored show keeps its other fields.
                                                show.updated = task.podcastInfo.updated;
                                                show.summary = task.podcastInfo.summary;
                                                // Auto-management reads the show's episodes back
                                                // from the database, so it has to run after the
                                                // merge to see new episodes.
                                                addShowEpisodes(show, task.episodes);
                                                runAutoManagement(show);
                                                return null;
                                            }
                                        }.executeOnExecutor(executor);
                                    } else {
                                        Log.e("PodcastManager", "Refresh failed: show is invalid from url: " + task.url);
                                        String error = null;
                                        // Without forceRefresh the failure is still reported, but
                                        // the map holds only the show and no error key.
                                        if (task.forceRefresh) {
                                            error = context.getString(R.string.error_show_info_incomplete);
                                        }
                                        notifyListeners(buildResultMap(show, (PodcastEpisode) null, error));
                                    }
                                }

                                @Override
                                public void onFetchError(PodcastFetcher.FetchTask task, PodcastFetcher.FetchException error) {
                                    Log.e("PodcastManager", "Fetch failed with error: " + error.getMessage());
                                    // Used when the fetch error carries no message of its own.
                                    String genericFetchError = context.getString(R.string.error_show_info_incomplete);
                                    String errorMessage = error.getMessage();
                                    if (errorMessage == null || errorMessage.length() == 0) {
                                        errorMessage = genericFetchError;
                                    }
                                    String causedError = null;
                                    if (task.forceRefresh) {
                                        causedError = errorMessage;
                                    }
                                    Map<String, Object> result = buildResultMap(show, (PodcastEpisode) null, causedError);
                                    // For 4xx codes the message is stored on the show and
                                    // auth_error carries the code, whether or not forceRefresh is
                                    // set.
                                    if (error.getCode() >= 400 && error.getCode() < 500) {
                                        Podcaster.getInstance(context).setShowError(task.showGuid, errorMessage);
                                        result.put("auth_error", error.getCode());
                                    }
                                    notifyListeners(result);
                                }
                            });
                    // The credentials and show details must be on the task before it is enqueued,
                    // because the fetcher may start it right away.
                    fetchTask.username = podcaster.getUsername(show);
                    fetchTask.password = podcaster.getPassword(show);
                    // The show guid and title ride along into the callbacks.
                    fetchTask.showGuid = show.guid;
                    fetchTask.showTitle = show.title;
                    this.feedFetcher.enqueue(fetchTask);
                }
            }
        }
    }

    /**
     * Loads all of the show's episodes with flag filters 0 and 0, lets updateAutoFlags decide
     * which ones changed, and then for each of those either queues a download, deletes the file or
     * purges the record. Episodes that changed but got no action are saved and announced one by
     * one.
     */
    private void runAutoManagement(Show show) {
        if (show != null && show.hasIdentity()) {
            List<PodcastEpisode> episodes = this.getEpisodes(show.guid, 0, 0);
            Log.d("PodcastManager", "Auto Management starting for show " +
                    show.title + " with " + episodes.size() + " episodes.");

            List<PodcastEpisode> managedEpisodes = this.updateAutoFlags(episodes);
            if (managedEpisodes.size() > 0) {
                int download = 0;
                int purged = 0;
                int delete = 0;
                for (int m = 0; m < managedEpisodes.size(); m++) {
                    PodcastEpisode episode = managedEpisodes.get(m);
                    boolean didAction = false;
                    long age = 0;
                    // The deletion window is 12 hours, or 43200 seconds.
                    long threshold = this.getAutoDeleteWindow();
                    if (episode.hasFlag(1L)) {
                        boolean cellDownloads = AppSettings.getInstance(this.context).getBool("download_over_cellular", false);
                        boolean onWifi = Utils.isConnectedToWifi(this.context);
                        boolean schedulerSupported = DownloadUtils.isJobSchedulingSupported(this.context);
                        // A download is skipped only when all three checks fail: cellular
                        // downloads are off, the device is not on Wi-Fi, and job scheduling is
                        // unavailable.
                        if (!cellDownloads && !onWifi && !schedulerSupported) {
                            // Don't auto download over cellular.
                            Log.d("PodcastManager", "Skipped auto download of show: " +
                                    show.title + " episode: " + episode.title + " user is on cellular network.");
                        } else {
                            Log.d("PodcastManager", "Auto downloading show: " +
                                    show.title + " episode: " + episode.title);
                            this.downloadEpisode(episode);
                            download++;
                            didAction = true;
                        }
                    } else if (episode.hasFlag(1536L)) {
                        // Example: an age of 50000 s passes the 43200 s window and the episode is
                        // acted on, while 3600 s waits. An age of -1 means the age is unknown, and
                        // it also passes.
                        age = this.getAutoDeleteTime(episode);
                        // act only once the episode is older than the deletion window
                        if (age < 0 || age >= threshold) {
                            if (episode.hasFlag(512L)) {
                                Log.d("PodcastManager", "Auto deleting episode " + episode.title + " auto time: " + age);
                                this.deleteDownload(episode);
                                delete++;
                                didAction = true;
                            }

                            if (episode.hasFlag(1024L)) {
                                Log.d("PodcastManager", "Auto purging episode " + episode.title + " auto time: " + age);
                                this.getDatabase().deleteEpisode(episode.podcastUid, episode.uid);
                                purged++;
                                didAction = true;
                            }
                        }
                    }

                    // Dirty state is cleared before the save, so the next auto-management pass
                    // starts clean for this episode.
                    if (didAction == false && episode.isDirty()) {
                        episode.clearDirty();
                        Log.d("PodcastManager", "Auto management updated flags but took no action for episode " +
                                episode.title + " auto time: " + age);
                        this.getDatabase().saveEpisode(episode);
                        this.notifyListeners(this.buildResultMap(null, episode, null));
                    }
                }
                // A purge removes rows from the show, so one show-level notice follows the
                // per-episode ones.
                if (purged > 0) {
                    this.notifyListeners(this.buildResultMap(show, (PodcastEpisode) null, null));
                }
                Log.d("PodcastManager", String.format(Locale.US, "Auto managing completed with %d fetched, %d removed, and %d episodes purged.",
                        download, delete, purged));
            }
        }
    }

    /**
     * Starts from the seconds since updateStamp, or -1 if that is missing. For a downloaded
     * episode (flag 2), the file age is used instead when the stamp is unknown or the file is
     * younger. Example: a stamp 3 days old and a file 7200 old give 7200.
     */
    private long getAutoDeleteTime(PodcastEpisode episode) {
        long podcastAge = this.getAgeFromSqlDate(episode.updateStamp);
        if (episode.hasFlag(2L)) {
            long fileAge = this.getFileAge(this.getFilePath(episode));
            if (podcastAge == -1 || (fileAge >= 0 && fileAge < podcastAge)) {
                podcastAge = fileAge;
            }
        }
        return podcastAge;
    }

    /**
     * Subscribes from a feed URL. It is a no-op when the URL is already known, either by its
     * derived uid or by a feed or rss URL match. A second request for the same URL is ignored
     * while a fetch for it is queued.
     */
    public void addShowByUrl(String url, final boolean andNotifyErrors) {
        if (url != null && url.length() != 0) {
            // The show uid is not known until the feed is parsed, so the fetch task is created
            // with an empty uid.
            String showUid = "";
            // Two checks are made: one by the uid derived from the url, and one by matching a
            // stored page or rss url.
            boolean added = this.isSubscribed(Utils.generateUidFromUrl(url)) || this.hasShow(url);

            if (!added) {
                if (this.isFetching(url)) {
                    Log.e("PodcastManager", "Ignoring show refresh, already refreshing.");
                } else {
                    PodcastFetcher.FetchTask fetch = this.feedFetcher.createTask(
                            showUid, url, andNotifyErrors, new PodcastFetcher.FetchListener() {
                                @Override
                                public void onFetchSuccess(PodcastFetcher.FetchTask task) {
                                    if (task.podcastInfo.hasIdentity() && task.episodes.size() > 0) {
                                        // addShow checks the subscription again on success, so a
                                        // show added while the fetch ran is reported as existing
                                        // and not merged twice.
                                        addShow(task.podcastInfo, task.episodes);
                                    } else {
                                        Log.e("PodcastManager", "Fetch complete, but show is invalid from url: " + task.url);
                                        String error = null;
                                        if (task.forceRefresh) {
                                            error = context.getString(R.string.error_show_info_incomplete);
                                        }
                                        Map<String, Object> result = buildResultMap(null, (PodcastEpisode) null, error);
                                        result.put("url", task.url);
                                        notifyListeners(result);
                                    }
                                }

                                @Override
                                public void onFetchError(PodcastFetcher.FetchTask task, PodcastFetcher.FetchException error) {
                                    Log.e("PodcastManager", "Fetch failed with error: " + error.getMessage());
                                    String causedError = null;
                                    if (task.forceRefresh) {
                                        causedError = context.getString(R.string.error_show_info_incomplete);
                                    }
                                    Map<String, Object> result = buildResultMap(null, (PodcastEpisode) null, causedError);
                                    result.put("url", task.url);
                                    notifyListeners(result);
                                }
                            });
                    this.feedFetcher.enqueue(fetch);
                    // Sent right after enqueueing, so the UI can show the url as in progress
                    // before any fetch result arrives.
                    Map<String, Object> result = new HashMap<>();
                    result.put("refreshing", true);
                    result.put("url", url);
                    this.notifyListeners(result);
                }
            } else {
                Log.e("PodcastManager", "Show already added: " + url);
                Map<String, Object> result = this.buildResultMap(null,
                        (PodcastEpisode) null, andNotifyErrors ? this.context.getString(R.string.error_show_exists) : null);
                result.put("url", url);
                this.notifyListeners(result);
            }
        }
    }

    /**
     * Each url is pre-checked by uid, by stored url and by pending fetch, then added with error
     * notices off. addShowByUrl repeats the subscription and fetch checks itself.
     */
    public void addShowsByUrls(String[] urls) {
        if (urls != null && urls.length != 0) {
            for (String url : urls) {
                boolean added = this.isSubscribed(Utils.generateUidFromUrl(url));
                if (added == false) {
                    added = this.hasShow(url);
                    if (added == false && this.isFetching(url) == false) {
                        this.addShowByUrl(url, false);
                    }
                }
            }
        }
    }

    public String getFilePath(PodcastEpisode episode) {
        return DownloadUtils.getEpisodeFilePath(this.context, episode);
    }

    /**
     * True when a partial file is on disk: a queued (1) or an earlier failed (256) transfer. The
     * episode list shows such rows with their transfer state; a finished download is isDownloaded.
     */
    public boolean isAvailableOffline(PodcastEpisode episode) {
        boolean available = false;
        if (episode != null) {
            // Any file on disk counts only while the episode is queued (1) or failed (256); a
            // finished download is reported by isDownloaded instead.
            long size = this.getFileSize(episode);
            boolean toDownload = episode.hasFlag(1L);
            boolean failed = episode.hasFlag(256L);
            if ((toDownload || failed) && size > 0) {
                available = true;
            }
        }
        return available;
    }

    /**
     * Returns -1 for a null episode or a missing file. An empty file returns 0, which isDownloaded
     * and isAvailableOffline treat as absent.
     */
    public long getFileSize(PodcastEpisode episode) {
        long length = -1;
        if (episode != null) {
            String path = this.getFilePath(episode);
            File localFile = new File(path);
            if (localFile.exists()) {
                length = localFile.length();
            }
        }
        return length;
    }

    /**
     * Wraps the single episode so that it goes through the same executor task as a batch.
     */
    public void markListened(PodcastEpisode episode, boolean listened) {
        ArrayList<PodcastEpisode> wrapper = new ArrayList<>(1);
        wrapper.add(episode);
        this.markListened(wrapper, listened);
    }

    /**
     * Marking listened sets 8 and clears 4. Marking not listened sets 4 and clears 8, 512 and
     * 1024, which together make 1544.
     */
    public void markListened(List<PodcastEpisode> episodes, final boolean listened) {
        // The first episode's show is used only for the task's refreshing notices. Every episode
        // in the list is changed on the executor, one after another.
        if (episodes != null && episodes.size() != 0) {
            PodcastEpisode first = episodes.get(0);
            Show show = this.getDatabase().getShow(first.podcastUid);
            new ShowRefreshTask(show) {
                @Override
                protected Void runTask(Void... voids) {
                    for (int e = 0; e < episodes.size(); e++) {
                        PodcastEpisode episode = episodes.get(e);
                        if (listened) {
                            applyEpisodeChanges(episode, 8, 4);
                        } else {
                            applyEpisodeChanges(episode, 4, 1544);
                        }
                    }
                    return null;
                }

            }.executeOnExecutor(this.executor);
        }
    }

    /**
     * Returns false for a null episode and for one that is already downloaded. In those cases no
     * flags change and no download event is logged.
     */
    public boolean downloadEpisode(PodcastEpisode episode) {
        boolean started = false;
        if (episode != null) {
            if (this.isDownloaded(episode) == false) {
                // Flag 256 marks an earlier failed or partial transfer, which the download
                // resumes.
                boolean resume = episode.hasFlag(256L);
                // Sets 1 and clears 256, syncs the copy in the player state, and saves before
                // scheduling, so the transfer-done handler later updates a stored record that is
                // already marked as queued.
                episode.setFlags(1L);
                episode.clearFlags(256L);
                PodcastState state = this.getPlayerState();
                if (state != null) {
                    state.syncEpisode(episode);
                }
                if (this.getDatabase().saveEpisode(episode)) {
                    this.notifyListeners(this.buildResultMap(null, episode, null));
                }

                // From Lollipop on, the download is handed to a scheduled job and counted as
                // started right away. Older systems start it directly and report whether that
                // worked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DownloadUtils.scheduleDownloadJob(this.context, episode, resume);
                    started = true;
                } else {
                    started = DownloadUtils.startDownload(this.context, episode, resume);
                }
            }

            if (started) {
                Show show = this.findShow(episode.podcastUid);
                if (show == null) show = new Show();
                Bundle params = new Bundle();
                params.putString("episode", episode.title);
                params.putString("show", show.title);
                this.getFirebase().logEvent("download", params);
            }
        }
        return started;
    }

    /**
     * Looks up the transfer tagged with this episode. Returns true only when one was found and
     * removed.
     */
    private boolean stopDownload(PodcastEpisode episode) {
        boolean stopped = false;
        if (episode != null && episode.isValid()) {
            TransfersManager transferManager = TransfersManager.sharedInstance();
            // A queued download is stopped too, or it would bring the file back later.
            TransfersManager.TransferTask task = transferManager.findTaskWithTag(episode);
            if (task != null) {
                Log.d("PodcastManager", "Stopping download of episode with uid: " +
                        episode.uid);
                transferManager.removeTransfer(task);
                stopped = true;
            }
        }
        return stopped;
    }

    /**
     * Stops any transfer, clears flags 2, 512 and 4, drops the episode from the playlist, stops
     * playback if it is the loaded episode, saves, and then removes the file. The steps run in
     * that order so that no transfer or playback is still using the file when it is deleted.
     */
    public boolean deleteDownload(PodcastEpisode episode) {
        boolean deleted = false;
        if (episode != null) {
            // first, prevent from being downloaded again.
            this.stopDownload(episode);
            episode.clearFlags(2L);
            episode.clearFlags(512L);
            episode.clearFlags(4L);

            // reset state
            PodcastState state = this.getPlayerState();
            if (state != null) {
                state.syncEpisode(episode);
            }
            this.updatePlaylistEntry(episode);

            // stop playback
            MediaServiceController mediaController = MediaServiceController.getInstance(this.context);
            if (state != null && state.isReady() && state.currentEpisode.equals(episode)) {
                mediaController.stop();
                this.stopPlayback();
            }

            // save changes
            this.getDatabase().saveEpisode(episode);

            // delete the file and notify listeners
            String path = this.getFilePath(episode);
            // True only when the file existed and its removal succeeded. The flag changes, the
            // save and the listener notice happen either way.
            if (Utils.fileExists(path) && Utils.fileRemove(path)) {
                Log.d("PodcastManager", "Deleted episode at path: " + path);
                deleted = true;
            }
            this.notifyListeners(this.buildResultMap(null, episode, null));
        }
        return deleted;
    }

    /**
     * Every episode of the show goes through deleteDownload on the executor, including episodes
     * that have no file.
     */
    public void deleteShowDownloads(Show show) {
        if (show != null) {
            new ShowRefreshTask(show) {
                @Override
                protected Void runTask(Void... voids) {
                    List<PodcastEpisode> episodes = getEpisodes(show.guid, 0, 0);
                    for (int x = 0; x < episodes.size(); x++) {
                        PodcastEpisode episode = episodes.get(x);
                        deleteDownload(episode);
                    }
                    return null;
                }
            }.executeOnExecutor(this.executor);
        }
    }

    /**
     * Asks the shared transfers manager whether a task tagged with this episode is moving data
     * right now.
     */
    public boolean isTransferring(PodcastEpisode episode) {
        if (episode == null) return false;
        return TransfersManager.sharedInstance().isTaskWithTagTransferring(episode);
    }

    public boolean isToDownload(PodcastEpisode episode) {
        if (episode == null) return false;
        return episode.hasFlag(1L);
    }

    /**
     * Both conditions are needed: flag 2, which onTransferDone sets on completion, and a non-empty
     * file on disk.
     */
    public boolean isDownloaded(PodcastEpisode episode) {
        boolean downloaded = false;
        if (episode != null) {
            long size = this.getFileSize(episode);
            if (episode.hasFlag(2L) && size > 0) {
                downloaded = true;
            }
        }
        return downloaded;
    }

    /**
     * Only episodes with 512 or 1024 that are neither queued (1) nor favorite (16) get a label.
     * Example with the 43200 s window: age 36000 leaves a delta of 7200, so the hours label shows
     * toHours(7260) = 2. Age 42000 leaves 1200, giving toMinutes(1260) = 21 minutes. Age 43170
     * leaves 30, giving the one-minute label. An age of -1 or at least 43200 gives the on-refresh
     * label.
     */
    public String getRemovalLabel(PodcastEpisode episode) {
        String removalLabel = "";
        if (episode.hasFlag(1536L)
                && !episode.hasFlag(1L)
                && !episode.hasFlag(16L)) {
            long age = this.getAutoDeleteTime(episode);
            // An age of exactly 0 gives no label.
            if (age == 0) {
                return "";
            }

            String typeString = null;
            // The word names what will go: the episode itself when 1024 is set, otherwise only its
            // download.
            if (episode.hasFlag(1024L)) {
                typeString = this.context.getString(R.string.episode_lower);
            } else {
                typeString = this.context.getString(R.string.download_lower);
            }

            long ageSpan = this.getAutoDeleteWindow();
            if (age < 0 || age >= ageSpan) {
                removalLabel = String.format(
                        this.context.getString(R.string.removing_on_refresh), typeString);
            } else {
                long delta = ageSpan - age;
                if (delta < 60) {
                    removalLabel = String.format(
                            this.context.getString(R.string.removing_in_minute), typeString);
                } else if (delta > (60 * 60)) {
                    removalLabel = String.format(
                            this.context.getString(R.string.removing_in_hours), typeString,
                            TimeUnit.SECONDS.toHours(delta + 60));
                } else {
                    removalLabel = String.format(
                            this.context.getString(R.string.removing_in_minutes), typeString,
                            TimeUnit.SECONDS.toMinutes(delta + 60));
                }
            }
        }
        return removalLabel;
    }

    /**
     * Clears the progress list and string, and the player's copy if an episode is loaded. The
     * Firebase progress is cleared and a force_refresh notice is sent only when the save succeeds.
     */
    public void clearProgress(PodcastEpisode episode) {
        if (episode != null) {
            episode.getProgressList().clear();
            episode.progress = "";

            if (this.isPlaying()) {
                PodcastState state = this.getPlayerState();
                state.clearPlayback(episode);
            }
            if (this.getDatabase().saveEpisode(episode)) {
                this.getFirebase().clearEpisodeProgress(episode);
                Map<String, Object> result = this.buildResultMap(null, episode, null);
                result.put("force_refresh", true);
                this.notifyListeners(result);
            }
        }
    }

    public PodcastFetcher getFeedFetcher() {
        return this.feedFetcher;
    }

    /**
     * Checks both stages: a fetch still queued for this url, or a show task running for a show
     * with this url.
     */
    public boolean isFetching(String url) {
        return this.feedFetcher.isUrlQueued(url) || this.isTaskRunningFor(url);
    }
    // endregion

    // region Data Cache and Caretaker Methods
    public PodcastDatabase getDatabase() {
        synchronized (this.getLock("DATABASE")) {
            if (this.database == null) {
                this.database = new PodcastDatabase();
            }
            if (this.database.isOpen() == false) {
                this.database.open(this.context, "database.sqlite");
            }
        }
        return this.database;
    }

    /**
     * @return used to interact with Firebase.
     */
    public FirebaseManager getFirebase() {
        // Created lazily under its own lock, so concurrent first calls share one instance.
        synchronized (this.getLock("FIREBASE")) {
            if (this.firebaseManager == null) {
                this.firebaseManager = new FirebaseManager(this.context);
            }
        }
        return this.firebaseManager;
    }

    /**
     * The playlist is stored as comma-joined "showUid-episodeUid" pairs, split at their last "-"
     * since episode uids (hashes of the media URL) hold none. Entries that are no longer in the
     * database are dropped.
     */
    private void loadPlaylist() {
        PreferenceStore prefs = PreferenceStore.defaultStore(this.context);
        String playlist = prefs.getString("playlist", null);
        if (playlist != null) {
            String[] uids = playlist.split(",");
            if (uids != null) {
                PodcastState state = this.getPlayerState();
                for (int x = 0; x < uids.length; x++) {
                    String uid = uids[x];
                    // Splits at the last hyphen only. Example: "show-a-77f" gives "show-a" and
                    // "77f". An entry with no hyphen yields one value and is skipped.
                    String[] values = uid.split("-(?=[^-]*$)");
                    if (values != null && values.length == 2) {
                        PodcastEpisode episode = this.getEpisode(values[0], values[1]);
                        if (episode != null && episode.isValid()) {
                            state.addEpisode(episode);
                        }
                    }
                }
                Log.d("PodcastManager", "Loaded " + state.episodes.size() + " items for playlist.");
            }
        }
    }

    /**
     * Writes the inverse of the loadPlaylist format. An empty playlist is stored as an empty
     * string, which loadPlaylist then reads back as no episodes.
     */
    private void savePlaylist() {
        PodcastState state = this.getPlayerState();
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < state.episodes.size(); x++) {
            if (x > 0) sb.append(",");
            PodcastEpisode ep = state.episodes.get(x);
            sb.append(ep.podcastUid + "-" + ep.uid);
        }
        PreferenceStore prefs = PreferenceStore.defaultStore(this.context);
        prefs.putString("playlist", sb.toString());
    }

    /**
     * A behavior of 0 plays the next entry and 1 plays the previous one; 2 or more does nothing.
     * The default comes from a resource integer.
     */
    private void advancePlaylist() {
        AppSettings settings = AppSettings.getInstance(this.context);
        int behavior = settings.getInt("playlist_behavior",
                this.context.getResources().getInteger(R.integer.playlist_behavior_default));
        if (behavior < 2) {
            PodcastState state = this.getPlayerState();
            if (behavior == 0 && state.hasNext()) {
                Log.d("PodcastManager", "Automatically starting next episode in playlist.");
                this.playNext(true);
            } else if (behavior == 1 && state.hasPrevious()) {
                Log.d("PodcastManager", "Automatically starting previous episode in playlist.");
                this.playPrevious(true);
            }
        }
    }

    /**
     * Restores the saved now-playing episode only when nothing is loaded yet. If the show or
     * episode is gone, or the episode can't be played under the current setting, the saved ids are
     * cleared.
     */
    private void restoreLastPlayed() {
        if (this.isPlaying() == false) {
            PreferenceStore store = PreferenceStore.defaultStore(this.context);
            String uid = store.getString("now_playing_show_uid", "");
            String episodeUid = store.getString("now_playing_episode_uid", "");

            if (episodeUid != null && episodeUid.length() > 0 && (uid != null && uid.length() > 0)) {
                Show show = this.findShow(uid);
                PodcastEpisode episode = this.getEpisode(uid, episodeUid);
                boolean ready = false;
                if (show != null && episode != null) {
                    ready = true;
                    AppSettings settings = AppSettings.getInstance(this.context);
                    int playerType = settings.getInt(
                            "playback_type",
                            this.context.getResources().getInteger(R.integer.playback_type_default));
                    // With playback type 0 the episode must be downloaded. Any other type restores
                    // it regardless.
                    if (playerType != 0
                            || this.isDownloaded(episode)) {
                        Log.d("PodcastManager", "Restored last played episode.");
                        this.getPlayerState().load(show, episode);
                    } else {
                        ready = false;
                    }
                }
                // Here the ids are overwritten with empty strings after stopPlayback has already
                // removed them, so the next start finds empty values and skips the restore.
                if (ready == false) {
                    Log.d("PodcastManager", "Reset last played episode. Show or episode is no longer available.");
                    this.stopPlayback();
                    store.putString("now_playing_show_uid", "");
                    store.putString("now_playing_episode_uid", "");
                }
            }
        }
    }

    /**
     * getAutoDeleteTime measures age from this stamp, so touching it restarts the deletion window
     * for an episode that has no download.
     */
    public void touchUpdatedDate(PodcastEpisode episode) {
        if (episode != null) {
            episode.updateStamp = Utils.getSQLGMTDate();
            Log.d("PodcastManager", "Changed episode updated date to: " + episode.updateStamp);
        }
    }

    /**
     * Empties the whole playlist and persists the empty list; the loaded episode itself stays
     * loaded.
     */
    public void refreshPlaylist() {
        this.getPlayerState().clearEpisodes();
        this.savePlaylist();
        Map<String, Object> result = new HashMap<>();
        result.put("force_refresh", true);
        this.notifyListeners(result);
    }

    /**
     * Busy means a fetch is queued or a show task is running for the show's url, or a show task is
     * running for its guid.
     */
    public boolean isShowBusy(Show show) {
        if (show != null) {
            if (this.isFetching(show.url) || this.isRefreshingShow(show)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Position x in the list acts as the episode's rank against the per-show limits. Example with
     * fetch 5, download 3 and delete 2: x 0 to 2 unlistened, not downloaded and flagged 4 are
     * queued (1); downloaded x 3 and 4 get 512; and from x 10 (purge limit 2 × 5) episodes get
     * 1024, plus 512 if downloaded.
     */
    private List<PodcastEpisode> updateAutoFlags(List<PodcastEpisode> episodes) {
        ArrayList<PodcastEpisode> updatedList = new ArrayList<>();
        Log.d("PodcastManager", String.format(Locale.US, "Updating auto management of flags for %d episodes.", episodes.size()));
        for (int x = 0; x < episodes.size(); x++) {
            PodcastEpisode episode = episodes.get(x);
            episode.clearDirty();

            boolean changed = false;
            AppSettings settings = AppSettings.getInstance(this.context);
            Resources resources = this.context.getResources();
            int fetchLimit = settings.getInt(episode.podcastUid, "fetch_limit",
                    resources.getInteger(R.integer.fetch_limit_default));
            // A fetch limit of 0 is treated as 10000, which makes the purge limit 20000.
            if (fetchLimit == 0) fetchLimit = 10000;
            int purgeLimit = fetchLimit * 2;
            int downloadLimit = settings.getInt(episode.podcastUid, "auto_download",
                    resources.getInteger(R.integer.auto_download_default));

            if (downloadLimit > fetchLimit) downloadLimit = fetchLimit;
            int deletionLimit = settings.getInt(episode.podcastUid, "auto_delete",
                    resources.getInteger(R.integer.auto_delete_default));
            PodcastState player = this.getPlayerState();
            // The loaded episode is skipped and never returned, so auto-management never touches
            // what the player is using.
            if (player != null && player.isReady() && player.currentEpisode.uid.equals(episode.uid)) {
                // player is busy with this episode
                continue;
            }
            // Inside the download window listened episodes fall through to the later branches.
            // Only episodes flagged 4 and not yet downloaded are queued.
            if (downloadLimit > 0 && x < downloadLimit && !episode.hasFlag(8L)) {
                if (!episode.hasFlag(2L)
                        && episode.hasFlag(4L)) {
                    changed = true;
                    episode.setFlags(1L);
                    episode.clearFlags(1536L);
                }
            } else if (episode.hasFlag(16L)
                    || (deletionLimit == 1 && !episode.hasFlag(8L) && episode.hasFlag(2L))) {
                episode.clearFlags(1536L);
            } else {
                if (x >= purgeLimit) {
                    changed = true;
                    episode.setFlags(1024L);
                    if (episode.hasFlag(2L)) {
                        episode.setFlags(512L);
                    }
                } else if (deletionLimit == 1) {
                    if (episode.hasFlag(2L) && episode.hasFlag(8L)) {
                        episode.setFlags(512L);
                        changed = true;
                    }
                } else if (deletionLimit == 2 && x > 0 && x >= downloadLimit) {
                    if (episode.hasFlag(2L)) {
                        episode.setFlags(512L);
                        changed = true;
                    }
                } else {
                    episode.clearFlags(1536L);
                    // changed is false here, but the episode is still returned if clearing the
                    // flags made it dirty.
                    changed = false;
                }
            }

            // Dirty state was cleared at the top of the loop, so isDirty reflects only what
            // happened in this pass.
            if (episode.isDirty() || changed) {
                updatedList.add(episode);
            }
        }
        return updatedList;
    }

    /**
     * Turns one episode into a list; a null episode gives an empty list, so the episodes key is
     * still present.
     */
    private Map<String, Object> buildResultMap(Show show, PodcastEpisode episode, String error) {
        ArrayList<PodcastEpisode> episodes = new ArrayList<>();
        if (episode != null) {
            episodes.add(episode);
        }
        return this.buildResultMap(show, episodes, error);
    }

    /**
     * The show key is added only for a non-null show, the episodes key only for a non-null list,
     * and the error key only for a non-empty message.
     */
    public Map<String, Object> buildResultMap(Show show, List<PodcastEpisode> episodes, String error) {
        Map<String, Object> result = new HashMap<>();
        if (show != null) {
            result.put("show", show);
        }
        if (episodes != null) {
            result.put("episodes", episodes);
        }
        if (error != null && error.length() > 0) {
            result.put("error", error);
        }
        return result;
    }

    /**
     * Stops playback if the loaded episode belongs to this show (guid compared without case). It
     * then removes the show's playlist entries, deletes the database rows, logs the unsubscribe,
     * and removes the show's download directory.
     */
    public void deleteShow(Show show) {
        if (this.isPlaying()) {
            PodcastState state = this.getPlayerState();
            if (show.guid.equalsIgnoreCase(state.show.guid)) {
                MediaServiceController.getInstance(this.context).stop();
                this.stopPlayback();
            }
        }
        this.removeShowFromPlaylist(show);
        this.getDatabase().deleteShow(show.guid);
        this.getFirebase().logEvent("unsubscribe", "show", show.title);
        this.getFirebase().unsubscribe(show.guid);
        boolean filesRemoved = Utils.fileRemoveDirectory(DownloadUtils.getShowFilePath(this.context, show));
        Log.d("PodcastManager", "Removed show: " + show.title + " Files Removed: " + filesRemoved);
    }
    // endregion

    // region Misc Functionality
    private boolean isRefreshingShow(Show show) {
        if (show != null) {
            for (int x = 0; x < this.runningTasks.size(); x++) {
                if (this.runningTasks.get(x).show.guid.equals(show.guid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * The contains check means an unknown listener is left alone.
     */
    public void removeListener(Listener listener) {
        if (listener != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Each call creates a new Handler on the main looper and posts the loop, so listeners run on
     * the main thread, after the current main-thread work, in the order they were added.
     */
    public void notifyListeners(final Map<String, Object> data) {
        this.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int x = 0; x < listeners.size(); x++) {
                    Listener next = listeners.get(x);
                    if (next != null) next.onEvent(data);
                }
            }
        });
    }

    public void shareApp(Activity activity) {
        this.shareShow(activity, null, null);
    }

    /**
     * Example: a title of 120 characters keeps the first 97 and adds "...", giving exactly 100.
     * With no show, the app message is used instead. Any failure to start the chooser is logged
     * and not thrown.
     */
    public void shareShow(Activity activity, Show show, PodcastEpisode episode) {
        if (activity != null) {
            Podcaster podcaster = Podcaster.getInstance(this.context);
            String appName = podcaster.getAppName();
            String showName = podcaster.getAppName();
            String appUrl = podcaster.getAppUrl();
            String subject = String.format(context.getString(R.string.share_app_subject_format),
                    showName);
            StringBuilder msg = new StringBuilder();

            if (show != null) {
                StringBuilder title = new StringBuilder();
                title.append(show.getTitle());
                if (episode != null) {
                    title.append(": ");
                    title.append(episode.getTitleSpanned());
                }
                if (title.length() > 100) {
                    // truncate to 100 characters and add ellipsis
                    title.delete(97, title.length());
                    title.append("...");
                }
                msg.append(String.format(context.getString(R.string.share_show_message_format),
                        title.toString(), appName));
            } else {
                msg.append(String.format(context.getString(R.string.share_app_message_format), appName));
            }
            msg.append("  ").append(appUrl);

            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg.toString());
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.setType("text/plain");
                activity.startActivity(Intent.createChooser(sendIntent,
                        this.context.getString(R.string.share_to)));
            } catch (Exception ex) {
                Log.e("PodcastManager", "Failed to share app: " + ex.getMessage());
            }
        }
    }

    @Override
    public void onTransferProgress(TransfersManager.TransferTask task, float percent) {
        // NO-OP
    }

    @Override
    public void onTransferFailed(TransfersManager.TransferTask task,
                                 TransfersManager.TransferError error) {
        Log.e("PodcastManager", "Transfer failed: " + error.errorMessage);
        this.onTransferDone(task);
    }

    @Override
    public void onTransferStarted(TransfersManager.TransferTask task) {
        // NO-OP
    }

    @Override
    public void onTransferFinished(TransfersManager.TransferTask task) {
        this.onTransferDone(task);
    }

    /**
     * Only tasks tagged with a PodcastEpisode are handled. A complete transfer sets 2 and clears 1
     * and 256, and may add the episode to the playlist; any other outcome sets 256 and clears 1
     * and 2, so isAvailableOffline can show a partial file. The episode is then synced, saved and
     * announced.
     */
    private void onTransferDone(TransfersManager.TransferTask task) {
        Object tag = task.getTag();
        if (tag != null && tag instanceof PodcastEpisode) {
            PodcastEpisode episode = (PodcastEpisode) task.getTag();
            if (task.isComplete()) {
                episode.setFlags(2L);
                episode.clearFlags(1L);
                episode.clearFlags(256L);

                boolean playlistAdd = AppSettings.getInstance(this.context).getBool("playlist_add_downloads", true);

                if (playlistAdd) {
                    this.addToPlaylist(episode);
                }
            } else {
                episode.setFlags(256L);
                episode.clearFlags(1L);
                episode.clearFlags(2L);
            }

            PodcastState state = this.getPlayerState();
            if (state != null) {
                state.syncEpisode(episode);
            }

            if (this.getDatabase().saveEpisode(episode)) {
                this.notifyListeners(this.buildResultMap(null, episode, null));
            }
        }
    }

    /**
     * Matches the url exactly, case included, unlike getShow, which ignores case.
     */
    private boolean isTaskRunningFor(String url) {
        boolean running = false;
        if (url != null && url.length() != 0) {
            synchronized (this.getLock("TASKS")) {
                for (int x = 0; x < this.runningTasks.size(); x++) {
                    ShowRefreshTask task = this.runningTasks.get(x);
                    if (task.show.url.equals(url)) {
                        running = true;
                        break;
                    }
                }
            }
        }
        return running;
    }

    private Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * The map is guarded by its own monitor, so two callers asking for the same name always get
     * the same object. A null or empty name maps to "default".
     */
    private Object getLock(String lock) {
        Object result = null;
        synchronized (this.locks) {
            String key = (lock == null || lock.length() == 0) ? "default" : lock;
            if (!this.locks.containsKey(key)) {
                this.locks.put(key, new Object());
            }
            result = this.locks.get(key);
        }
        return result;
    }

    private long getFileAge(String path) {
        return CacheManager.getAgeOfFile(path);
    }

    /**
     * Returns -1 when the stamp is missing or can't be parsed. Example: a stamp 2 hours old gives
     * 7200 seconds.
     */
    private long getAgeFromSqlDate(String sqlDate) {
        long age = -1;
        if (sqlDate != null && sqlDate.length() != 0) {
            Date date = Utils.getSQLGMTDate(sqlDate);
            if (date != null) {
                long duration = System.currentTimeMillis() - date.getTime();
                age = TimeUnit.MILLISECONDS.toSeconds(duration);
            }
        }
        return age;
    }

    /**
     * With autoplay the service is started as a foreground service through ContextCompat.
     * Otherwise it is started normally. Start failures are logged and not thrown.
     */
    private void startMediaService(boolean andPlay) {
        try {
            Intent intent = new Intent(this.context, MediaService.class);
            intent.setAction("ACTION_LOAD");
            intent.putExtra("auto_play", andPlay);
            if(andPlay) {
                ContextCompat.startForegroundService(this.context, intent);
            } else {
                this.context.startService(intent);
            }
        } catch(Exception ex) {
            Log.e("PodcastManager", "Unable to start service at this time: " + ex.getMessage());
        }
    }

    /**
     * Live episodes (65536) are refused and return false without a log. The first entry added
     * while nothing is loaded also becomes the now-playing episode, without autoplay.
     */
    public boolean addToPlaylist(PodcastEpisode episode) {
        boolean added = false;
        if (episode != null && episode.isValid()) {
            if (!episode.hasFlag(65536L)) {
                PodcastState state = this.getPlayerState();
                state.addEpisode(episode);
                if (!this.isPlaying()) {
                    this.setNowPlaying(episode, false);
                }
                this.savePlaylist();

                Map<String, Object> result = this.buildResultMap(null, episode, null);
                result.put("force_refresh", true);
                this.notifyListeners(result);
                added = true;
            }
        } else {
            Log.e("PodcastManager", "Attempted to add invalid episode to playlist.");
        }
        return added;
    }

    /**
     * Returns whether the episode was in the playlist; updatePlaylistEntry then removes it, saves
     * and notifies.
     */
    public boolean removeFromPlaylist(PodcastEpisode episode) {
        boolean removed = false;
        if (episode != null && !episode.hasFlag(65536L)) {
            PodcastState state = this.getPlayerState();
            removed = state.containsEpisode(episode);
            if (removed) {
                this.updatePlaylistEntry(episode);
            }
        }
        return removed;
    }

    /**
     * The playlist is saved only when the move succeeded.
     */
    public boolean movePlaylistItem(int from, int to) {
        List<PodcastEpisode> episodes = this.getPlayerState().episodes;
        boolean moved = Utils.moveItemInList(episodes, from, to);
        if(moved) {
            this.savePlaylist();
        }
        return moved;
    }

    /**
     * Removes the episode from the playlist. Save and force_refresh notice happen only when the
     * state reports a removal.
     */
    public void updatePlaylistEntry(PodcastEpisode episode) {
        if (episode != null && !episode.hasFlag(65536L)) {
            PodcastState state = this.getPlayerState();
            if (state.removeEpisode(episode)) {
                this.savePlaylist();
                Map<String, Object> result = this.buildResultMap(null, episode, null);
                result.put("force_refresh", true);
                this.notifyListeners(result);
            }
        }
    }

    /**
     * Flag 16 is set or cleared through applyEpisodeChanges, so the change is stamped, saved and
     * synced like any other flag change.
     */
    public void setEpisodeFavorite(PodcastEpisode episode, boolean andSet) {
        if (andSet) {
            this.applyEpisodeChanges(episode, 16, 0);
        } else {
            this.applyEpisodeChanges(episode, 0, 16);
        }
    }

    /**
     * Applies flags, restarts the deletion window by touching the stamp, syncs the player's copy
     * and saves. Firebase sync and the listener notice happen only when the save succeeds. A value
     * of 0 for either mask leaves that side unchanged.
     */
    private void applyEpisodeChanges(PodcastEpisode episode, int addFlags, int removeFlags) {
        if (episode != null) {
            if (addFlags > 0) episode.setFlags(addFlags);
            if (removeFlags > 0) episode.clearFlags(removeFlags);

            // mark a downloaded episode for removal when auto delete is set to 1
            if (BitFlags.anyBitsSet(addFlags, 8L)) {
                AppSettings settings = AppSettings.getInstance(this.context);
                // The default here is 0, not the resource default used in updateAutoFlags, so a
                // show without the setting is not marked for removal here.
                int deletePrefs = settings.getInt(episode.podcastUid, "auto_delete", 0);
                if (episode.hasFlag(2L) && deletePrefs == 1) {
                    Log.d("PodcastManager", "Auto marking episode " + episode.title + " for removal");
                    episode.setFlags(512L);
                }
            }

            this.touchUpdatedDate(episode);
            this.getPlayerState().syncEpisode(episode);
            if (this.getDatabase().saveEpisode(episode)) {
                this.getFirebase().syncEpisode(episode);
                Show show = this.findShow(episode.podcastUid);
                // The show is synced to Firebase only when flag 8 or 4 was added.
                if (BitFlags.anyBitsSet(addFlags, 8L)
                        || BitFlags.anyBitsSet(addFlags, 4L)) {
                    this.getFirebase().syncShow(show);
                }

                Map<String, Object> result = this.buildResultMap(show, episode, null);
                this.notifyListeners(result);
            }
        }
    }

    // endregion

    // region Auto management Settings
    private long getAutoDeleteWindow() {
        return TimeUnit.HOURS.toSeconds(12);
    }
    // endregion

    class ShowRefreshTask extends AsyncTask<Void, Void, Void> {
        private Show show;

        public ShowRefreshTask(Show show) {
            this.show = show;
        }

        protected Void runTask(Void... voids) {
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return this.runTask(voids);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            synchronized (getLock("TASKS")) {
                runningTasks.add(this);
            }
            Map<String, Object> result = buildResultMap(this.show, (PodcastEpisode) null, null);
            result.put("refreshing", true);
            notifyListeners(result);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            synchronized (getLock("TASKS")) {
                runningTasks.remove(this);
            }
            notifyListeners(buildResultMap(this.show, (PodcastEpisode) null, null));
        }
    }
}
