package com.garrotec.podcaster.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrotec.podcaster.Podcaster;
import com.garrotec.podcaster.Singletons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The flag, aggregate, query and login-URL rules the show and episode jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    private static PodcastEpisode episode(String show, String uid, long flags) {
        PodcastEpisode episode = new PodcastEpisode();
        episode.podcastUid = show;
        episode.uid = uid;
        episode.title = uid;
        episode.mediaUrl = "http://media.example/" + uid + ".mp3";
        episode.pubDate = "2026-11-20 10:00:0" + uid.length();
        episode.flags = flags;
        return episode;
    }

    @Test
    public void listenedAndNewExcludeEachOtherAndDownloadedEndsAQueuedDownload() {
        PodcastEpisode episode = episode("s", "e", 4L | 1L | 256L);
        episode.setFlags(8L);
        assertTrue(episode.hasFlag(8L));
        assertFalse(episode.hasFlag(4L));
        episode.setFlags(4L);
        assertFalse(episode.hasFlag(8L));
        episode.setFlags(2L);
        assertEquals(2L | 4L, episode.flags);
    }

    @Test
    public void aggregateJoinsGuidsAndSumsCounters() {
        Show a = new Show();
        a.guid = "a";
        a.total = 3;
        a.newCount = 1;
        Show b = new Show();
        b.guid = "b";
        b.total = 4;
        b.newCount = 2;
        Show all = new Show();
        Show.aggregate(all, Arrays.asList(a, b, new Show()));
        assertEquals("a,b", all.guid);
        assertEquals(7, all.total);
        assertEquals(3, all.newCount);
        assertTrue(all.hasMultipleGuids());
    }

    @Test
    public void episodeQueriesFollowTheMaskLimitAndShowList() {
        PodcastDatabase database = new PodcastDatabase();
        database.open(RuntimeEnvironment.getApplication(), "rules.sqlite");
        database.saveEpisodes(Arrays.asList(episode("a", "new", 4L), episode("a", "heard", 8L), episode("b", "fav", 16L | 4L)));
        assertEquals(3, database.getEpisodesByFlags("a,b", 0, 0).size());
        assertEquals(2, database.getEpisodesByFlags("", 4, 0).size());
        assertEquals(2, database.getEpisodesByFlags("", -8, 0).size());
        assertEquals(1, database.getEpisodesByFlags("a,b", 0, 1).size());
        assertEquals("heard", database.getEpisodesByFlags("a", 0, 0).get(0).uid);
        assertTrue("found by uid and show alone", new HashSet<>(database.getEpisodesByFlags("a", 0, 0)).contains(episode("a", "heard", 0L)));

        Show show = new Show();
        show.guid = "episodes-feed";
        show.url = "http://feeds.example/episodes";
        database.saveShow(show);
        database.saveEpisode(episode("episodes-feed", "one", 0L));
        assertEquals("the show row is no episode", 1, database.getEpisodesByFlags("episodes-feed", 0, 0).size());
    }

    @Test
    public void loginCredentialsAreEncodedIntoTheFeedUrlAsTheShowAsks() {
        Podcaster podcaster = Podcaster.getInstance(RuntimeEnvironment.getApplication());
        Show show = new Show();
        show.guid = "locked";
        show.url = "http://feeds.example/feed?id=1";
        show.addFlags(131072L);
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).load();
        podcaster.saveCredentials("locked", "ann", "p&ss");
        assertEquals("http://feeds.example/feed?id=1&username=ann&password=p%26ss", podcaster.getAuthenticatedUrl(show));
        show.removeFlags(131072L);
        show.addFlags(262144L);
        show.url = "http://feeds.example/feed";
        assertEquals("http://ann:p%26ss@feeds.example/feed", podcaster.getAuthenticatedUrl(show));
    }
}
