/*
 * Decides when to ask the user to rate the app, and shows that prompt. Each recordEvent call bumps
 * a persisted event count, and bumps a day count on the first call with a new date string.
 * readyToRate checks both counts against their thresholds and against the version last rated.
 * rateApp marks the current version as rated, resets both counters and shows a dialog whose rate
 * button opens the rating URL. All values live in one named PreferenceStore, so they survive
 * restarts and reset clears them together.
 */
package com.garrotec.podcaster.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garrotec.podcaster.lib.settings.PreferenceStore;
import com.garrotec.tomleykis.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppRater
{
    public static final int DAYS_UNTIL_PROMPT = 10;
    public static final int EVENTS_UNTIL_PROMPT = 100;
    public static final String TAG = "AppRater";

    private static final boolean DEBUG = false;

    private static final String KEY_DAY_COUNT = "day_count";
    private static final String KEY_EVENT_COUNT = "event_count";
    private static final String KEY_VERSION_RATED = "version_rated";
    private static final String KEY_LAST_DATE = "last_date";
    private static final String KEY_DAYS_REQUIRED = "days_required";
    private static final String KEY_EVENTS_REQUIRED = "events_required";

    /**
     * Process-wide instance built by the first sharedInstance call; later calls reuse it and
     * ignore their context.
     */
    private static AppRater _rater = null;

    private PreferenceStore _raterPreferences;
    private String _currentVersion = "";
    private String _ratingTitle = "";
    private String _ratingMessage = "";

    private AppRater(Context context) {
        if (context == null) throw new IllegalArgumentException("Context must not be null.");

        _raterPreferences = PreferenceStore.withName(context, "com.tmsoft.apprater");
        _currentVersion = Utils.getAppVersion(context);

        // Title and message are formatted once here with the app name; setRatingTitle and
        // setRatingMessage can replace them but ignore null or empty text.
        String appName = Utils.getAppName(context);
        _ratingTitle = String.format(context.getString(R.string.rate_title), appName);
        _ratingMessage = String.format(context.getString(R.string.rate_message), appName);

        Log.i(TAG, "AppRater initialized for version: " + _currentVersion);
    }

    public static synchronized AppRater sharedInstance(Context context) {
        if (_rater == null) {
            _rater = new AppRater(context);
        }
        return _rater;
    }

    public int daysRequired() {
        // A missing or non-positive stored override falls back to DAYS_UNTIL_PROMPT: nothing
        // stored reads as 0, so 10 is returned.
        int value = _raterPreferences.getInt(KEY_DAYS_REQUIRED, 0);
        return value <= 0 ? DAYS_UNTIL_PROMPT : value;
    }

    public String description() {
        return String.format(Locale.US, "AppRater days: %d/%d events: %d/%d debug: %b rated: %b ready: %b",
                totalDays(), daysRequired(), totalEvents(), eventsRequired(), DEBUG, haveRated(), readyToRate());
    }

    public int eventsRequired() {
        int value = _raterPreferences.getInt(KEY_EVENTS_REQUIRED, 0);
        return value <= 0 ? EVENTS_UNTIL_PROMPT : value;
    }

    /**
     * Rating is tied to the version string. After an update the stored version no longer equals
     * the current one, so this turns false again.
     */
    public boolean haveRated() {
        String version = _raterPreferences.getString(KEY_VERSION_RATED, null);
        if (version != null) {
            return version.equals(_currentVersion);
        }
        return false;
    }

    public void rateApp(final Activity fromActivity) {
        if (fromActivity != null) {
            // The version and the counter reset are written before the dialog appears, so choosing
            // later still counts as rated for this version, and counting restarts from zero.
            _raterPreferences.putString(KEY_VERSION_RATED, _currentVersion);

            // Reset the counters
            _raterPreferences.putInt(KEY_DAY_COUNT, 0);
            _raterPreferences.putInt(KEY_EVENT_COUNT, 0);

            AlertDialog.Builder prompt = new AlertDialog.Builder(fromActivity);
            prompt.setTitle(_ratingTitle);
            prompt.setMessage(_ratingMessage);
            prompt.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String ratingURL = Utils.getRatingURL(fromActivity);
                    Log.d(TAG, "Opening rating url: " + ratingURL);
                    Utils.openURL(fromActivity, ratingURL);
                }
            });
            // A null listener just dismisses the dialog; with cancelable off, back or an outside
            // tap cannot close it, so one of the two buttons must be chosen.
            prompt.setNegativeButton(R.string.later, null);
            prompt.setCancelable(false);
            prompt.create().show();
        }
    }

    public boolean readyToRate() {
        // Example: 10 days and 100 events, with default thresholds and no rating for this version,
        // gives true; 9 days gives false however many events there are.
        return !haveRated() && totalDays() >= daysRequired() && totalEvents() >= eventsRequired();
    }

    public void recordEvent(final Activity activity, boolean promptIfReady) {
        boolean newDay = true;

        // Days are compared as locale-formatted medium date strings. The day count therefore grows
        // once per distinct date on which events occur, not once per elapsed calendar day.
        String today = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
        String lastDate = _raterPreferences.getString(KEY_LAST_DATE, null);
        if (lastDate != null && today.equals(lastDate)) {
            newDay = DEBUG;
        }
        if (newDay) {
            int totalDays = _raterPreferences.getInt(KEY_DAY_COUNT, 0);
            _raterPreferences.putInt(KEY_DAY_COUNT, totalDays + 1);
            _raterPreferences.putString(KEY_LAST_DATE, today);
        }

        int totalEvents = _raterPreferences.getInt(KEY_EVENT_COUNT, 0);
        _raterPreferences.putInt(KEY_EVENT_COUNT, totalEvents + 1);

        if (newDay) {
            Log.i(TAG, "AppRater recorded a new day: " + description());
        }

        // rateApp does nothing for a null activity and leaves the counters as they are, so a later
        // event that has an activity can still prompt.
        if (promptIfReady && readyToRate()) {
            rateApp(activity);
        }

    }

    /**
     * Clears every key in the store, including the rated version and any threshold overrides, so
     * the defaults apply again.
     */
    public void reset() {
        if (_raterPreferences != null) {
            _raterPreferences.clear();
        }
    }

    public void setDaysRequired(int count) {
        // Non-positive counts are ignored and the previous threshold is kept.
        if (count > 0) {
            _raterPreferences.putInt(KEY_DAYS_REQUIRED, count);
            Log.i(TAG, "Apprater setting new days required: " + description());
        }
    }

    public void setEventsRequired(int count) {
        if (count > 0) {
            _raterPreferences.putInt(KEY_EVENTS_REQUIRED, count);
            Log.i(TAG, "Apprater setting new events required: " + description());
        }
    }

    public void setRatingMessage(String message) {
        if (message != null && message.length() > 0) {
            _ratingMessage = message;
        }
    }

    public void setRatingTitle(String title) {
        if (title != null && title.length() > 0) {
            _ratingTitle = title;
        }
    }

    public void setReadyToRate() {
        // Overwrites the rated version so it no longer matches a non-empty current version, and
        // raises both counters to their thresholds, which makes readyToRate true.
        _raterPreferences.putString(KEY_VERSION_RATED, "");
        _raterPreferences.putInt(KEY_DAY_COUNT, daysRequired());
        _raterPreferences.putInt(KEY_EVENT_COUNT, eventsRequired());
    }

    public int totalDays() {
        return _raterPreferences.getInt(KEY_DAY_COUNT, 0);
    }

    public int totalEvents() {
        return _raterPreferences.getInt(KEY_EVENT_COUNT, 0);
    }

}
