/*
 * Stores podcast shows and their episodes in one SQLite table named data, keyed by the pair (show,
 * episode). A row with an empty episode value is a show row, and every other row is an episode of
 * that show. A nested SQLiteOpenHelper creates or upgrades the table when open is called. Until
 * open has set the shared database field, methods that touch the table return false, null or an
 * empty result. Saves use an insert that ignores key conflicts followed by an update, so each save
 * acts as an upsert. mergeShow chains fastMerge and upsertShow, and the readers rebuild objects
 * from cursor columns by position, so the select arrays and the getters must keep the same order.
 */
package com.garrotec.podcaster.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *  Manage the podcast database
 */
@SuppressWarnings("WeakerAccess")
public class PodcastDatabase {

    private static final String TAG = "PodcastDatabase";

    /**
     * Column order here fixes the cursor indexes read in getShow and getShows, from 0 for show to
     * 11 for flags; reordering this array means changing both readers.
     */
    private static final String[] kShowSelectFields = new String[] {
            "show", "sourceUrl", "title", "description", "website", "feedUrl", "imageUrl",
            "category", "updated", "totalMinutes", "totalUpload", "flags"
    };

    /**
     * The last entry holds two column names; the query joins entries with commas, so the select
     * yields fifteen columns and queryEpisodes reads indexes 0 to 14, with updated at 13 and
     * bookmarks at 14.
     */
    private static final String[] kEpisodeSelectFields = new String[] {
            "show", "episode", "title", "description", "imageUrl", "mediaUrl", "mediaType",
            "mediaSize", "published", "mediaPos", "mediaLength", "flags", "progress",
            "updated, bookmarks"
    };

