/*
 * Reads a bundled raw JSON config once, when the singleton is created, and exposes its fields with
 * defaults for missing or empty values. Per-show credentials and error messages are kept in
 * AppSettings under the show's guid. getAuthenticatedUrl combines them with a show's restriction
 * flags to build a feed url that carries the credentials. loadPodcastsFromConfig turns the
 * config's "podcasts" entries into Show records in PodcastManager's database, and logout clears a
 * show's sign-in and removes its episodes. Theme colors are computed on first request and cached
 * in static fields.
 */
package com.garrotec.podcaster;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.garrotec.podcaster.lib.ColorUtils;
import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.JsonHelper;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.Show;
import com.garrotec.tomleykis.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/***
 * Class for reading basic podcast post info from config.json and making it available to the app.
 */
public class Podcaster {

    private static final String TAG = "Podcaster";
    private static Podcaster instance = null;
    /**
     * Integer.MIN_VALUE marks a color not yet computed; being static, the cached values are shared
     * by all callers.
     */
    private static int themeColor = Integer.MIN_VALUE;
    private static int themeColorDark = Integer.MIN_VALUE;
    private static int themeColorLight = Integer.MIN_VALUE;

    private Context appContext;
    /**
     * Parsed root of the config; it is assigned once in loadConfig and every config getter reads
     * from it.
     */
    private JsonObject config;

