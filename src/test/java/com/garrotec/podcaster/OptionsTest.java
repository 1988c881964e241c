/*
 * Opens the episode and show options dialogs with a long tap, as a user does, then clicks each
 * button and checks what changed in storage, in the playlist and in the started activities. setUp
 * points the daily show at a three-episode feed and fires the home screen's pull-to-refresh
 * listener, so the episodes are stored before any test runs. The dialog helper waits for the
 * fragment transaction to commit before looking the fragment up by tag, and the click helper
 * settles after every click. As a result, each assertion sees the work that button started. Each
 * test also shows a second, argument-less fragment, the kind restored after a rotation, and clicks
 * its next button; the test passes only if that click does not throw.
 */
package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.view.activity.EpisodeListActivity;
import com.garrotec.podcaster.view.activity.SettingsActivity;
import com.garrotec.podcaster.view.activity.WebActivity;
import com.garrotec.podcaster.view.adapters.MyPodcastsAdapter;
import com.garrotec.podcaster.view.episodes.EpisodeOptionsDialogFragment;
import com.garrotec.podcaster.view.episodes.ShowOptionsDialogFragment;
import com.garrotec.tomleykis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The episode and show options dialogs, opened by a long tap as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // The feed's three episodes, Monday, Tuesday and Wednesday, are the ones the navigation
        // steps below walk through.
        feeds.point("daily", Feeds.rss("The Daily Show", "Monday", "Tuesday", "Wednesday"));
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshContainer);
        // Robolectric cannot swipe, so the refresh listener is read from the layout's private
        // field and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        StartApp.settle();
    }

    private static Dialog dialog(Activity activity, String tag) throws InterruptedException {
        // Runs the app for one second so the show() transaction commits; without this the tag
        // lookup would return null.
        StartApp.runFor(1);
        return ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void click(Dialog dialog, int id) throws InterruptedException {
        dialog.findViewById(id).performClick();
        // Settles so the click's background work has finished before the caller asserts on it.
        StartApp.settle();
    }

    /**
     * Reads the episode back from the manager each time, so assertions see what was saved rather
     * than a copy held by the dialog; returns null if no stored episode has that title.
     */
    private PodcastEpisode stored(String title) {
        for (PodcastEpisode episode : manager.getEpisodes("daily", 0, 0)) {
            if (episode.title.equals(title)) {
                return episode;
            }
        }
        return null;
    }

    @Test
    public void episodeOptionsActOnTheLongTappedEpisode() throws Exception {
        list().performItemClick(null, row("daily"), 0);
        Activity episodes = Robolectric.buildActivity(EpisodeListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView recycler = episodes.findViewById(R.id.recyclerView);
        // The recycler creates view holders only once it has been measured and laid out; 2000
        // pixels of height leaves room for every row.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        recycler.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Dialog options = dialog(episodes, "EpisodeOptionsDialogFragment");
        assertEquals("Monday", ((TextView) options.findViewById(R.id.titleLabel)).getText().toString());

        new EpisodeOptionsDialogFragment().show(((FragmentActivity) episodes).getSupportFragmentManager(), "restored");
        click(dialog(episodes, "restored"), R.id.nextButton); // as restored after a rotation, without its list

        // The listened click both sets the flag on the stored episode and relabels the button
        // mark_new.
        click(options, R.id.listenedButton);
        assertTrue(stored("Monday").hasFlag(8L));
        assertEquals(home.getString(R.string.mark_new), ((Button) options.findViewById(R.id.listenedButton)).getText().toString());
        click(options, R.id.favoriteButton);
        assertTrue(stored("Monday").hasFlag(16L));
        // The playlist button toggles, adding on the first click and removing on the second, and
        // its label follows the state.
        click(options, R.id.playlistButton);
        assertTrue(manager.getPlayerState().episodes.contains(stored("Monday")));
        assertEquals(home.getString(R.string.remove_from_playlist), ((Button) options.findViewById(R.id.playlistButton)).getText().toString());
        click(options, R.id.playlistButton);
        assertFalse(manager.getPlayerState().episodes.contains(stored("Monday")));
        manager.addToPlaylist(stored("Monday"));
        // removeFromPlaylist returns true when it took the episode out.
        assertTrue(manager.removeFromPlaylist(stored("Monday")));
        assertFalse(manager.getPlayerState().episodes.contains(stored("Monday")));

        click(options, R.id.shareButton);
        // The share is launched through a chooser, so the share intent itself sits in the started
        // intent's EXTRA_INTENT.
        Intent share = shadowOf(episodes).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("The Daily Show: Monday"));
        click(options, R.id.infoButton);
        Intent info = shadowOf(episodes).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(stored("Monday").uid, info.getStringExtra("episodeUid"));
        click(options, R.id.settingsButton);
        assertEquals(SettingsActivity.class.getName(), shadowOf(episodes).getNextStartedActivity().getComponent().getClassName());

        // Navigation wraps: from Tuesday (index 1), prev goes to Monday (0), and a second prev
        // wraps to Wednesday (2), the last.
        click(options, R.id.nextButton);
        assertEquals("Tuesday", ((TextView) options.findViewById(R.id.titleLabel)).getText().toString());
        click(options, R.id.prevButton);
        click(options, R.id.prevButton);
        assertEquals("Wednesday", ((TextView) options.findViewById(R.id.titleLabel)).getText().toString());

        // A copy of Tuesday under a podcastUid containing a hyphen is saved and queued, to check
        // that such an id survives a reload of the playlist.
        PodcastEpisode hyphened = new PodcastEpisode(stored("Tuesday"));
        hyphened.podcastUid = "the-daily";
        manager.getDatabase().saveEpisode(hyphened);
        manager.addToPlaylist(hyphened);
        // Clearing the singleton field makes the next getInstance build a fresh manager, and init
        // reloads its state from storage, standing in for an app restart.
        ReflectionHelpers.setStaticField(PodcastManager.class, "instance", null);
        PodcastManager restarted = PodcastManager.getInstance(home);
        restarted.init();
        assertTrue("the playlist comes back after a restart", restarted.getPlayerState().episodes.contains(hyphened));
    }

    @Test
    public void showOptionsActOnTheLongTappedShow() throws Exception {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, row("daily"), 0);
        Dialog options = dialog(home, "ShowOptionsDialogFragment");
        assertEquals("The Daily Show", ((TextView) options.findViewById(R.id.titleLabel)).getText().toString());
        new ShowOptionsDialogFragment().show(((FragmentActivity) home).getSupportFragmentManager(), "restored");
        click(dialog(home, "restored"), R.id.nextButton); // as restored after a rotation, without its list

        // The show-level listened click applies to every stored episode of the show.
        click(options, R.id.listenedButton);
        for (PodcastEpisode episode : manager.getEpisodes("daily", 0, 0)) {
            assertTrue(episode.title, episode.hasFlag(8L));
        }
        assertTrue("a favourite in the config", manager.findShow("daily").hasFlag(16L));
        click(options, R.id.favoriteButton);
        assertFalse(manager.findShow("daily").hasFlag(16L));

        // Repointing the feed adds Thursday, so a refresh from the dialog must bring the stored
        // count from 3 to 4.
        feeds.point("daily", Feeds.rss("The Daily Show", "Thursday", "Monday", "Tuesday", "Wednesday"));
        click(options, R.id.refreshButton);
        // Settles again after the click's own settle so the refresh's follow-up work has finished
        // before the episodes are counted.
        StartApp.settle();
        assertEquals(4, manager.getEpisodes("daily", 0, 0).size());

        click(options, R.id.infoButton);
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals("daily", info.getStringExtra("showUid"));

        Button unsubscribe = options.findViewById(R.id.unsubscribeButton);
        assertEquals(home.getString(R.string.unsubscribe), unsubscribe.getText().toString());
        // For a show without a login this button unsubscribes; afterwards the show and all its
        // episodes are gone from storage.
        click(options, R.id.unsubscribeButton);
        StartApp.runFor(1);
        assertNull(manager.findShow("daily"));
        assertEquals(0, manager.getEpisodes("daily", 0, 0).size());
    }
}