    /**
     * Null until open succeeds and set back to null by close; it is checked for null, directly or
     * through a called method, before any table access.
     */
    private SQLiteDatabase database = null;
    /**
     * Owns the connection returned by getWritableDatabase; close goes through the helper rather
     * than through the database field.
     */
    private DatabaseHelper dbHelper = null;

/*
    create database table if necessary
 */
    private boolean createTable(SQLiteDatabase db) {

        // onCreate passes the helper's own handle, while ensureTable passes the shared field,
        // which is null before open and leads here to false.
        if (db == null) {
            return false;
        }

        try {

            String schema = schemaSql();
            // IF NOT EXISTS keeps the statement from failing when the table is already there, so
            // both reset and onCreate can call it.
            String sql = "CREATE TABLE IF NOT EXISTS data (" + schema + ")";
            db.execSQL(sql);
            return true;
        } catch (Exception ex) {
            Log.e(TAG,"Failed to create database: " + ex.getMessage());
        }

        return false;
    }

/*
    update database table if necessary
 */
    private boolean upgradeTable(SQLiteDatabase db) {

        // Returns true only when at least one column was added; a table that already has all three
        // columns yields false, which onUpgrade logs as a failure.
        boolean didChange = false;
        Cursor cursor = null;

        if (db == null) {
            return false;
        }

        try {
            List<String> fields = new ArrayList<>(32);
            cursor = db.rawQuery("PRAGMA table_info(data)",null);
            while (cursor.moveToNext()) {
                String fieldName = cursor.getString(1);
                if (fieldName != null && fieldName.length() > 0) {
                    fields.add(fieldName);
                }
            }
            // The cursor is closed before the ALTER statements run; the catch block closes it
            // again for failures during the read.
            Utils.tryCloseHandle(cursor);

            // Each missing column is added with ALTER TABLE, keeping existing rows, which then
            // read NULL in the new column; a column added to schemaSql also needs a check like
            // these for tables that already exist.
            if (!fields.contains("totalMinutes")) {
                Log.i(TAG,"Upgrade DB with totalMinutes");
                String cmd = "ALTER TABLE data ADD COLUMN totalMinutes NUMBER";
                db.execSQL(cmd);
                didChange = true;
            }

            if (!fields.contains("totalUpload")) {
                Log.i(TAG,"Upgrade DB with totalUpload");
                String cmd = "ALTER TABLE data ADD COLUMN totalUpload NUMBER";
                db.execSQL(cmd);
                didChange = true;
            }

            if (!fields.contains("bookmarks")) {
                Log.i(TAG,"Upgrade DB with bookmarks");
                String cmd = "ALTER TABLE data ADD COLUMN bookmarks TEXT";
                db.execSQL(cmd);
                didChange = true;
            }

        } catch (Exception ex) {
            Log.e(TAG,"Failed to upgrade database: " + ex.getMessage());
            Utils.tryCloseHandle(cursor);
            return false;
        }

        return didChange;
    }

/*
    convert episode values suitable for database update / save
 */
    private static ContentValues episodeToValues(PodcastEpisode episode) {

        // Every text field passes through nonNull, so rows store empty strings instead of NULL;
        // show and episode are NOT NULL in the schema, so a null there would make the insert fail.
        ContentValues values = new ContentValues();
        values.put("episode", nonNull(episode.uid));
        values.put("show",nonNull(episode.podcastUid));
        values.put("title",nonNull(episode.title));
        values.put("description",nonNull(episode.description));
        values.put("imageUrl",nonNull(episode.imageUrl));
        values.put("mediaUrl",nonNull(episode.mediaUrl));
        values.put("mediaType",nonNull(episode.mediaType));
        values.put("mediaSize",episode.mediaSize);
        values.put("published",nonNull(episode.pubDate));
        values.put("mediaPos", episode.position);
        values.put("mediaLength",episode.duration);
        values.put("flags",episode.flags);
        values.put("progress",nonNull(episode.progress));
        values.put("updated",nonNull(episode.updateStamp));
        values.put("bookmarks", nonNull(episode.bookmarks));

        return values;
    }

/*
    return non-null string
 */
    private static String nonNull(String value) {
        // Used on both writes and reads, so strings loaded from the table are never null even when
        // a column holds NULL.
        if (value == null) {
            return "";
        }
        return value;
    }

/*
    convert show values suitable for database
 */
    private static ContentValues showToValues(Show show) {
        // Episode-only columns such as mediaUrl are not set here, so inserting a new show leaves
        // them NULL.
        ContentValues values = new ContentValues();
        values.put("show", nonNull(show.guid));
        // The empty episode value is what marks this row as a show row; getShow, getShows,
        // saveShow and the meta queries all rely on it.
        values.put("episode", "");
        values.put("title",nonNull(show.title));
        values.put("description",nonNull(show.summary));
        values.put("website",nonNull(show.website));
        values.put("sourceUrl", nonNull(show.url));
        values.put("feedUrl",nonNull(show.rssUrl));
        values.put("imageUrl",nonNull(show.imageUrl));
        values.put("category",nonNull(show.category));
        values.put("updated",nonNull(show.updated));
        values.put("totalMinutes",show.totalMinutes);
        // unsyncedMinutes is stored in the totalUpload column and read back from it at index 10.
        values.put("totalUpload",show.unsyncedMinutes);
        values.put("flags",show.flags);
        return values;
    }

/*
    sql schema details
 */
    private static String schemaSql() {
        // show and episode are both NOT NULL and together form the primary key, so one table holds
        // both kinds of row and each (show, episode) pair appears at most once; names here must
        // match the select arrays, the value converters and upgradeTable.
        return "show TEXT NOT NULL, " +
                "episode TEXT NOT NULL, " +
                "sourceUrl TEXT, " +
                "title TEXT, " +
                "description TEXT, " +
                "website TEXT, " +
                "feedUrl TEXT, " +
                "imageUrl TEXT, " +
                "category TEXT, " +
                "updated TEXT, " +
                "totalMinutes NUMBER, " +
                "totalUpload NUMBER, " +
                "mediaUrl TEXT, " +
                "mediaType TEXT, " +
                "mediaSize NUMBER, " +
                "published TEXT, " +
                "mediaPos NUMBER, " +
                "mediaLength NUMBER, " +
                "flags NUMBER, " +
                "progress TEXT, " +
                "bookmarks TEXT, " +
                "PRIMARY KEY (show, episode)";

    }

/*
    fields to extract for show from database
 */
    private static String[] showColumns() {
        // Returns the shared static array itself, not a copy, so callers must not modify it.
        return kShowSelectFields;
    }

/*
    fields to extract for episode from database
 */
    private static String[] episodeColumns() {
        // Returns the shared static array itself, not a copy, so callers must not modify it.
        return kEpisodeSelectFields;
    }

/*
    ensure the table exists in the database
 */
    private boolean ensureTable() {
        // Uses the shared handle, so it returns false before open.
        return createTable(database);
    }

/*
    drop the table from the database
 */
    private boolean dropTable() {
        boolean didSucceed = false;

        if (database != null) {
            try {
                // Dropping removes shows and episodes together, because both live in the one
                // table.
                String sql = "DROP TABLE IF EXISTS data";
                database.execSQL(sql);
                didSucceed = true;
            } catch (Exception ex) {
                Log.e(TAG, "Failed to drop database: " + ex.getMessage());
            }
        }
        return didSucceed;
    }

    // ------------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------------

