package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.view.activity.WebActivity;
import com.garrotec.tomleykis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web and info screen, started with each of its kinds of extras. */
@RunWith(RobolectricTestRunner.class)
public class WebTest extends AppTest {

    private String shown(Intent intent) throws Exception {
        Activity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        StartApp.settle();
        WebView view = web.findViewById(R.id.webView);
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? shadowOf(view).getLastLoadedUrl()
                : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    private Intent web() {
        return new Intent(home, WebActivity.class).putExtra("name", "Title");
    }

    @Test
    public void showsAWebLinkAShowsInfoAFeedsInfoAndAnEpisodesNotes() throws Exception {
        assertEquals("http://podcasts.example/page", shown(web().putExtra("webLink", "http://podcasts.example/page")));

        String info = shown(web().putExtra("showUid", "weekly"));
        assertTrue(info, info.contains("The Weekly Review"));

        String url = feeds.serve("/other.xml", Feeds.rss("Another Show", "Pilot"));
        String feedInfo = shown(web().putExtra("showLink", url));
        assertTrue(feedInfo, feedInfo.contains("Another Show") && feedInfo.contains("About Another Show"));

        feeds.point("daily", Feeds.rss("The Daily Show", "Monday"));
        PodcastManager manager = PodcastManager.getInstance(home);
        manager.refreshShowById("daily", true);
        StartApp.settle();
        PodcastEpisode episode = manager.getEpisodes("daily", 0, 0).get(0);
        episode.description = "<p>Notes of Monday</p>";
        manager.getDatabase().saveEpisode(episode);
        String notes = shown(web().putExtra("showUid", "daily").putExtra("episodeUid", episode.uid));
        assertTrue(notes, notes.contains("Monday") && notes.contains("<p>Notes of Monday</p>"));
    }
}
