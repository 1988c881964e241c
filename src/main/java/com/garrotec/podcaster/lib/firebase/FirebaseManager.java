/*
 * Mirrors a signed-in user's podcast data to Firebase Realtime Database and drives Firebase
 * messaging topics and analytics. Login callbacks from LoginManager call verifyAndSyncUser, which
 * starts PodcastManager's sync; the sync methods read a node once, merge it into local shows and
 * episodes, then write back only the fields collected in an update map. Shows live under
 * users/{uid}/shows/{showUid} and episodes under users/{uid}/episodes/{episodeUid}, while shared
 * nodes are keyed by show guid under a node name. Every database path is built from the root
 * reference taken in the constructor, and most public methods return at once unless
 * setEnabled(true) was called first.
 */
package com.garrotec.podcaster.lib.firebase;

import android.content.Context;
import android.os.Bundle;

import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.PodcastState;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.model.ProgressHistory;
import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.lib.BackgroundTask;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.settings.PreferenceStore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Registered as a LoginListener only while enabled, so login and refresh events reach
 * verifyAndSyncUser only in that state.
 */
public class FirebaseManager implements LoginManager.LoginListener {

    public static final String TAG = "FirebaseManager";
    /**
     * Caps how many children of the featured node refreshFeaturedHash reads.
     */
    public static final int SHOW_QUERY_LIMIT = 1000;
    /**
     * Root database reference, fetched once; every path below is resolved relative to it with
     * child().
     */
    private DatabaseReference _dbRef;
    /**
     * Starts false; setEnabled is the only place that changes it, and most public methods check it
     * before touching Firebase.
     */
    private boolean _enabled;
    private Context _context;
    /**
     * Created lazily by getGlobalShowEventListener and reused so the same instance can be removed
     * and re-added on each sync.
     */
    private ChildEventListener _showEventListener;

    /**
     * Callbacks reported from the completion listeners of addShowToNode and removeShowFromNode;
     * both paths use onShowUpdateFailed for a database error.
     */
    public interface FirebaseNodeListener {
        void onShowUpdated(Show show, String nodeName);
        void onShowUpdateFailed(Show show, String error);
        void onShowRemoved(Show show, String nodeName);
    }

    /**
     * Keeps the application context rather than the one passed in, so the manager does not hold a
     * shorter-lived context; a null context is rejected up front.
     */
    public FirebaseManager(Context context) {
        if (context == null) throw new IllegalArgumentException("Cannot create FirebaseManager with null context.");
        _context = context.getApplicationContext();
        _dbRef = FirebaseDatabase.getInstance().getReference();
        _enabled = false;
    }


    /**
     * Acts only on a real change of state, so calling it twice with the same value never adds or
     * removes the login listener twice.
     */
    public void setEnabled(boolean enabled) {
        if (_enabled != enabled) {
            Log.d(TAG, "Firebase set enabled: " + enabled);
            _enabled = enabled;
            if (_enabled) {
                LoginManager.sharedInstance(_context).addLoginListener(this);
            } else {
                LoginManager.sharedInstance(_context).removeLoginListener(this);
            }
        }
    }

    public boolean isEnabled() {
        return _enabled;
    }

    /**
     * Returns a constant false, so sync, pullEpisodes, clearEpisodeProgress, syncEpisode,
     * syncShow, pullUserShow, addShowToNode and removeShowFromNode all return at their gate;
     * verifyAndSyncUser, subscribe, unsubscribe, the private user-node writes and
     * refreshFeaturedHash check only isEnabled.
     */
    public static boolean syncEnabled() {
        return false;
    }

    /**
     * For a logged-in, verified user, bumps the per-user login counter, asks PodcastManager to run
     * its Firebase sync, and subscribes admins to the admin messaging topic; nothing happens for
     * an unverified user.
     */
    private void verifyAndSyncUser() {
        if (!isEnabled()) return;
        LoginManager login = LoginManager.sharedInstance(_context);
        if (login.isUserLoggedInAndVerified()) {
            trackUserEvent(login.getUserId(), "login");
            PodcastManager.getInstance(_context).syncFirebase();
            if (login.isUserAdmin()) {
                Log.d(TAG, "User is an administrator");
                subscribeTopic("admin");
            }
        }
    }