    /**
     *  Save / insert a list of episodes to the database
     * @param episodes episodes to save
     * @return count of episodes updated
     */
    public int saveEpisodes(List<PodcastEpisode> episodes) {
        // Counts only episodes that saveEpisode wrote; null or invalid entries are rejected there
        // and not counted, and a null list returns 0.
        int updateCount = 0;
        if (episodes != null) {
            for (int i = 0; i < episodes.size(); i++) {
                PodcastEpisode episode = episodes.get(i);
                boolean wasUpdated = saveEpisode(episode);
                if (wasUpdated) {
                    updateCount++;
                }
            }
        }
        return updateCount;
    }

    /**
     * Fetch an episode from the database with the given identity
     * @param showUid show identifier
     * @param episodeUid episode identifier
     * @return podcast episode or null if not found
     */
    public PodcastEpisode getEpisode(String showUid, String episodeUid) {

        // Empty identifiers return null before querying; an empty episode uid would otherwise
        // address the show row.
        if (showUid == null || showUid.length() == 0) {
            return null;
        }

        if (episodeUid == null || episodeUid.length() == 0) {
            return null;
        }

        String where = "show=? AND episode=?";
        String[] whereValues = new String[] {showUid, episodeUid};

        // The clause names episode, so queryEpisodes adds no filter of its own; the primary key
        // allows at most one matching row.
        List<PodcastEpisode> episodes = queryEpisodes(where,whereValues,0);

        if (episodes.size() == 0) {
            return null;
        }

        return episodes.get(0);
    }

    /**
     * Fetch a show from the database with the given identity
     * @param uid show identifier
     * @return show with given identifier, or null if not found
     */
    public Show getShow(String uid) {
        Cursor cursor = null;
        Show show = null;

        if (database == null) {
            return null;
        }

        if (uid == null || uid.length() == 0) {
            return null;
        }

        try {

            // The empty episode value selects the show row rather than any of its episodes.
            String episodeUid = "";
            String whereExpr = "show=? AND episode=?";
            String[] whereArgs = new String[] {uid, episodeUid};
            cursor = database.query("data",showColumns(),whereExpr,whereArgs,
                    null,null,null,null);

            // No show row for this uid: the cursor is closed and null returned.
            if (!cursor.moveToFirst()) {
                Utils.tryCloseHandle(cursor);
                return null;
            }

            // Indexes follow kShowSelectFields: 0 show into guid, 1 sourceUrl into url, 3
            // description into summary, 5 feedUrl into rssUrl, 10 totalUpload into
            // unsyncedMinutes, 11 flags.
            show = new Show();
            show.guid = nonNull(cursor.getString(0));
            show.url = nonNull(cursor.getString(1));
            show.title = nonNull(cursor.getString(2));
            show.summary = nonNull(cursor.getString(3));
            show.website = nonNull(cursor.getString(4));
            show.rssUrl = nonNull(cursor.getString(5));
            show.imageUrl = nonNull(cursor.getString(6));
            show.category = nonNull(cursor.getString(7));
            show.updated = nonNull(cursor.getString(8));
            show.totalMinutes = cursor.getLong(9);
            show.unsyncedMinutes = cursor.getLong(10);
            show.flags = cursor.getLong(11);

            Utils.tryCloseHandle(cursor);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to get show with uid: " + uid + " - " + ex.getMessage());
            Utils.tryCloseHandle(cursor);
            return null;
        }

        return show;
    }

    /**
     * Return episodes from the database matching the given arguments
     * @param uid show uid to match (comma separated for several), or empty / null to return all episodes
     * @param mask if positive, those with given flags bits set, if negative those without these bits set
     * @param limit maximum number to return, or 0 for no limit
     * @return matching episodes
     */
    public List<PodcastEpisode> getEpisodesByFlags(String uid, int mask, int limit) {

        // A negative mask flips the test from any of these bits set to none of them set; for
        // example, mask -6 becomes 6 with includeFlags false.
        boolean includeFlags = true;

        if (mask < 0) {
            // Math.abs leaves Integer.MIN_VALUE negative, so that mask fails the mask > 0 test
            // below and adds no flag filter.
            mask = Math.abs(mask);
            includeFlags = false;
        }

        String where = "";

        // A null or empty uid leaves out the show filter, so episodes of every show are matched.
        if (uid != null && uid.length() > 0) {
            if (uid.contains(",")) {
                // For example, "a,b" becomes show IN ('a','b'); split drops trailing empty
                // strings, so "a," yields just 'a'.
                String[] terms = uid.split(",");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < terms.length; i++) {
                    String item = terms[i];
                    // Each uid is written as a SQL string literal with single quotes doubled, so
                    // o'x becomes 'o''x' and the quote stays part of the value.
                    String raw = String.format(Locale.US,"'%s'",item.replace("'", "''"));
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(raw);
                }
                String joined = sb.toString();
                where = String.format(Locale.US,"show IN (%s)",joined);
            }
            else {
                where = String.format(Locale.US,"show='%s'",uid.replace("'", "''"));
            }
        }