    /**
     * Keeps the application context, which lives as long as the process, and loads the config
     * before returning, so the getters work right after construction.
     */
    protected Podcaster(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Cannot create Podcaster with null context.");
        }
        appContext = context.getApplicationContext();
        loadConfig();
    }

    /**
     * Synchronized so that concurrent first calls create one instance; only the context of the
     * first call is used, and later contexts are ignored.
     */
    public static synchronized Podcaster getInstance(Context context) {
        if (null == instance) {
            instance = new Podcaster(context);
        }
        return instance;
    }

    /**
     * Drops the extension before the lookup: for "logo.png" the last dot is at 4, so ".png" is
     * removed and "logo" is resolved. A null or empty name, or a name with no matching drawable,
     * yields 0.
     */
    private int getDrawableId(String drawableName) {

        int id = 0;
        if (drawableName != null && drawableName.length() != 0) {

            int lastDot = drawableName.lastIndexOf(".");
            if (lastDot >= 0) {
                String ext = drawableName.substring(lastDot, drawableName.length());
                drawableName = drawableName.replace(ext, "");
            }

            Resources res = appContext.getResources();
            String packageName = appContext.getPackageName();
            id = res.getIdentifier(drawableName, "drawable", packageName);
        }
        return id;
    }

    private void loadConfig() {

        try {

            Resources res = appContext.getResources();
            InputStream inputStream = res.openRawResource(R.raw.config);

            InputStreamReader inputReader = new InputStreamReader(inputStream);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonReader jsonReader = gson.newJsonReader(inputReader);
            this.config = gson.fromJson(jsonReader, JsonObject.class);

            // The readers are closed from the outermost wrapper inward, after parsing has
            // finished.
            Utils.tryCloseHandle(jsonReader);
            Utils.tryCloseHandle(inputReader);
            Utils.tryCloseHandle(inputStream);

        } catch (Exception ex) {
            // On any failure the error is logged and config stays unassigned, but the constructor
            // still completes.
            Log.e(TAG, "Failed to load json config: " + ex.getMessage());
        }
    }

    /* property reads */

    public String getAppId() {
        return JsonHelper.getString(config, "appId", "");
    }

    public String getImage() {
        return JsonHelper.getString(config, "image", "");
    }

    public String getUsername(Show show) {
        return show == null ? "" : getUsername(show.guid);
    }

    public String getPassword(String guid) {
        return (guid == null || guid.length() == 0)
                ? "" : AppSettings.getInstance(appContext).getString(guid, "password", "");
    }

    public String getPassword(Show show) {
        return show == null ? "" : getPassword(show.guid);
    }

    public String getAppName() {
        return JsonHelper.getString(config, "name", "");
    }

    public String getError(String uid) {
        return (uid == null || uid.length() == 0)
                ? "" : AppSettings.getInstance(appContext).getString(uid, "error", "");
    }

    public String getAppUrl() {
        // The fallback is passed to JsonHelper as its default, whereas getWebsite substitutes its
        // fallback whenever the value it reads is empty.
        return JsonHelper.getString(config, "app", "http://podcasts.example/");
    }

    public String getWebsite() {
        String website = JsonHelper.getString(config, "website", "");
        return website.length() == 0 ? "http://podcasts.example/" : website;
    }

    public String getSupportUrl() {
        String support = JsonHelper.getString(config, "support", "");
        // An empty support entry chains to getWebsite, which in turn falls back to its fixed
        // default.
        return support.length() == 0 ? getWebsite() : support;
    }

    /**
     * Adds the stored credentials to the show's url according to its flags. With user "a" and
     * password "b", flag 131072 appends "?username=a&password=b", or appends it with "&" when the
     * url already has a query, while flag 262144 inserts "a:b@" after the scheme separator. Shows
     * without identity give "" and unrestricted shows give their url unchanged.
     */
    public String getAuthenticatedUrl(Show show) {

        String result = "";
        if (show != null && show.hasIdentity()) {

            result = show.url;
            if (show.hasFlag(131072L) || show.hasFlag(262144L)) {

                StringBuilder sb = new StringBuilder(result);
                String username = getUsername(show);
                String password = getPassword(show);

                if (show.hasFlag(131072L)) {
                    // credentials passed as query parameters
                    String suffix = (result.contains("?") ? "&" : "?") + "username=" + Utils.URLEncode(username)
                            + "&password=" + Utils.URLEncode(password);
                    // Appends nothing when the same suffix is already present, so the credentials
                    // are never added twice.
                    if (sb.indexOf(suffix) < 0) {
                        sb.append(suffix);
                    }
                } else if (show.hasFlag(262144L)) {
                    // credentials passed as user info in the url
                    String prefix = Utils.URLEncode(username) + ":" + Utils.URLEncode(password) + "@";
                    if (sb.indexOf(prefix) < 0) {
                        // For a url with a five-letter scheme, "://" is found at 5 and the prefix
                        // goes at 8, just after the separator; with no separator it goes at the
                        // very start.
                        int index = sb.indexOf("://");
                        if (index < 0) index = 0;
                        else index += 3;
                        sb.insert(index, prefix);
                    }
                }
                result = sb.toString();
            }
        }
        return result;
    }

    /**
     * A null or empty guid returns "" without reading the settings.
     */
    public String getUsername(String guid) {
        return guid == null || guid.length() == 0 ? ""
                : AppSettings.getInstance(appContext).getString(guid, "username", "");
    }

    public String getTopic() {
        return JsonHelper.getString(config, "topic", "");
    }

    public String getHomeTitle() {
        // The localized all_shows string is the default when the config has no "home" entry.
        String title = appContext.getString(R.string.all_shows);
        return JsonHelper.getString(config, "home", title);
    }

    /**
     * Returns false and changes nothing unless the show has identity.
     */
    public boolean logout(Show show) {

        boolean success = false;
        if (show != null && show.hasIdentity()) {

            AppSettings settings = AppSettings.getInstance(appContext);
            // Removing the credentials first makes isSignedIn false for this show from this point
            // onward.
            settings.remove(show.guid, "username");
            settings.remove(show.guid, "password");
            settings.remove(show.guid, "error");

            Log.d(TAG, "Performing logout of show " + show.title);
            MediaServiceController controller = MediaServiceController.getInstance(appContext);
            // Playback is stopped before the episodes are deleted.
            controller.stop();

            PodcastManager podcastManager = PodcastManager.getInstance(appContext);
            podcastManager.stopPlayback();

            List<PodcastEpisode> episodes = podcastManager.getEpisodes(show.guid, 0, 0);
            // Each episode has its playlist entry updated, its download deleted and its database
            // row removed, in that order.
            for (int i = 0; i < episodes.size(); ++i) {
                PodcastEpisode episode = episodes.get(i);
                podcastManager.updatePlaylistEntry(episode);
                podcastManager.deleteDownload(episode);
                podcastManager.getDatabase().deleteEpisode(show.guid, episode.uid);
            }

            Map<String, Object> result = podcastManager.buildResultMap(show, null, null);
            // Listeners are notified once, after all deletions are done.
            podcastManager.notifyListeners(result);
            Utils.showShortToast(appContext, R.string.logout_success);
            success = true;
        }

        return success;
    }

    public String getBannerId() {
        return JsonHelper.getString(config, "bannerId", "");
    }

    public int getImageResId() {
        return getDrawableId(getImage());
    }

    public String getLeaderboardId() {
        return JsonHelper.getString(config, "leaderboardId", "");
    }

    public int getThemeColor() {

        // Reads the "theme" hex string, and the same default color is used when the entry is empty
        // and when hexToColor cannot parse it.
        if (themeColor == Integer.MIN_VALUE) {
            String hexColor = JsonHelper.getString(config, "theme", "");
            if (hexColor.length() > 0) {
                themeColor = ColorUtils.hexToColor(hexColor, 0xFF4352B7);
            } else {
                themeColor = 0xFF4352B7;
            }
        }
        return themeColor;
    }

    public int getThemeColorDark() {

        if (themeColorDark == Integer.MIN_VALUE) {
            // Calls getThemeColor, which also caches the base color, and derives this color from
            // it with modifier 0.7.
            themeColorDark = ColorUtils.colorWithModifier(getThemeColor(), 0.7f);
        }
        return themeColorDark;
    }

    public int getThemeColorLight() {

        if (themeColorLight == Integer.MIN_VALUE) {
            // Derived in the same way with modifier 0.4.
            themeColorLight = ColorUtils.colorWithModifier(getThemeColor(), 0.4f);
        }
        return themeColorLight;
    }

    public void setShowError(String showId, String error) {

        // A null or empty showId stores nothing and notifies no one; listeners receive a map that
        // holds only "showUid".
        if (showId != null && showId.length() != 0) {
            AppSettings settings = AppSettings.getInstance(appContext);
            settings.putString(showId, "error", error);

            Map<String, Object> result = new HashMap<>();
            result.put("showUid", showId);
            PodcastManager.getInstance(appContext).notifyListeners(result);
        }
    }

    /**
     * True only for a show with identity that uses either credential flag and does not yet have
     * both a username and a password stored.
     */
    public boolean requiresLogin(Show show) {
        return show != null && show.hasIdentity()
                && (show.hasFlag(131072L) || show.hasFlag(262144L))
                && !isSignedIn(show);
    }

    public boolean isSignedIn(Show show) {
        return show == null ? false : hasCredentials(show.guid);
    }

    public boolean hasCredentials(String showId) {
        String username = getUsername(showId);
        String password = getPassword(showId);
        // A null or empty showId makes both getters return "", so the result is false.
        return (username != null && username.length() > 0
                && password != null && password.length() > 0);
    }

    public boolean saveCredentials(String showId, String username, String password) {
        boolean success = false;
        // All three values must be non-empty; otherwise nothing is written and false is returned.
        // Any stored error is left in place.
        if (showId != null && showId.length() != 0
                && username != null && username.length() != 0
                && password != null && password.length() != 0) {
            AppSettings settings = AppSettings.getInstance(appContext);
            settings.putString(showId, "username", username);
            settings.putString(showId, "password", password);
            success = true;
        }
        return success;
    }

    public void clearError(String showId) {
        // Stores an empty string, which getError returns the same way it returns a missing error.
        setShowError(showId, "");
    }

    public void loadPodcastsFromConfig() {

        // Without a "podcasts" array the method logs a warning and writes nothing.
        JsonArray showArray = JsonHelper.getJsonArray(config, "podcasts");
        if (showArray == null) {
            Log.w(TAG, "No podcasts found in config!");
            return;
        }

        for (int i = 0; i < showArray.size(); ++i) {
            // Each element is read as a JSON object; its "website" value is stored in
            // show.website, and "restricted", "live", "fav" and "trim" become flags.
            JsonObject showObj = showArray.get(i).getAsJsonObject();
            String uid = JsonHelper.getString(showObj, "uid", "");
            String title = JsonHelper.getString(showObj, "title", "");
            String website = JsonHelper.getString(showObj, "website", "");
            String url = JsonHelper.getString(showObj, "url", "");
            String author = website;
            String image = JsonHelper.getString(showObj, "image", "");
            int restricted = JsonHelper.getInt(showObj, "restricted", 0);
            boolean live = JsonHelper.getBoolean(showObj, "live", false);
            boolean fav = JsonHelper.getBoolean(showObj, "fav", false);
            boolean trim = JsonHelper.getBoolean(showObj, "trim", false);

            Show show = new Show();
            show.guid = uid;
            show.title = title;
            show.url = url;
            show.website = author;

            // Entries whose show has no identity are logged and skipped before any flags are set
            // or anything is stored.
            if (show.hasIdentity()) {

                if (fav) show.addFlags(16L);
                if (live) show.addFlags(65536L);
                // restricted: 1 = login via query parameters, 2 = login via url user info
                if (restricted == 1) show.addFlags(131072L);
                else if (restricted == 2) show.addFlags(262144L);
                if (trim) show.addFlags(524288L);

                // Resolved like getImageResId; when no drawable matches, imageUrl is left unset.
                int resId = getDrawableId(image);
                if (resId != 0) {
                    Uri.Builder uriBuilder = new Uri.Builder();
                    // The uri uses the res scheme, with the numeric resource id as its path.
                    uriBuilder.scheme("res");
                    uriBuilder.path(String.valueOf(resId));
                    show.imageUrl = uriBuilder.build().toString();
                }

                // Each valid entry is written to the database as soon as it has been built.
                PodcastManager.getInstance(appContext).getDatabase().upsertShow(show);
                Log.d(TAG, String.format(Locale.US, "Added podcast from config: uid: %s title: %s url: %s"
                        , uid, title, url));

            } else {
                Log.e(TAG, String.format(Locale.US, "Failed to parse podcast from config: uid: %s title: %s url: %s"
                        , uid, title, url));
            }
        }
    }

    public List<JsonObject> getMenu() {

        // A new list is built on each call, and it is empty when the config has no "menu" array.
        List<JsonObject> result = new ArrayList<>();

        JsonArray menuArray = JsonHelper.getJsonArray(config, "menu");
        if (menuArray != null) {
            for (int i = 0; i < menuArray.size(); ++i) {
                result.add(menuArray.get(i).getAsJsonObject());
            }
        }
        return result;
    }
}