    public void sync() {
        if (!isEnabled() || !syncEnabled()) return;
        LoginManager login = LoginManager.sharedInstance(_context);
        if (login.isUserLoggedInAndVerified()) {
            String userId = login.getUserId();
            // The counter persists across runs: the first sync for a user returns 1 and pushes
            // every local show, while later syncs return 2, 3 and so on and pull instead.
            int syncCount = trackUserEvent(userId, "sync.shows");
            if (syncCount <= 1) {
                // One-time push of all local shows to the user node
                List<Show> showList = PodcastManager.getInstance(_context).getAllShows();
                for (int i=0; i<showList.size(); i++) {
                    Show show = showList.get(i);
                    // Shows without an identity are skipped, since their guid is what becomes the
                    // key under the user node.
                    if (show.hasIdentity()) {
                        Log.d(TAG, "Performing one-time sync to firebase: " + show.title + " (" + show.guid + ")");
                        syncShow(show);
                    }
                }
            } else {
                // An empty uid makes pullUserShow read the whole users/{uid}/shows node and apply
                // every child.
                pullUserShow("");
            }
            // Listen for shows added to the user node.
            String showPath = String.format(Locale.US, "users/%s/shows", userId);
            // Removes the shared listener from the same path before re-adding it, so repeated sync
            // calls don't stack listeners and each child is handled once.
            _dbRef.child(showPath).removeEventListener(getGlobalShowEventListener());
            _dbRef.child(showPath).addChildEventListener(getGlobalShowEventListener());
        }
    }

