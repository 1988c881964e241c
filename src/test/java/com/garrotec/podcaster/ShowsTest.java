package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.view.activity.EpisodeListActivity;
import com.garrotec.podcaster.view.adapters.EpisodeListAdapter;
import com.garrotec.podcaster.view.adapters.MyPodcastsAdapter;
import com.garrotec.tomleykis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** Home, refresh, a show's episode list, feed errors and feed-list imports, from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class ShowsTest extends AppTest {

    private void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshContainer);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        StartApp.settle();
    }

    /** The home row of a show, drawn by the list's own adapter. */
    private View rowView(String uid) {
        return list().getAdapter().getView(row(uid), null, list());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pullToRefreshFetchesEveryFeedAndShowsNewEpisodes() throws Exception {
        feeds.point("daily", Feeds.rss("The Daily Show", "Monday", "Tuesday"));
        feeds.point("weekly", Feeds.rss("The Weekly Review", "Week one"));

        pullToRefresh();

        assertEquals(2, manager.getEpisodes("daily", 0, 0).size());
        assertEquals(1, manager.getEpisodes("weekly", 0, 0).size());
        View daily = rowView("daily");
        assertEquals("2", text(daily, R.id.alertBadge));
        assertEquals(View.VISIBLE, daily.findViewById(R.id.alertBadge).getVisibility());
        assertEquals("0 / 2", text(daily, R.id.subtitle));

        Activity all = openRow(((MyPodcastsAdapter) list().getAdapter()).getEntry(0).podcast.guid);
        assertEquals(home.getString(R.string.all_shows), all.getTitle().toString());
        assertEquals(3, episodeTitles(all).size());
    }

    @Test
    public void tappingAShowListsItsEpisodesFilteredAndOrderedBySettings() throws Exception {
        feeds.point("daily", Feeds.rss("The Daily Show", "Monday", "Tuesday", "Wednesday"));
        pullToRefresh();
        PodcastEpisode listened = manager.getEpisodes("daily", 0, 0).get(0);
        manager.markListened(listened, true);

        assertEquals(List.of("Monday", "Tuesday", "Wednesday"), episodeTitles(openRow("daily")));

        AppSettings.getInstance(home).putBool("filter_listened", true);
        AppSettings.getInstance(home).putInt("episode_order", 1);
        assertEquals(List.of("Wednesday", "Tuesday"), episodeTitles(openRow("daily")));

        EpisodeListActivity turned = Robolectric.buildActivity(EpisodeListActivity.class,
                new Intent(home, EpisodeListActivity.class).putExtra("show", "daily")).setup().recreate().get();
        assertEquals("one list after a rotation", 1, turned.getSupportFragmentManager().getFragments().size());
    }

    private Activity openRow(String uid) {
        list().performItemClick(null, row(uid), 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(EpisodeListActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(EpisodeListActivity.class, started).setup().get();
    }

    private static List<String> episodeTitles(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        EpisodeListAdapter adapter = (EpisodeListAdapter) recycler.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getEpisode(i).title);
        }
        return titles;
    }

    @Test
    public void feedErrorsAreToastedOnARefreshAskedForAndTheShowStaysUsable() throws Exception {
        feeds.point("daily", "this is not a feed");
        pullToRefresh();
        assertEquals(0, manager.getEpisodes("daily", 0, 0).size());
        assertEquals("errors are not reported when refreshing all shows", 0, ShadowToast.shownToastCount());

        manager.refreshShowById("daily", true);
        StartApp.settle();
        assertEquals(1, ShadowToast.shownToastCount());

        feeds.responses.clear();
        manager.refreshShowById("daily", true);
        StartApp.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));

        feeds.point("daily", Feeds.rss("The Daily Show", "Monday"));
        manager.refreshShowById("daily", true);
        StartApp.settle();
        assertEquals(1, manager.getEpisodes("daily", 0, 0).size());
    }

    private void handOver(String opml) throws Exception {
        File list = new File(home.getCacheDir(), "feeds.opml");
        try (FileWriter writer = new FileWriter(list)) {
            writer.write("<?xml version=\"1.0\"?><opml version=\"1.0\"><body>" + opml + "</body></opml>");
        }
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(list))).setup();
        StartApp.settle();
    }

    @Test
    public void aFeedListHandedToTheAppAddsAndFetchesItsShows() throws Exception {
        String url = feeds.serve("/other.xml", Feeds.rss("Another Show", "Pilot"));
        handOver("<outline text=\"Another\" xmlUrl=\"" + url + "\"/>");

        assertTrue(manager.hasShow(url));
        assertEquals(1, manager.getEpisodes(manager.getShow(url).guid, 0, 0).size());

        handOver("");
        assertEquals(home.getString(R.string.import_no_shows_found), ShadowToast.getTextOfLatestToast());
    }
}