        // With a positive mask the clause is the bare flags & mask, which SQLite treats as true
        // when any masked bit is set: for mask 6, flags 4 matches. The negated form adds = 0, so
        // flags 4 is excluded and flags 1 matches. A mask of 0 adds no flag filter.
        if (mask > 0) {
            String bitExpr = String.format(Locale.US,"flags & %d",mask);
            if (!includeFlags) {
                bitExpr += " = 0";
            }
            if (where.length() > 0) {
                where +=  " AND " + bitExpr;
            }
            else {
                where = bitExpr;
            }
        }

        // Values are already embedded in the clause, so no bind arguments are passed; the clause
        // never names episode outside quotes, so queryEpisodes adds its show-row exclusion.
        return queryEpisodes(where,null,limit);
    }

    /**
     * Return episodes from database matching the given query arguments
     * @param whereExpr sql where clause
     * @param whereVals sql where clause values
     * @param limit limit the size of the result set or 0 for no limit
     * @return matching episodes
     */
    public List<PodcastEpisode> queryEpisodes(String whereExpr, String[] whereVals, int limit) {
        // Returns an empty list, not null, before open, for a null whereExpr and on any SQL error;
        // an empty whereExpr matches every episode row.
        List<PodcastEpisode> episodes = new ArrayList<>();
        Cursor cursor = null;
        // published is a TEXT column, so newest-first ordering is a string comparison of the
        // stored values.
        String orderBy = "published DESC";

        if (database == null || whereExpr == null) {
            return episodes;
        }

        try {
            String where = "";
            // Show rows are excluded unless the caller's clause mentions "episode" outside its
            // quoted values, even inside a longer name. Such callers must exclude show rows
            // themselves if they need to.
            if (!whereExpr.replaceAll("'[^']*'", "").contains("episode")) {
                where += "episode!=''";
                if (whereExpr.length() > 0) {
                    where += " AND " + whereExpr;
                }
            }
            else {
                where += whereExpr;
            }
            // A limit of 0 or below passes null, meaning no LIMIT clause.
            String queryLimit = limit > 0 ? String.valueOf(limit) : null;
            cursor = database.query("data",episodeColumns(),where,whereVals,null,
                    null,orderBy,queryLimit);

            while (cursor.moveToNext()) {
                // Indexes follow kEpisodeSelectFields, with its last entry split in two: 12
                // progress, 13 updated, 14 bookmarks.
                PodcastEpisode episode = new PodcastEpisode();
                episode.podcastUid = nonNull(cursor.getString(0));
                episode.uid = nonNull(cursor.getString(1));
                episode.title = nonNull(cursor.getString(2));
                episode.description = nonNull(cursor.getString(3));
                episode.imageUrl = nonNull(cursor.getString(4));
                episode.mediaUrl = nonNull(cursor.getString(5));
                episode.mediaType = nonNull(cursor.getString(6));
                episode.mediaSize = cursor.getLong(7);
                episode.pubDate = nonNull(cursor.getString(8));
                episode.position = cursor.getLong(9);
                episode.duration = cursor.getLong(10);
                episode.flags = cursor.getLong(11);
                episode.progress = nonNull(cursor.getString(12));
                episode.updateStamp = nonNull(cursor.getString(13));
                episode.bookmarks = nonNull(cursor.getString(14));
                episodes.add(episode);
            }

            Utils.tryCloseHandle(cursor);

        } catch (Exception ex) {
            Log.e(TAG,"Failed to get episodes: " + ex.getMessage());
            Utils.tryCloseHandle(cursor);
        }

        return episodes;
    }

