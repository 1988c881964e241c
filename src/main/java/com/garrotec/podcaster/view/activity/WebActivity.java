/*
 * Shows one of four things, picked from the intent extras in a fixed order: a web page, an
 * episode's notes, a subscribed show's info, or a feed fetched on the spot. Everything except the
 * web page is assembled by showPage into a small HTML document and loaded into the WebView. An
 * intent matching none of the four leaves the page blank.
 */
package com.garrotec.podcaster.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garrotec.podcaster.PodcastManager;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.PodcastFetcher;
import com.garrotec.podcaster.model.Show;
import com.garrotec.tomleykis.R;

/**
 * The web and info screen: a web page (webLink), an episode's notes (showUid and episodeUid), a
 * subscribed show's info (showUid), or the info of a feed not subscribed to (showLink), titled with
 * the name extra.
 */
public class WebActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = findViewById(R.id.webView);

        Intent intent = getIntent();
        // Without a name extra the activity keeps its default title.
        CharSequence name = intent.getCharSequenceExtra("name");
        if (name != null) {
            setTitle(name);
        }
        String webLink = intent.getStringExtra("webLink");
        String showUid = intent.getStringExtra("showUid");
        String episodeUid = intent.getStringExtra("episodeUid");
        String showLink = intent.getStringExtra("showLink");
        PodcastManager manager = PodcastManager.getInstance(this);
        // An unknown showUid gives null, so a showLink extra can still be used further down.
        Show show = showUid != null ? manager.findShow(showUid) : null;

        // Precedence: webLink, then episodeUid, then a found show, then showLink. Example: showUid
        // and episodeUid together show the episode's notes, not the show's info.
        if (webLink != null) {
            webView.loadUrl(webLink);
        } else if (episodeUid != null) {
            PodcastEpisode episode = manager.getEpisode(showUid, episodeUid);
            // A missing episode leaves the page blank.
            if (episode != null) {
                showPage(episode.title, episode.description, null);
            }
        } else if (show != null) {
            showInfo(show);
        } else if (showLink != null) {
            PodcastFetcher fetcher = manager.getFeedFetcher();
            // The fetched show is displayed but never added to the manager; a failure shows its
            // message instead.
            fetcher.enqueue(fetcher.createTask("", showLink, false, new PodcastFetcher.FetchListener() {
                @Override
                public void onFetchSuccess(PodcastFetcher.FetchTask task) {
                    showInfo(task.podcastInfo);
                }

                @Override
                public void onFetchError(PodcastFetcher.FetchTask task, PodcastFetcher.FetchException error) {
                    // The message is encoded, so it appears as plain text rather than markup.
                    showPage(getString(R.string.show_info), TextUtils.htmlEncode(error.getMessage()), null);
                }
            }));
        }
    }

    private void showInfo(Show show) {
        showPage(show.getTitle().toString(), show.summary, show.website);
    }

    /** A title, the notes as the feed gives them (HTML), and a link when there is one. */
    private void showPage(String title, String html, String link) {
        // Title and link are HTML-encoded, but the notes are inserted raw so the feed's own markup
        // renders.
        StringBuilder page = new StringBuilder("<h3>").append(TextUtils.htmlEncode(title)).append("</h3>").append(html);
        // A null or empty link adds no link paragraph.
        if (link != null && link.length() > 0) {
            page.append("<p><a href=\"").append(TextUtils.htmlEncode(link)).append("\">")
                    .append(TextUtils.htmlEncode(link)).append("</a></p>");
        }
        // Null base URL and history URL: the page is loaded from the string alone as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, page.toString(), "text/html", "utf-8", null);
    }
}
