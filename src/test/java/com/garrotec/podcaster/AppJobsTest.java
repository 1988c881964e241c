/*
 * Robolectric tests that drive the app from the outside, working on AppTest's home activity.
 * opened launches a fresh MainActivity with an intent and returns the activity it went on to
 * start. tapDrawer clicks a drawer entry by its label. Both rely on getNextStartedActivity
 * removing what it returns, so each check reads only the result of the step just before it. The
 * values checked, such as the app link, share text and links, come from the test app's
 * configuration.
 */
package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;

import com.garrotec.podcaster.lib.AppRater;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.firebase.FirebaseNotificationReceiver;
import com.garrotec.podcaster.lib.firebase.RemoteConfigHelper;
import com.garrotec.podcaster.view.activity.EpisodeListActivity;
import com.garrotec.podcaster.view.activity.SettingsActivity;
import com.garrotec.podcaster.view.activity.WebActivity;
import com.garrotec.tomleykis.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** Push messages, deep links, the drawer's entries, sharing, rating, remote config and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppTest {

    /**
     * First checks that the manifest resolves the intent to MainActivity, then runs it through
     * setup and returns what handleIntent started, or null.
     */
    private Intent opened(Intent intent) throws Exception {
        assertEquals(MainActivity.class.getName(), home.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StartApp.runFor(1);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The push is expected under notification id 4 on the playapod_push channel; its tap reopens
     * MainActivity, which opens the episode list for uid daily.
     */
    @Test
    public void aPushMessageIsShownAndItsTapOpensWhatItNames() throws Exception {
        FirebaseNotificationReceiver receiver = Robolectric.buildService(FirebaseNotificationReceiver.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("uid", "daily");
        receiver.onMessageReceived(new RemoteMessage("sender", data, new RemoteMessage.Notification("New episode", "Monday is out", "default")));

        Notification shown = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertEquals("playapod_push", shown.getChannelId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Intent list = opened(tap);
        assertEquals(EpisodeListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("daily", list.getStringExtra("show"));

        // This intent has no data URI, so in handleIntent only Utils.handleNotificationIntent can
        // turn the rss extra into the showLink of an info screen.
        Intent info = opened(new Intent(home, MainActivity.class).putExtra("rss", "http://feeds.example/x.xml"));
        assertEquals("http://feeds.example/x.xml", info.getStringExtra("showLink"));

        ((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The tray was cleared first, so a null here proves a message without a notification part
        // posts nothing.
        receiver.onMessageReceived(new RemoteMessage("sender", data, null));
        assertNull(shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4));
    }

    @Test
    public void deepLinksInBothFormsOpenAShowAFeedOrAPage() throws Exception {
        assertEquals("daily", opened(new Intent(Intent.ACTION_VIEW, Uri.parse("podcaster://podcast/daily"))).getStringExtra("show"));
        String feed = Utils.URLEncode("http://feeds.example/x.xml");
        Intent info = opened(new Intent(Intent.ACTION_VIEW, Uri.parse("https://deeplink.example/rss/" + feed)));
        assertEquals(WebActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("http://feeds.example/x.xml", info.getStringExtra("showLink"));
        Intent page = opened(new Intent(Intent.ACTION_VIEW, Uri.parse("podcaster://link/" + Utils.URLEncode("http://site.example/a"))));
        assertEquals("http://site.example/a", page.getStringExtra("webLink"));
    }

    /**
     * Searches groups first, then each group's children. performItemClick at the flat position
     * fires MainActivity's group or child listener; children of the links group are reachable
     * because MainActivity expands it.
     */
    private void tapDrawer(String label) {
        ExpandableListView drawer = home.findViewById(R.id.navigationList);
        for (int group = 0; group < drawer.getExpandableListAdapter().getGroupCount(); group++) {
            com.garrotec.podcaster.view.navigation.NavigationItem item =
                    (com.garrotec.podcaster.view.navigation.NavigationItem) drawer.getExpandableListAdapter().getGroup(group);
            if (item.getLabel().equals(label)) {
                drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
                return;
            }
            for (int child = 0; child < drawer.getExpandableListAdapter().getChildrenCount(group); child++) {
                if (((com.garrotec.podcaster.view.navigation.NavigationItem) drawer.getExpandableListAdapter().getChild(group, child)).getLabel().equals(label)) {
                    drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
                    return;
                }
            }
        }
        // A label that matches nothing fails the test instead of silently doing nothing.
        throw new AssertionError("no drawer entry " + label);
    }

    @Test
    public void theDrawersEntriesOpenTheirScreensAndLinks() throws Exception {
        tapDrawer(home.getString(R.string.playlist));
        // The playlist entry starts an activity with show "playlist" rather than swapping a
        // fragment.
        assertEquals("playlist", shadowOf(home).getNextStartedActivity().getStringExtra("show"));
        tapDrawer(home.getString(R.string.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tapDrawer(home.getString(R.string.share_app));
        // Sharing starts a wrapping intent; the share text and subject are read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listen to podcasts with Podcaster.  http://podcasts.example/app", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Podcaster", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Website is an external link and opens a VIEW intent; Support, the next link, opens in
        // the app as a webLink.
        tapDrawer("Website");
        Intent external = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://podcasts.example/", external.getDataString());
        tapDrawer("Support");
        assertEquals("http://podcasts.example/support", shadowOf(home).getNextStartedActivity().getStringExtra("webLink"));
    }

    @Test
    public void theRatingPromptComesAfterTheRequiredDaysAndEventsAndOnlyOncePerVersion() throws Exception {
        AppRater rater = AppRater.sharedInstance(home);
        SharedPreferences counts = home.getSharedPreferences("com.tmsoft.apprater", Context.MODE_PRIVATE);
        // Days already meet the threshold and events start two short; the test expects no prompt
        // after the first recorded event and a prompt after the second.
        counts.edit().putInt("day_count", AppRater.DAYS_UNTIL_PROMPT).putInt("event_count", AppRater.EVENTS_UNTIL_PROMPT - 2).commit();

        rater.recordEvent(home, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        rater.recordEvent(home, true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Podcaster", shadowOf(prompt).getTitle().toString());
        // Accepting opens the store page and then counts as rated, so readyToRate stays false from
        // then on.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.runFor(1);
        assertEquals("https://play.google.com/store/apps/details?id=com.garrotec.tomleykis", shadowOf(home).getNextStartedActivity().getDataString());

        assertTrue(rater.haveRated());
        assertFalse(rater.readyToRate());
    }

    @Test
    public void remoteConfigDefaultsReachTheCodeAndTheKillSwitchStaysOff() throws Exception {
        RemoteConfigHelper config = RemoteConfigHelper.sharedInstance(home);
        assertTrue(config.isRemoteConfigAvailable());
        // Passing true as the fallback shows the false value comes from the bundled defaults.
        assertFalse("kill_enabled from the XML, not the caller's default", config.boolForKey("kill_enabled", true));
        assertEquals(0, config.intForKey("kill_min", 7));
        // With the switch off, MainActivity.onResume never shows the update dialog in these tests.
        assertFalse(PodcastManager.getInstance(home).isKillSwitchOn());
    }

    @Test
    public void theAdBannerShowsItsPlaceholderWhoseTapOpensTheAppPage() throws Exception {
        // With no ad loaded, the placeholder is shown and the ad view is hidden; tapping it is
        // expected to open the app URL that MainActivity's default ad click listener uses.
        View placeholder = home.findViewById(R.id.adview_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.adview).getVisibility());
        placeholder.performClick();
        assertEquals("http://podcasts.example/app", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