/*
    fast merge episode data into podcast show
 */
    public void fastMerge(Show show, List<PodcastEpisode> episodes) {

        // show and episodes must be non-null: show.title is read here and episodes.size() below,
        // with no checks.
        Log.d(TAG,"Fast Merge started for show: " + show.title);

        // Loads every stored episode of this show once, with no flag filter and no limit; each
        // incoming episode is compared against this snapshot, so a duplicate within the incoming
        // list takes the add path twice, and its second save updates the row the first one
        // inserted.
        List<PodcastEpisode> currentEpisodes = getEpisodesByFlags(show.guid, 0, 0);

        int updateCount = 0;
        int newCount = 0;
        int errorCount = 0;

        for (int incoming = 0; incoming < episodes.size(); incoming++) {
            PodcastEpisode incomingEpisode = episodes.get(incoming);
            boolean didFindMatch = false;
            for (int stored = 0; stored < currentEpisodes.size(); stored++) {
                PodcastEpisode storedEpisode = currentEpisodes.get(stored);
                // A match needs both uid and show uid equal; the stored copy takes in the incoming
                // data and is written only when isDirty then reports true, so unchanged episodes
                // cost no write.
                if (storedEpisode.uid.equals(incomingEpisode.uid) && storedEpisode.podcastUid.equals(incomingEpisode.podcastUid)) {
                    didFindMatch = true;
                    storedEpisode.merge(incomingEpisode);
                    if (storedEpisode.isDirty()) {
                        Log.d(TAG,"Fast merge: Updating episode " + incomingEpisode.title);
                        if (saveEpisode(storedEpisode)) {
                            updateCount++;
                        }
                        else {
                            errorCount++;
                        }
                    }
                    // Stops at the first match, since the primary key allows only one stored row
                    // per pair.
                    break;
                }
            }

            if (!didFindMatch) {
                Log.d(TAG,"Fast Merge: Adding new episode: " +  incomingEpisode.title);
                // Episodes not yet stored get flag bit 4 before saving; loadShowMeta counts that
                // bit into newCount.
                incomingEpisode.setFlags(4L);
                if (saveEpisode(incomingEpisode)) {
                    newCount++;
                }
                else {
                    errorCount++;
                }
            }
        }

        // A failure here means saveEpisode returned false, including for incoming episodes that
        // fail isValid.
        String message = String.format(Locale.US,"Fast Merge Completed for show: %s with Adds: %d Updates: %d Failures: %d",
                show.title,newCount,updateCount,errorCount);
        Log.d(TAG, message);
    }

