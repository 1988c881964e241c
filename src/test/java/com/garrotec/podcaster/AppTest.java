package com.garrotec.podcaster;

import android.app.Activity;
import android.widget.ListView;

import com.garrotec.podcaster.view.adapters.MyPodcastsAdapter;

import org.junit.After;
import org.junit.Before;

/**
 * A test that starts the app at its home screen with every configured show's feed served on
 * loopback (404 until a test serves it), and leaves no singleton behind.
 */
public abstract class AppTest {
    protected Feeds feeds;
    protected Activity home;
    protected PodcastManager manager;

    /**
     * The app must be launched before pointAll, because point looks up each configured show
     * through the manager's findShow.
     */
    @Before
    public void startApp() throws Exception {
        feeds = new Feeds();
        home = StartApp.launch(1);
        manager = PodcastManager.getInstance(home);
        feeds.pointAll();
    }

    /**
     * The server is shut down and the singletons cleared after every test, so no port or manager
     * carries over.
     */
    @After
    public void stopApp() throws Exception {
        feeds.server.shutdown();
        Singletons.clear();
    }

    protected ListView list() {
        return home.findViewById(android.R.id.list);
    }

    /** The home list position of a show's row. */
    protected int row(String uid) {
        MyPodcastsAdapter adapter = (MyPodcastsAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows of type 0 are skipped before their podcast is read.
            if (adapter.getEntry(i).type != 0 && uid.equals(adapter.getEntry(i).podcast.guid)) {
                return i;
            }
        }
        // A missing show fails the test here, so callers never get a row of -1.
        throw new AssertionError("no row for " + uid);
    }
}
