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
import okio.Buffer;

/** Feeds served over HTTP on loopback, by path, and RSS written for them. */
class Feeds extends Dispatcher {
    private static final long NOV_20 = 1795168800000L;
    /**
     * Locale.US keeps day and month names in English, as RSS dates are written.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    final MockWebServer server = new MockWebServer();
    final Map<String, MockResponse> responses = new HashMap<>();

    Feeds() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The query is dropped before lookup, so "/feeds/daily.xml?x=1" finds "/feeds/daily.xml".
        String path = request.getPath().replaceAll("\\?.*", "");
        MockResponse response = responses.get(path);
        String range = request.getHeader("Range");
        // "bytes=0-" asks for the whole file, so it gets the stored response as is.
        if (response != null && range != null && !range.equals("bytes=0-") && response.getHeaders().get("Accept-Ranges") == null) {
            // A resumed download: the rest of the body from the asked offset.
            Buffer body = response.getBody();
            try {
                // Non-digits are stripped, so "bytes=1000-" skips 1000 bytes.
                body.skip(Long.parseLong(range.replaceAll("\\D", "")));
            } catch (java.io.EOFException e) {
                throw new IllegalStateException(e);
            }
            return new MockResponse().setResponseCode(206).setHeader("Content-Type", "audio/wav").setBody(body);
        }
        return response != null ? response : new MockResponse().setResponseCode(404);
    }

    String serve(String path, String body) {
        responses.put(path, new MockResponse().setBody(body));
        return server.url(path).toString();
    }

    /** An RSS feed; each episode is a title, and they are dated one day apart, newest first. */
    static String rss(String title, String... episodes) {
        return rssWithMedia(title, "http://media.example/", episodes);
    }

    /** The same, with each enclosure at mediaUrl followed by the episode's title. */
    static String rssWithMedia(String title, String mediaUrl, String... episodes) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < episodes.length; i++) {
            // The guid is the title with spaces turned to hyphens, so re-serving a title keeps the
            // same episode.
            items.append("<item><title>").append(episodes[i]).append("</title><guid>").append(episodes[i].replace(' ', '-'))
                    .append("</guid><pubDate>").append(DATE.format(new Date(NOV_20 - i * 86400000L))).append("</pubDate>")
                    .append("<itunes:duration>00:30:00</itunes:duration><enclosure url=\"").append(mediaUrl)
                    .append(episodes[i].replace(' ', '-')).append("\" type=\"audio/wav\" length=\"1000\"/></item>");
        }
        return "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>" + title
                + "</title><description>About " + title + "</description><link>http://podcasts.example/</link>" + items + "</channel></rss>";
    }

    /** A WAV file of the given length: 8 kHz, 16-bit mono, a quiet tone. */
    static Buffer wav(int seconds) {
        int samples = 8000 * seconds;
        // The RIFF size is 36 header bytes plus the data. For 3 seconds: 24,000 samples, 48,000
        // data bytes, RIFF size 48,036 and a 48,044-byte file. The byte rate is 8000 * 2 = 16,000.
        Buffer wav = new Buffer().writeUtf8("RIFF").writeIntLe(36 + samples * 2).writeUtf8("WAVEfmt ").writeIntLe(16)
                .writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000).writeShortLe(2).writeShortLe(16)
                .writeUtf8("data").writeIntLe(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.writeShortLe((int) (1000 * Math.sin(i / 10.0)));
        }
        return wav;
    }

    /** Serves a WAV file at the path, for every request. */
    String serveAudio(String path, int seconds) {
        responses.put(path, new MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav(seconds)));
        return server.url(path).toString();
    }

    /** Points a configured show at this server, serving it the given feed. */
    String point(String uid, String body) {
        PodcastManager manager = PodcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        Show show = manager.findShow(uid);
        // The show's new URL is saved to the database, so a refresh reads it from this server.
        show.url = serve("/feeds/" + uid + ".xml", body);
        manager.getDatabase().saveShow(show);
        return show.url;
    }

    /** Points every configured show at this server, which answers 404 until a feed is served. */
    void pointAll() {
        for (String uid : new String[] {"daily", "weekly", "members"}) {
            // Each show is pointed here, then its feed is removed, so it answers 404 until a test
            // serves one.
            point(uid, "");
            responses.remove("/feeds/" + uid + ".xml");
        }
    }
}
