package com.garrotec.podcaster.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.garrotec.podcaster.Singletons;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** The feed parser that every refresh rests on. */
@RunWith(RobolectricTestRunner.class)
public class PodcastParserTest {

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    private static JsonObject parse(String items, int limit) throws Exception {
        String feed = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Show</title><description>About</description><link>http://site.example/</link>"
                + "<itunes:image href=\"http://site.example/art.png\"/><itunes:category text=\"News\"/>" + items + "</channel></rss>";
        return PodcastParser.parseFeed("http://site.example/feed", new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), limit);
    }

    private static String item(String title, String date) {
        return "<item><title>" + title + "</title><pubDate>" + date + "</pubDate><itunes:duration>01:02:03</itunes:duration>"
                + "<enclosure url=\"http://site.example/" + title + ".mp3\" type=\"audio/mpeg\" length=\"123\"/></item>";
    }

    @Test
    public void readsTheShowAndItsEpisodesFields() throws Exception {
        JsonObject result = parse(item("One", "Fri, 20 Nov 2026 10:00:00 GMT"), 0);
        JsonObject show = result.getAsJsonObject("show");
        assertEquals("Show", JsonHelper.getString(show, "title", ""));
        assertEquals("About", JsonHelper.getString(show, "description", ""));
        assertEquals("http://site.example/art.png", JsonHelper.getString(show, "itunes.image.href", ""));
        assertEquals("News", JsonHelper.getString(show, "itunes.category.text", ""));
        JsonObject episode = result.getAsJsonArray("episodes").get(0).getAsJsonObject();
        assertEquals("One", JsonHelper.getString(episode, "title", ""));
        assertEquals("01:02:03", JsonHelper.getString(episode, "itunes.duration", ""));
        assertEquals("http://site.example/One.mp3", JsonHelper.getString(episode, "enclosure.url", ""));
        assertEquals("123", JsonHelper.getString(episode, "enclosure.length", ""));
    }

    @Test
    public void ordersEpisodesNewestFirstAndKeepsTheLimit() throws Exception {
        JsonArray unordered = parse(item("Old", "Wed, 18 Nov 2026 10:00:00 GMT") + item("New", "Fri, 20 Nov 2026 10:00:00 GMT")
                + item("Middle", "Thu, 19 Nov 2026 10:00:00 GMT"), 0).getAsJsonArray("episodes");
        assertEquals("New", JsonHelper.getString(unordered.get(0).getAsJsonObject(), "title", ""));
        assertEquals("Old", JsonHelper.getString(unordered.get(2).getAsJsonObject(), "title", ""));

        JsonArray limited = parse(item("New", "Fri, 20 Nov 2026 10:00:00 GMT") + item("Middle", "Thu, 19 Nov 2026 10:00:00 GMT")
                + item("Old", "Wed, 18 Nov 2026 10:00:00 GMT"), 2).getAsJsonArray("episodes");
        assertEquals(2, limited.size());
    }
}
