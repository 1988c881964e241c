package com.garrotec.podcaster;

import com.garrotec.podcaster.model.Show;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Feeds served over HTTP on loopback, by path, and RSS written for them. */
class Feeds extends Dispatcher {
    private static final long NOV_20 = 1795168800000L;
    private static final SimpleDateFormat DATE = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    final MockWebServer server = new MockWebServer();
    final Map<String, MockResponse> responses = new HashMap<>();

    Feeds() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().replaceAll("\\?.*", "");
        MockResponse response = responses.get(path);
        return response != null ? response : new MockResponse().setResponseCode(404);
    }

    String serve(String path, String body) {
        responses.put(path, new MockResponse().setBody(body));
        return server.url(path).toString();
    }

    /** An RSS feed; each episode is a title, and they are dated one day apart, newest first. */
    static String rss(String title, String... episodes) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < episodes.length; i++) {
            items.append("<item><title>").append(episodes[i]).append("</title><guid>").append(episodes[i].replace(' ', '-'))
                    .append("</guid><pubDate>").append(DATE.format(new Date(NOV_20 - i * 86400000L))).append("</pubDate>")
                    .append("<itunes:duration>00:30:00</itunes:duration><enclosure url=\"http://media.example/")
                    .append(i).append(".mp3\" type=\"audio/mpeg\" length=\"1000\"/></item>");
        }
        return "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>" + title
                + "</title><description>About " + title + "</description><link>http://podcasts.example/</link>" + items + "</channel></rss>";
    }

    /** Points a configured show at this server, serving it the given feed. */
    String point(String uid, String body) {
        PodcastManager manager = PodcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        Show show = manager.findShow(uid);
        show.url = serve("/feeds/" + uid + ".xml", body);
        manager.getDatabase().saveShow(show);
        return show.url;
    }

    /** Points every configured show at this server, which answers 404 until a feed is served. */
    void pointAll() {
        for (String uid : new String[] {"daily", "weekly", "members"}) {
            point(uid, "");
            responses.remove("/feeds/" + uid + ".xml");
        }
    }
}