    /**
     * Synchronized so that concurrent callers get one shared instance; removeEventListener only
     * detaches a listener if it is the same object that was added.
     */
    private synchronized ChildEventListener getGlobalShowEventListener() {
        if (_showEventListener == null) {
            _showEventListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    String showUid = dataSnapshot.getKey();
                    // Children with no key or no rss value are ignored, because the local
                    // subscription is keyed by the uid generated from that url.
                    if (showUid == null || showUid.length() == 0) return;
                    String rss = FirebaseHelper.getStringFromSnapshotChild(dataSnapshot, "rss", "");
                    if (rss == null || rss.length() == 0) return;
                    String rssUid = Utils.generateUidFromUrl(rss);
                    // When the stored key differs from the uid generated from the rss url, the old
                    // key is deleted and the same fields are written under the generated uid; the
                    // subscription check below then uses the generated uid.
                    if (!rssUid.equals(showUid)) {
                        Log.d(TAG, String.format(Locale.US, "Firebase Show Uid Changed: %s -> %s", showUid, rssUid));
                        // User node shows keyed by an outdated uid are moved to the uid generated from the rss url.
                        removeShowFromUserNode(showUid);
                        showUid = rssUid;
                        overwriteShowOnUserNode(showUid, dataSnapshot);
                    }
                    Log.d(TAG, "Checking show " + showUid + " rss: " + rss);
                    PodcastManager pm = PodcastManager.getInstance(_context);
                    // Only shows missing from the local subscriptions are added, so a repeated
                    // onChildAdded for a known show does nothing locally.
                    if (!pm.isSubscribed(showUid)) {
                        Log.d(TAG, "Adding missing show subscription to local database: " + rss);
                        pm.addShowByUrl(rss, false);
                    }
                }

                // Remote changes, removals and moves of user show children have no local effect;
                // only additions are acted on.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Firebase sync error: " + databaseError.getMessage());
                }
            };
        }
        return _showEventListener;
    }

    /**
     * Keeps a per-user, per-event counter in the default PreferenceStore under
     * "user.<uid>.<event>" and returns the value after incrementing; with no stored value the
     * first call returns 1.
     */
    private int trackUserEvent(String uid, String event) {
        String counterKey = new StringBuilder("user.").append(uid).append(".").append(event).toString();
        PreferenceStore store = PreferenceStore.defaultStore(_context);
        int count = store.getInt(counterKey, 0) + 1;
        store.putInt(counterKey, count);
        Log.d(TAG, "User " + uid + " has performed event " + event + " a total of " + count + " times.");
        return count;
    }

    // users/{uid}/episodes/{episodeUid}
    public void pullEpisodes(final String episodeUid) {
        if (!isEnabled() || !syncEnabled()) return;
        LoginManager login = LoginManager.sharedInstance(_context);
        if (login.isUserLoggedInAndVerified()) {
            String path = String.format(Locale.US, "users/%s/episodes", login.getUserId());
            if (episodeUid != null && episodeUid.length() > 0) {
                path += "/" + episodeUid;
            }
            _dbRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    // A missing node is a no-op; the merge itself runs on a BackgroundTask rather
                    // than in the Firebase callback.
                    if (dataSnapshot == null || !dataSnapshot.exists()) return;
                    BackgroundTask.run(new Runnable() {
                        @Override
                        public void run() {
                            // The same uid test that built the path decides whether the snapshot
                            // is one episode or a parent of many.
                            if (episodeUid != null && episodeUid.length() > 0) {
                                pullEpisode(episodeUid, dataSnapshot);
                            } else {
                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                    pullEpisode(snapshot.getKey(), snapshot);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Firebsae sync error: " + databaseError.getMessage());
                }
            });
        }
    }

    /**
     * Builds a new episode holding only the uid and, when present, the show key, fills it from the
     * snapshot, and saves it through saveEpisodeToShows only when the pull reported a change.
     */
    private void pullEpisode(String uid, DataSnapshot snapshot) {
        if (uid == null || uid.length() == 0 || snapshot == null) return;
        if (!snapshot.exists()) return;
        Log.d(TAG, "Merging episode uid " + uid + " into db from firebase.");
        PodcastEpisode episode = new PodcastEpisode();
        episode.uid = uid;
        String show = FirebaseHelper.getStringFromSnapshotChild(snapshot, "show", "");
        if (show != null && show.length() > 0) {
            episode.podcastUid = show;
        }
        boolean changes = pullSnapshotIntoEpisode(snapshot, episode);
        if (changes) {
            PodcastManager pm = PodcastManager.getInstance(_context);
            if (pm.getDatabase().saveEpisodeToShows(episode)) {
                Log.d(TAG, "Firebase merged episode: " + episode.title + " (" + episode.uid + ")");
                // A successful save is also merged into the episode currently playing, if it is
                // the same one.
                syncPlayItemIfNeeded(episode);
            }
        }
    }

    /**
     * Writes the given snapshot's children under users/<uid>/shows/<showUid>. This is used to
     * move a record to a new key.
     */
    private void overwriteShowOnUserNode(final String showUid, DataSnapshot dataSnapshot) {
        // Runs only when enabled and the target uid is non-empty; it is not gated by syncEnabled.
        if (!isEnabled() || showUid == null || showUid.length() == 0) return;
        LoginManager login = LoginManager.sharedInstance(_context);
        if (login.isUserLoggedInAndVerified()) {
            String showPath = String.format(Locale.US, "users/%s/shows/%s", login.getUserId(), showUid);
            DatabaseReference show = _dbRef.child(showPath);
            final Map<String, Object> data = new HashMap<>();
            // Copies each top-level child of the old record; updateChildren then writes only these
            // keys, leaving any other keys already at the new path in place.
            for (DataSnapshot ss : dataSnapshot.getChildren()) {
                data.put(ss.getKey(), ss.getValue());
            }
            show.updateChildren(data, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference firebase) {
                    if (databaseError != null) {
                        Log.d(TAG, "Firebase - Failed to add show " + showUid + " to user database: " + databaseError.getMessage());
                    } else {
                        Log.d(TAG, "Firebase - Successfully added show " + showUid + " to user database.");
                    }
                }
            });
        }
    }

    /**
     * Applies the merged data to the player's current episode only while it is playing and its uid
     * matches ignoring case.
     */
    private void syncPlayItemIfNeeded(PodcastEpisode episode) {
        PodcastState state = PodcastManager.getInstance(_context).getPlayerState();
        if (state != null && state.playing &&
                state.currentEpisode.uid.equalsIgnoreCase(episode.uid)) {
            if (state.currentEpisode.merge(episode)) { // yes it's changed
                Log.d(TAG, "Firebase has updated the now playing episode.");
            }
        }
    }

    // Clear the progress history
    public void clearEpisodeProgress(PodcastEpisode episode) {
        // Deletes only the history child of the user's episode node; the local episode is not
        // changed here.
        if (episode == null || episode.uid.length() == 0) return;
        if (!isEnabled() || !syncEnabled()) return;
        LoginManager login = LoginManager.sharedInstance(_context);
        if (login.isUserLoggedInAndVerified()) {
            String path = String.format(Locale.US, "users/%s/episodes/%s/history", login.getUserId(), episode.uid);
            DatabaseReference fb = _dbRef.child(path);
            fb.removeValue();
        }
    }

    // returns true if the episode has changed, false if not.
    private boolean merge(final PodcastEpisode episode, DataSnapshot snapshot) {
        boolean change = pullSnapshotIntoEpisode(snapshot, episode);
        final Map<String, Object> updates = new HashMap<>();

        // Progress fields are pushed only when all three hold; an episode with duration 0, for
        // example, sends no position, length, history or bookmarks.
        boolean hasProgress = (episode.position >= 0 &&
                episode.progress.length() > 0 &&
                episode.duration > 0);
        if (hasProgress) {
            FirebaseHelper.putValueIfChanged(updates, snapshot, "position", episode.position);
            FirebaseHelper.putValueIfChanged(updates, snapshot, "length", episode.duration);
            FirebaseHelper.putStringIfChangedAndNotEmpty(updates, snapshot, "history", episode.progress);
            FirebaseHelper.putStringIfChanged(updates, snapshot, "bookmarks", episode.bookmarks);
        }
        // Flag 16 is mirrored to the favorite key: set locally means the value goes into the
        // update map, cleared locally means an existing remote key is deleted.
        boolean markedFavorite = episode.hasFlag(16L);
        boolean removeFavorite = false;

        if (markedFavorite) FirebaseHelper.putValueIfChanged(updates, snapshot, "favorite", markedFavorite);
        else removeFavorite = snapshot.hasChild("favorite");

        // Any listened key on the episode node is deleted whenever it exists.
        boolean markedListened = snapshot.hasChild("listened");

        // A write happens if there are field updates or a deletion is due; the show and updated
        // keys added inside this branch never trigger a write on their own.
        if (updates.size() > 0 || removeFavorite || markedListened) {
            String userid = LoginManager.sharedInstance(_context).getUserId();
            final String episodePath = String.format(Locale.US, "users/%s/episodes/%s", userid, episode.uid);
            // Deletions are issued as separate removeValue calls before the updateChildren call
            // for the collected fields.
            DatabaseReference episodeRef = _dbRef.child(episodePath);
            // Remove user favorites from everywhere if they are cleared in the local app.
            if (removeFavorite) episodeRef.child("favorite").removeValue();
            // Remove the episode listened key
            if (markedListened) episodeRef.child("listened").removeValue();
            FirebaseHelper.putStringIfMissingOrEmpty(updates, snapshot, "show", episode.podcastUid);
            FirebaseHelper.putStringIfChangedAndNotEmpty(updates, snapshot, "updated", episode.updateStamp);
            episodeRef.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference firebase) {
                    if (databaseError != null) {
                        Log.e(TAG, "Failed to update episode to node:" + episodePath + " error: " + databaseError.getMessage());
                        return;
                    }
                    // updates.size() is read when the write completes, after show and updated may
                    // have been added to the map.
                    Log.d(TAG, "Firebase pushed " + updates.size() + " change(s) for episode " + episode.title + " (" + episode.uid + ") to user episode node");
                }
            });
        }
        return change;
    }

    /**
     * Returns false at once for an absent or null snapshot; otherwise returns true if any episode
     * field was changed.
     */
    private boolean pullSnapshotIntoEpisode(DataSnapshot dataSnapshot, PodcastEpisode episode) {
        if (dataSnapshot.getValue() == null || !dataSnapshot.exists()) return false;
        boolean changed = false;

        Date remoteUpdate = null;
        // Timestamps are parsed with Utils.getSQLGMTDate, and an empty remote or local stamp
        // leaves that date null.
        String updatedKeyStr = FirebaseHelper.getStringFromSnapshotChild(dataSnapshot, "updated", "");
        if (updatedKeyStr != null && updatedKeyStr.length() > 0) {
            remoteUpdate = Utils.getSQLGMTDate(updatedKeyStr);
        }
        Date localUpdate = null;
        if (episode.updateStamp != null && episode.updateStamp.length() > 0)
            localUpdate = Utils.getSQLGMTDate(episode.updateStamp);

        boolean useNewest;
        // Remote values win when there is no local stamp, or when the remote stamp is strictly
        // later; equal stamps or a missing remote stamp with a local one keep local values.
        if (localUpdate == null || (remoteUpdate != null && remoteUpdate.compareTo(localUpdate) > 0)) {
            useNewest = true;
        } else {
            useNewest = false;
        }

        // History is merged whenever it is non-empty and differs from the local progress,
        // regardless of which side is newer, so progress from both sides is combined rather than
        // replaced.
        String history = FirebaseHelper.getStringFromSnapshotChild(dataSnapshot, "history", "");
        if (history != null && history.length() > 0) {
            if (!history.equals(episode.progress)) {
                ProgressHistory progressHistory = new ProgressHistory(history);
                episode.getProgressList().merge(progressHistory);
                episode.syncProgress();
                changed = true;
            }
        }
        // Take the remote length when the local one is unknown or the remote record is newer.
        if (episode.duration <= 0 || useNewest) {
            long length = FirebaseHelper.getLongFromSnapshotChild(dataSnapshot, "length", episode.duration);
            // Only a positive length that differs from the local duration counts as a change.
            if (length > 0 && length != episode.duration) {
                episode.duration = length;
                changed = true;
            }
        }

        // Stamp, position, bookmarks and flag 16 are taken from the remote record only when it is
        // treated as newer.
        if (useNewest) {
            if (remoteUpdate != null) {
                // Copying the remote stamp makes the local record match it, so a later comparison
                // of the same data sees equal stamps.
                episode.updateStamp = Utils.getSQLGMTDate(remoteUpdate);
                changed = true;
            }
            long remotePosition = FirebaseHelper.getLongFromSnapshotChild(dataSnapshot, "position", episode.position);
            // A negative remote position is ignored, so a bad value cannot rewind the local
            // position.
            if (remotePosition >= 0 && (remotePosition != episode.position)) {
                episode.position = remotePosition;
                changed = true;
            }
            // With no bookmarks key the local bookmark list is left alone; a different string is
            // reparsed into the bookmark list.
            String bookmarks = FirebaseHelper.getStringFromSnapshotChild(dataSnapshot, "bookmarks", null);
            if (bookmarks != null && !bookmarks.equals(episode.bookmarks)) {
                episode.getBookmarkList().parse(bookmarks);
                episode.syncBookmarks();
                changed = true;
            }
            boolean fav = episode.hasFlag(16L);
            // The local flag is passed as the default, so the flag is only touched when the
            // favorite value disagrees with it.
            boolean markedFavorite = FirebaseHelper.getBoolFromSnapshotChild(dataSnapshot, "favorite", fav);
            if (fav != markedFavorite) {
                if (markedFavorite) episode.setFlags(16L);
                else episode.clearFlags(16L);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Reads the user's node for this episode, merges both ways through merge, and saves locally
     * only when the pull changed something.
     */
    public void syncEpisode(final PodcastEpisode episode) {
        if (!isEnabled() || !syncEnabled() || episode == null || !episode.isValid()) return;
        LoginManager login = LoginManager.sharedInstance(_context);
        if (login.isUserLoggedInAndVerified()) {
            String userId = login.getUserId();
            String path = String.format(Locale.US, "users/%s/episodes/%s", userId, episode.uid);
            _dbRef.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (merge(episode, dataSnapshot)) {
                        // The save uses a copy whose podcastUid is blanked, so the caller's
                        // episode keeps its own podcastUid.
                        PodcastEpisode copy = new PodcastEpisode(episode);
                        PodcastManager pm = PodcastManager.getInstance(_context);
                        copy.podcastUid = "";
                        if (pm.getDatabase().saveEpisodeToShows(copy)) {
                            Log.d(TAG, "Firebase merged episode: " + episode.title + " (" + episode.uid + ")");
                            syncPlayItemIfNeeded(copy);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Firebase error syncing episode " + episode.title + "(" + episode.uid + "):" + databaseError.getMessage());
                }
            });
        }
    }

    // Links show to user node. These are stored at node users/{uid}/shows/{showUid}
    public void syncShow(final Show show) {
        // Stores the show under its guid in the user node, writes changed fields, then pulls that
        // same node back into the local show.
        if (!isEnabled() || !syncEnabled() || show == null || !show.hasIdentity()) return;
        LoginManager login = LoginManager.sharedInstance(_context);
        if (login.isUserLoggedInAndVerified()) {
            String showPath = String.format(Locale.US, "users/%s/shows/%s", login.getUserId(), show.guid);
            DatabaseReference userShow = _dbRef.child(showPath);
            userShow.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    updateUserShow(show, dataSnapshot);
                    // getKey() returns the last path segment, which is show.guid, so only this
                    // show is pulled back.
                    pullUserShow(dataSnapshot.getKey());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Firebase - Failed to add show to user node: " + databaseError.getMessage());
                }
            });
        }
    }

    /**
     * Collects rss, last fully-listened publish date, flag 16 and unsynced listening minutes into
     * one map and writes it to the snapshot's own reference.
     */
    private void updateUserShow(final Show show, DataSnapshot dataSnapshot) {
        Map<String, Object> map = new HashMap<>();
        FirebaseHelper.putValueIfChanged(map, dataSnapshot, "rss", show.url);
        PodcastManager pm = PodcastManager.getInstance(_context);
        List<PodcastEpisode> episodes = pm.getEpisodes(show.guid, 0, 0);
        // The iterator starts past the last element so previous() walks the episode list from its
        // end.
        ListIterator<PodcastEpisode> li = episodes.listIterator(episodes.size());
        String lastPlayed = "";
        // Walk back from the end while the episodes are marked as listened
        while (li.hasPrevious()) {
            PodcastEpisode episode = li.previous();
            // Stops at the first episode without flag 8; for flags [set, unset, set, set] it
            // visits the last two and stops at the second, so lastPlayed is the pubDate of the
            // third element.
            if (!episode.hasFlag(8L)) break;
            lastPlayed = episode.pubDate;
        }
        if (lastPlayed != null && lastPlayed.length() > 0) {
            FirebaseHelper.putStringIfChanged(map, dataSnapshot, "played", lastPlayed);
        }
        // A false favorite is written only when the remote key already exists, so shows without
        // flag 16 do not gain a favorite key.
        if (show.hasFlag(16L)) {
            FirebaseHelper.putValueIfChanged(map, dataSnapshot, "favorite", true);
        } else if (dataSnapshot.hasChild("favorite")) {
            FirebaseHelper.putValueIfChanged(map, dataSnapshot, "favorite", false);
        }
        if (show.unsyncedMinutes > 0) { // Has listen changes
            long firebasePlayed = FirebaseHelper.getLongFromSnapshotChild(dataSnapshot, "listened", 0);
            long firebaseUpdate = FirebaseHelper.getLongFromSnapshotChild(dataSnapshot, "listenUpdate", 0);
            // Unsynced minutes are added to both remote totals; with listened 120, listenUpdate 30
            // and 15 unsynced minutes, the map gets 135 and 45.
            long listenTotalUpdated = firebasePlayed + show.unsyncedMinutes;
            long listenUpdateUpdated = firebaseUpdate + show.unsyncedMinutes;

            FirebaseHelper.putValueIfChanged(map, dataSnapshot, "listened", listenTotalUpdated);
            FirebaseHelper.putValueIfChanged(map, dataSnapshot, "listenUpdate", listenUpdateUpdated);

            // Now updated, set back to 0;
            show.unsyncedMinutes = 0;
            // The local counter is cleared and saved before the remote write below is issued.
            pm.getDatabase().saveShow(show);
        }
        if (map.size() > 0) {
            dataSnapshot.getRef().updateChildren(map, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference firebase) {
                    if (databaseError != null) {
                        Log.e(TAG, "Firebase - Failed to add show " + show.title + " to user node: " + databaseError.getMessage());
                    } else {
                        Log.d(TAG, "Firebase - Successfully added show " + show.title + "  to user node.");
                    }
                }
            });
        }
    }

    /**
     * With an empty uid the path ends in a slash and the whole shows node is read; otherwise only
     * that show is read.
     */
    public void pullUserShow(final String showUid) {
        if (!isEnabled() || !syncEnabled()) return;
        LoginManager login = LoginManager.sharedInstance(_context);
        if (login.isUserLoggedInAndVerified()) {
            String showPath = String.format(Locale.US, "users/%s/shows/", login.getUserId());
            if (showUid != null && showUid.length() > 0) {
                showPath += showUid;
            }
            DatabaseReference userShow = _dbRef.child(showPath);
            userShow.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Firebase - Syncing listened time for show " + showUid + "  failed: " + databaseError.getMessage());
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A single-show read is handed on even if the node does not exist; the missing
                    // local or remote data is handled there.
                    if (showUid != null && showUid.length() > 0) {
                        pullUserShowFromSnapshot(dataSnapshot);
                    } else if (dataSnapshot.exists()) {
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            pullUserShowFromSnapshot(snapshot);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on a BackgroundTask; the snapshot key is the show uid, and shows not found locally are
     * skipped.
     */
    private void pullUserShowFromSnapshot(final DataSnapshot dataSnapshot) {
        if (dataSnapshot == null) return;
        BackgroundTask.run(new Runnable() {
            @Override
            public void run() {
                String showUid = dataSnapshot.getKey();
                PodcastManager pm = PodcastManager.getInstance(_context);
                Show show = pm.findShow(showUid);
                if (show != null) {
                    // The local flag is the default, so the show is only saved when the remote
                    // favorite value disagrees with flag 16.
                    boolean markedFavorite = FirebaseHelper.getBoolFromSnapshotChild(dataSnapshot, "favorite", show.hasFlag(16L));
                    if (markedFavorite != show.hasFlag(16L)) {
                        if (markedFavorite) show.addFlags(16L);
                        else show.removeFlags(16L);
                        pm.getDatabase().saveShow(show);
                    }
                    Log.d(TAG, "Firebase - Syncing listened time from show: " + showUid);

                    String lastPlayed = FirebaseHelper.getStringFromSnapshotChild(dataSnapshot, "played", "");
                    if (lastPlayed != null && lastPlayed.length() > 0) {
                        // Each episode with a pubDate that sorts at or before the remote played
                        // string gets flag 8 set and flag 4 cleared.
                        List<PodcastEpisode> episodes = pm.getEpisodes(showUid, -8, 0);
                        for (int i=0; i<episodes.size(); i++) {
                            PodcastEpisode ep = episodes.get(i);
                            if (ep.pubDate != null && ep.pubDate.length() > 0) {
                                // This is a plain string comparison, so it only orders dates
                                // correctly when both strings use the same fixed-width format; an
                                // equal string counts as listened.
                                if (lastPlayed.compareTo(ep.pubDate) >= 0) {
                                    Log.d(TAG, "Firebase - updating episode as listened published: " + ep.pubDate + " show last played: " + lastPlayed);
                                    ep.setFlags(8L);
                                    ep.clearFlags(4L);
                                    // Only episodes whose flags actually changed are saved.
                                    if (ep.isDirty()) {
                                        pm.getDatabase().saveEpisodeToShows(ep);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes with no extras and no listener.
     */
    public void addShowToNode(Show show, String nodeName) {
        addShowToNode(show, nodeName, null);
    }

    /**
     * Writes with no extras.
     */
    public void addShowToNode(Show show, String nodeName, FirebaseNodeListener listener) {
        addShowToNode(show, nodeName, null, listener);
    }

    // A generic method for adding to any node, will allow all autheticated users
    // to submit, but only admins to write to non incoming nodes.
    public void addShowToNode(final Show show, final String nodeName, final Map<String,Object> extras, final FirebaseNodeListener listener) {
        if (!isEnabled() || !syncEnabled() || show == null || !show.hasIdentity() || show.needsAttention()) return;
        if (nodeName == null || nodeName.length() == 0) return;
        // Any verified user may write to incoming (the check ignores case); any other node name
        // needs an admin.
        if (!nodeName.equalsIgnoreCase("incoming") && !LoginManager.sharedInstance(_context).isUserAdmin()) return;
        String showPath = nodeName + "/" + show.guid;
        final DatabaseReference showRef = _dbRef.child(showPath);
        // Read the current node, then write the changed fields.
        showRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> map = new HashMap<>();
                // Extras go in first, so a show field collected below under the same key replaces
                // the extra value.
                if (extras != null) {
                    map.putAll(extras);
                }
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "rss", show.url);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "image", show.imageUrl);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "name", show.title);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "description", show.summary);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "category", show.category);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "website", show.website);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "owner", show.ownerName);
                FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "email", show.ownerEmail);
                if (show.latestEpisodeDate.length() > 0 && show.latestEpisodeTitle.length() > 0) {
                    // Dont' overwrite a more recent dated show.
                    String recent = FirebaseHelper.getStringFromSnapshotChild(dataSnapshot, "recent", "");
                    // Dates are compared as strings; with recent equal to the show's date nothing
                    // is written, and with a later show date both recent and latest are offered.
                    if (recent == null || recent.length() == 0 || show.latestEpisodeDate.compareTo(recent) > 0) { //compareTo will return 0 if same
                        FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "recent", show.latestEpisodeDate);
                        FirebaseHelper.putStringIfChangedAndNotEmpty(map, dataSnapshot, "latest", show.latestEpisodeTitle);
                    }
                }
                LoginManager login = LoginManager.sharedInstance(_context);
                // Needs only a login, not verification, and sets the user key only when the node
                // has none.
                if (login.isUserLoggedIn()) {
                    FirebaseHelper.putStringIfMissingOrEmpty(map, dataSnapshot, "user", login.getUserId());
                }
                // The created stamp is offered only for a node that lacks one, so rewriting a show
                // keeps its first creation time.
                FirebaseHelper.putStringIfMissingOrEmpty(map, dataSnapshot, "created", Utils.getSQLGMTDate());
                // With nothing collected no write is made and the listener is not called.
                if (map.size() > 0) {
                    showRef.updateChildren(map, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference firebase) {
                            if (databaseError == null) {
                                Log.d(TAG, "Firebase updated show " + show.title + " (" + show.guid + ") on node " + nodeName);
                                if (listener != null) listener.onShowUpdated(show, nodeName);
                            } else {
                                Log.e(TAG, "Firebase failed to update show " + show.title + " (" + show.guid + ") on node " + nodeName + ": " + databaseError.getMessage());
                                if (listener != null) listener.onShowUpdateFailed(show, databaseError.getMessage());
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase failed to query database node " + nodeName + ": " + databaseError.getMessage());
            }
        });
    }

    /**
     * Reads up to SHOW_QUERY_LIMIT featured children in key order, sums their key hash codes, and
     * raises the feature_show preference when the sum differs from the stored one.
     */
    public void refreshFeaturedHash() {
        if (!isEnabled()) return;
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        db.child("featured").orderByKey().limitToFirst(SHOW_QUERY_LIMIT).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() == 0) return;
                // The sum ignores child order, so only added or removed keys change it; keys
                // hashing to 5 and 7 give 12. An empty node leaves the stored hash untouched.
                long hash = 0;
                for (DataSnapshot node : dataSnapshot.getChildren()) {
                    hash += node.getKey().hashCode();
                }
                PreferenceStore store = PreferenceStore.defaultStore(_context);
                boolean hasChanges = store.getLong("feature_hash", 0) != hash;
                Log.d(TAG, "Calculated featured hash: " + hash + " changed: " + hasChanges);
                if (hasChanges) {
                    // This method only ever sets feature_show to true; it is cleared elsewhere.
                    store.putBool("feature_show", true);
                    store.putLong("feature_hash", hash);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Firebase - refreshing featured node failed: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Deletes users/<uid>/shows/<showUid>. This works even when syncEnabled() is false.
     */
    private void removeShowFromUserNode(final String showUid) {
        if (isEnabled() && showUid != null && showUid.length() != 0) {
            LoginManager login = LoginManager.sharedInstance(_context);
            if (login.isUserLoggedInAndVerified()) {
                String showPath = String.format(Locale.US, "users/%s/shows/%s", login.getUserId(), showUid);
                DatabaseReference show = _dbRef.child(showPath);
                show.removeValue(new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference firebase) {
                        if (databaseError != null) {
                            Log.e(TAG, "Firebase - Failed to remove show with uid " + showUid + " from user node: " + databaseError.getMessage());
                        } else {
                            Log.d(TAG, "Firebase - Successfully removed show with uid " + showUid + " from user node.");
                        }
                    }
                });
            }
        }
    }

    public void removeShowFromNode(Show show, String nodeName) {
        removeShowFromNode(show, nodeName, null);
    }

    /**
     * Deletes nodeName/{guid} under the same enablement, identity and admin rules as
     * addShowToNode, reporting success through onShowRemoved.
     */
    public void removeShowFromNode(final Show show, final String nodeName, final FirebaseNodeListener listener) {
        if (!isEnabled() || !syncEnabled() || !show.hasIdentity() || show.needsAttention()) return;
        if (nodeName == null || nodeName.length() == 0) return;
        if (!nodeName.equalsIgnoreCase("incoming") && !LoginManager.sharedInstance(_context).isUserAdmin()) return;
        String showPath = nodeName + "/" + show.guid;
        _dbRef.child(showPath).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference firebase) {
                if (databaseError != null) {
                    Log.d(TAG, "Firebase failed to remove show " + show.title + " (" + show.guid + ") from node " + nodeName + ": " + databaseError.getMessage());
                    if (listener != null) listener.onShowUpdateFailed(show, databaseError.getMessage());
                } else {
                    Log.d(TAG, "Firebase removed show " + show.title + " (" + show.guid + ") from node " + nodeName);
                    if (listener != null) listener.onShowRemoved(show, nodeName);
                }
            }
        });
    }

    /**
     * Subscribes the messaging topic named by the show guid, then links the show to the user node
     * through syncShow.
     */
    public void subscribe(Show item) {
        if (!isEnabled() ||
                item == null ||
                !item.hasIdentity()) return;
        subscribeTopic(item.guid);
        syncShow(item);
    }

    /**
     * Reverses subscribe: leaves the topic and deletes the user node entry, which runs even while
     * syncEnabled is false.
     */
    public void unsubscribe(String showUid) {
        if (!isEnabled() ||
                showUid == null ||
                showUid.length() == 0) return;
        unsubscribeTopic(showUid);
        removeShowFromUserNode(showUid);
    }

    /**
     * The uid is added to the stored topics set only after subscribeToTopic returns, so a call
     * that throws is logged and not recorded.
     */
    public void subscribeTopic(String uid) {
        if (!isEnabled() || uid == null) return;
        try {
            if (uid.length() == 0) return;
            FirebaseMessaging.getInstance().subscribeToTopic(uid);
            Log.d(TAG, "Firebase subscribed to topic: " + uid);
            PreferenceStore.defaultStore(_context).putInStringSet("topics", uid);
        } catch (Exception ex) {
            Log.e(TAG, "Firebase failed to subscribe to topic: " + uid);
        }
    }

    /**
     * Answers from the locally stored topics set only, and does not check isEnabled.
     */
    public boolean isSubscribedTopic(String uid) {
        PreferenceStore store = PreferenceStore.defaultStore(_context);
        return store.stringSetContains("topics", uid);
    }

    /**
     * The uid is removed from the stored topics set only if unsubscribeFromTopic returns without
     * throwing.
     */
    public void unsubscribeTopic(String uid) {
        if (!isEnabled() || uid == null) return;
        try {
            if (uid.length() == 0) return;
            FirebaseMessaging.getInstance().unsubscribeFromTopic(uid);
            Log.d(TAG, "Firebase unsubscribed from Topic: " + uid);
            PreferenceStore.defaultStore(_context).removeFromStringSet("topics", uid);
        } catch (Exception ex) {
            Log.e(TAG, "Firebase failed to unsubscribe from topic: " + uid);
        }
    }

    /**
     * With no key the event is sent with a null bundle; a null value is sent as an empty string.
     */
    public void logEvent(String eventName, final String key, final String value) {
        if (eventName == null || eventName.length() == 0) return;
        Bundle bundle = null;
        if (key != null && key.length() > 0) {
            String text = value == null ? "" : value;
            bundle = new Bundle();
            bundle.putString(key, text);
        }
        logEvent(eventName, bundle);
    }

    /**
     * Unlike the other public methods this does not check isEnabled; only an empty or null event
     * name is dropped.
     */
    public void logEvent(String eventName, Bundle data) {
        if (eventName == null || eventName.length() == 0) return;
        Log.d(TAG, "Firebase - Sending analytics event name=" + eventName + " values: " + data);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(_context);
        analytics.logEvent(eventName, data);
    }

    @Override
    public void onUserLoginStarted() {

    }

    /**
     * Both a login and a refresh re-run the verified-user sync.
     */
    @Override
    public void onUserLoggedIn() {
        verifyAndSyncUser();
    }

    @Override
    public void onUserRefreshed() {
        verifyAndSyncUser();
    }

    @Override
    public void onUserLoggedOut() {

    }

    @Override
    public void onLoginException(Exception ex, Map<String, Object> data) {

    }
}