// ------------------------------------------------------------------------
// Managing object
// ------------------------------------------------------------------------

    /**
     * Report on database opened state
     * @return true if open, false if not open
     */
    public boolean isOpen() {
        boolean isOpen = database != null && database.isOpen();
        return isOpen;
    }

    /**
     * Open database with given name from application context
     * @param ctx application context
     * @param name name of database (internal directory)
     * @return true if sucessful, false if failed
     */
    public boolean open(Context ctx, String name) {

        // Bad arguments throw instead of returning false, unlike the failure paths below.
        if (ctx == null || name == null || name.length() ==0) {
            throw new IllegalArgumentException("Must open database from valid context with valid name.");
        }

        try {
            // Any previously opened database is closed first, so calling open twice leaves a
            // single helper.
            close();
            // getWritableDatabase runs onCreate for a new file and onUpgrade when the stored
            // version is below 2, where upgradeTable adds any missing columns.
            final int kDatabaseVersion = 2;
            dbHelper = new DatabaseHelper(ctx, kDatabaseVersion, name);
            database = dbHelper.getWritableDatabase();
            boolean didOpen = isOpen();
            if (didOpen) {
                Log.i(TAG, "Opened database at " + database.getPath());
            }
            else {
                Log.e(TAG,"Failed to open database with name: " + name);
            }
            return didOpen;
        } catch (Exception ex) {
            // Exceptions from the helper are logged, and the method reports false.
            Log.e(TAG,"Failed to open database: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Save episode to database creating new if necessary or updating existing
     * @param episode episode to save
     * @return true if successful, false if failed
     */
    public boolean saveEpisode(PodcastEpisode episode) {

        // Null, invalid or pre-open calls return false without touching the table.
        if (database == null || episode == null || !episode.isValid()) {
            return false;
        }

        try {

            ContentValues values = episodeToValues(episode);
            // CONFLICT_IGNORE makes the insert return -1 instead of throwing when a row with the
            // same (show, episode) key exists, which sends control to the update below; a new key
            // returns its row id.
            long rowId = database.insertWithOnConflict("data",null,values, SQLiteDatabase.CONFLICT_IGNORE);
            if (rowId >= 0) {
                return true;
            }

            String whereClause = "show=? AND episode=?";
            String podUid = nonNull(episode.podcastUid);
            String epUid = nonNull(episode.uid);
            String[] whereVals = new String[] {podUid, epUid};
            // The update rewrites every column in values on the existing row; zero rows updated
            // falls through to the failure log.
            long updateCount = database.updateWithOnConflict("data",values,whereClause,whereVals,SQLiteDatabase.CONFLICT_NONE);

            if (updateCount > 0) {

                return true;
            }

        } catch (Exception ex) {
            Log.e(TAG,"Failed to insert or update episode: " + ex.getMessage());
            return false;
        }

        Log.e(TAG,"Failed to insert or update episode with uid: " + episode.uid);
        return false;
    }

    /**
     * Save show to database creating new and / or updating existing
     * @param show show to save
     * @return true if successful or false if failed
     */
    public boolean saveShow(Show show) {

        if (database == null) {
            return false;
        }

        if (show == null || !show.hasIdentity()) {
            return false;
        }

        try {

            ContentValues values = showToValues(show);
            // Same insert-then-update pattern as saveEpisode, with the empty episode value
            // completing the show row's key.
            long rowId = database.insertWithOnConflict("data",null,values,SQLiteDatabase.CONFLICT_IGNORE);
            if (rowId >= 0) {
                return true;
            }
            String podUid = nonNull(show.guid);
            String episodeUid = "";
            String whereExpr = "show=? AND episode=?";
            String[] whereVals = new String[] {podUid, episodeUid};
            long count = database.updateWithOnConflict("data",values,whereExpr,whereVals,SQLiteDatabase.CONFLICT_NONE);
            if (count <= 0) {
                Log.e(TAG,"Failed to insert or update show with uid: " + show.guid);
                return false;
            }
            return true;
        } catch (Exception ex) {
            Log.e(TAG,"Failed to insert or update show: " + ex.getMessage());
            return false;
        }
    }

    /**
     *  Merge episode with all episodes in database sharing its uid
     * @param episode episode to save / merge with all existing data
     * @return true if anything was saved or false if nothing was saved
     */
    public boolean saveEpisodeToShows(PodcastEpisode episode) {
        // Finds every row with this episode uid under any show; the clause names episode, so
        // queryEpisodes adds no show-row filter. episode must be non-null, since its uid is read
        // here.
        List<PodcastEpisode> searchEpisodes = queryEpisodes("episode=?", new String[] {episode.uid},0);
        boolean didSave = false;
        boolean foundInOwnShow = false;
        for (int i = 0; i < searchEpisodes.size(); i++) {
            PodcastEpisode searchEpisode = searchEpisodes.get(i);
            // Each copy first takes in the incoming data; if bit 8 is then set on the copy, bit 4
            // is cleared from it.
            searchEpisode.merge(episode);
            if (searchEpisode.hasFlag(8L)) {
                searchEpisode.clearFlags(4L);
            }
            // Every other copy is then merged in, so copies of one episode under different shows
            // converge; with three matches, each copy merges the incoming episode plus the other
            // two.
            for (int other = 0; other < searchEpisodes.size(); other++) {
                if (i == other) {
                    continue;
                }
                PodcastEpisode otherEpisode = searchEpisodes.get(other);
                searchEpisode.merge(otherEpisode);
            }
            // The show uid comparison ignores case, unlike the exact equals match in fastMerge.
            if (searchEpisode.podcastUid.equalsIgnoreCase(episode.podcastUid)) {
                foundInOwnShow = true;
            }
            if (searchEpisode.isDirty()) {

                if (saveEpisode(searchEpisode)) {
                    searchEpisode.clearDirty();
                    didSave = true;
                }
            }
        }

        // With no copy under the episode's own show, a new row is created there with bit 4 set,
        // provided the episode is valid.
        if (!foundInOwnShow && episode.isValid()) {
            PodcastEpisode newEpisode = new PodcastEpisode(episode);
            newEpisode.setFlags(4L);
            if (saveEpisode(newEpisode)) {
                didSave = true;
            }
        }

        return didSave;
    }

    /**
     * Insert or update show to database based on given arguments
     * @param show show to insert or update
     * @return true if successful or false if failed
     */
    public boolean upsertShow(Show show) {
        // An existing show row is merged with the incoming show and saved only when isChanged
        // reports true, so an unchanged show returns false though nothing failed; a show not yet
        // stored is saved as given.
        boolean didSave = false;
        if (show != null) {
            Show dbShow = getShow(show.guid);
            if (dbShow != null) {
                dbShow.mergeFrom(show);
                if (dbShow.isChanged()) {
                    didSave = saveShow(dbShow);
                    if (didSave) {
                        dbShow.clearChanged();
                    }
                }
            }
            else {
                didSave = saveShow(show);
            }
        }
        return didSave;
    }

    /**
     * Delete show from database, including all episodes
     * @param showUid uid of show to delete
     * @return true if successful or false if failed or not found
     */
    public boolean deleteShow(String showUid) {

        boolean didDelete = false;

        if (database == null) {
            return false;
        }

        if (showUid == null || showUid.length() == 0) {
            return false;
        }

        try {

            // Matching only on show removes the show row and all its episode rows in one
            // statement, since they share the show value.
            String whereExpr = "show=?";
            String[] whereArgs = new String[] {showUid};
            long deletedCount = database.delete("data",whereExpr,whereArgs);
            if (deletedCount < 0) {
                Log.e(TAG,"Failed to delete shows and episodes with uid: " + showUid);
                didDelete = false;
            }
            else {
                // Zero rows deleted, as for an unknown uid, reports false, the same as a failure.
                didDelete = deletedCount > 0;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to delete shows and episodes: "+ ex.getMessage());
        }
        return didDelete;
    }

    /**
     * Delete episode from database
     * @param showUid show identifier
     * @param episodeUid episode identifier
     * @return true if deleted and false if not deleted
     */
    public boolean deleteEpisode(String showUid, String episodeUid) {

        boolean didDelete = false;

        if (database == null) {
            return false;
        }

        if (showUid == null || showUid.length() == 0) {
            return false;
        }

        if (episodeUid == null || episodeUid.length() == 0) {
            return false;
        }

        try {
            String whereClause = "show=? AND episode=?";
            String[] whereVals = new String[] {showUid, episodeUid};
            long deletedCount = database.delete("data",whereClause,whereVals);
            if (deletedCount < 0) {
                Log.e(TAG, "Failed to delete episode with uid: " + episodeUid);
                didDelete = false;
            }
            else {
                // A missing row reports false, the same as a failure.
                didDelete = deletedCount > 0;
            }

        } catch (Exception ex) {
            Log.e(TAG,"Failed to delete episode " + ex.getMessage());
            return false;
        }
        return didDelete;
    }

    /**
     * Return list of all shows from database
     * @return shows from database
     */
    public List<Show> getShows() {

        List<Show> shows = new ArrayList<>();
        Cursor cursor = null;

        if (database == null) {
            return shows;
        }

        try {
            // Only show rows, those with an empty episode value, are selected, ordered by title.
            String whereExpr = "episode = ?";
            String[] whereVals = new String[] { "" };
            String orderBy = "title";
            cursor = database.query("data",showColumns(),whereExpr,whereVals,
                    null, null, orderBy, null);

            while (cursor.moveToNext()) {

                Show show = new Show();
                show.guid = nonNull(cursor.getString(0));
                show.url = nonNull(cursor.getString(1));
                show.title = nonNull(cursor.getString(2));
                show.summary = nonNull(cursor.getString(3));
                show.website = nonNull(cursor.getString(4));
                show.rssUrl = nonNull(cursor.getString(5));
                show.imageUrl = nonNull(cursor.getString(6));
                show.category = nonNull(cursor.getString(7));
                show.updated = nonNull(cursor.getString(8));
                show.totalMinutes = cursor.getLong(9);
                show.unsyncedMinutes = cursor.getLong(10);
                show.flags = cursor.getLong(11);

                // Each show also gets its episode counts from a separate query, so loading N shows
                // runs N + 1 queries.
                loadShowMeta(show);

                shows.add(show);
            }

            Utils.tryCloseHandle(cursor);

        } catch (Exception ex) {
            Log.e(TAG,"Failed to get shows: " + ex.getMessage());
            Utils.tryCloseHandle(cursor);
        }

        return shows;
    }

    /**
     * Calculate meta information for given podcast show
     * @param show show to fill in meta information
     */
    public void loadShowMeta(Show show) {
        Cursor cursor = null;

        if (database == null || show == null) {
            return;
        }

        try {

            String podUid = nonNull(show.guid);
            String episodeUid = "";

            // Each (flags & bit) >> n term is 1 when that bit is set and 0 otherwise, so SUM
            // counts rows having the bit. For flags 6 (bits 2 and 4), a row adds its mediaSize to
            // the size total and 1 to both downloadedCount and newCount. The episode != ''
            // condition keeps the show row out of COUNT(*).
            String cmd = "SELECT COUNT(*), " +
                    "SUM(mediaSize * ((flags & 2) >> 1)), " +
                    "SUM((flags & 2) >> 1), " +
                    "SUM((flags & 4) >> 2), " +
                    "SUM((flags & 16) >> 4), " +
                    "SUM((flags & 32) >> 5)" +
                    " FROM data" +
                    " WHERE show=?" +
                    " AND episode !=?";

            String[] args = new String[] {podUid, episodeUid};

            cursor = database.rawQuery(cmd, args);

            // The aggregate returns a single row, whose columns fill the count fields in the order
            // they are selected.
            if (cursor.moveToFirst()) {
                show.total = cursor.getLong(0);
                show.downloadedSize = cursor.getLong(1);
                show.downloadedCount = cursor.getLong(2);
                show.newCount = cursor.getLong(3);
                show.favoriteCount = cursor.getLong(4);
                show.bookmarkedCount = cursor.getLong(5);
            }

            Utils.tryCloseHandle(cursor);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to calculate show meta: " + ex.getMessage());
            Utils.tryCloseHandle(cursor);
        }

    }

    /**
     * Fetch combined totals for all shows
     * @return show with totals calculated
     */
    public Show getTotals() {

        // Runs the same sums as loadShowMeta over the episodes of every show; before open it
        // returns a new Show with its count fields never set.
        Show calculatedShow = new Show();
        Cursor cursor = null;

        try {
            if (database != null) {

                String cmd = "SELECT COUNT(*), " +
                        "SUM(mediaSize * ((flags & 2) >> 1)), " +
                        "SUM((flags & 2) >> 1), " +
                        "SUM((flags & 4) >> 2), " +
                        "SUM((flags & 16) >> 4), " +
                        "SUM((flags & 32) >> 5) " +
                        "FROM data " +
                        "WHERE episode !=?";

                String episodeUid = "";
                String args[] = new String[] {episodeUid};

                cursor = database.rawQuery(cmd, args);

                if (cursor.moveToFirst()) {
                    calculatedShow.total = cursor.getLong(0);
                    calculatedShow.downloadedSize = cursor.getLong(1);
                    calculatedShow.downloadedCount = cursor.getLong(2);
                    calculatedShow.newCount = cursor.getLong(3);
                    calculatedShow.favoriteCount = cursor.getLong(4);
                    calculatedShow.bookmarkedCount = cursor.getLong(5);
                }

                Utils.tryCloseHandle(cursor);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to calculate show meta: " + ex.getMessage());
            Utils.tryCloseHandle(cursor);
        }

        return calculatedShow;
    }

    /**
     * Remove all podcasts and episodes from database
     * @return true if the table was recreated or false if failed
     */
    public boolean reset() {
        // The drop result is ignored; the return value reports only whether the table exists
        // afterwards.
        dropTable();
        return ensureTable();
    }

    /**
     * Merge show and episode table, adding and updating values appropriately
     * @param show show with metadata to merge
     * @param episodes episodes associated with show to merge
     */
    public void mergeShow(Show show, List<PodcastEpisode> episodes) {

        // A show without identity, a null list or an empty list returns before any write, so the
        // show row is neither created nor updated without incoming episodes.
        if (show == null || !show.hasIdentity()) {
            return;
        }

        if (episodes == null) {
            return;
        }

        int numberOfEpisodes = episodes.size();
        if (numberOfEpisodes == 0) {
            return;
        }

        Log.d(TAG, "Fast Merging Show: " + show.title + " Episodes: " + numberOfEpisodes);

        // Episodes are merged before the show row is upserted.
        fastMerge(show, episodes);

        upsertShow(show);

        Log.d(TAG,"Fast Merged Show: " + show.title + " Episodes: " + numberOfEpisodes);

    }

    /**
     * close whatever database is currently open
     * @return true if successful / database closed or false if failed
     */
    public boolean close() {
        // Returns false when nothing is open; if closing throws, both fields keep their values.
        if (dbHelper != null) {
            try {
                dbHelper.close();
                // Clearing the fields makes isOpen and the null checks in other methods treat this
                // object as closed.
                database = null;
                dbHelper = null;
                return true;
            } catch (Exception ex) {
                Log.e(TAG,"Failed to close database: " + ex.getMessage());
            }
        }
        return false;
    }

// ------------------------------------------------------------------------
// Defined internal classes
// ------------------------------------------------------------------------

    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Inner, non-static class, so its callbacks can call the outer createTable and
         * upgradeTable.
         */
        DatabaseHelper(Context ctx, int version, String name) {
            super(ctx,name,null,version);
        }

        /**
         * On create callback from sql lite helper
         * @param db database
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only for a new database file; a failure is logged, not thrown, so
            // getWritableDatabase still returns a handle without the table.
            if (createTable(db)) {
                Log.i(TAG,"Database created at " + db.getPath());
            }
            else {
                Log.e(TAG,"Failed to create database at " + db.getPath());
            }
        }

        /**
         * Overriding replaces SQLiteOpenHelper's default, which throws on a lower version, so
         * opening with an older version number only logs a warning.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String message = "Downgrading database is not supported. (from version " + oldVersion + " to version " + newVersion + ")";
            Log.w(TAG,message);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // upgradeTable checks existing columns rather than oldVersion, so the same code serves
            // any older version.
            if (upgradeTable(db)) {
                Log.i(TAG,"Database upgraded from version " + oldVersion + " to version "
                        + newVersion + " at " + db.getPath());
            }
            else {
                Log.e(TAG,"Failed to upgrade database  from version " + oldVersion
                        + " to version " + newVersion + " at " + db.getPath());
            }
        }
    }

}
