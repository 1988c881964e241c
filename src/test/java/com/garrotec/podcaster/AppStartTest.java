/*
 * Launches the app through StartApp and checks that the home activity is titled "My Podcasts" and
 * that its list adapter holds rows for three named shows.
 */
package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.garrotec.podcaster.view.adapters.MyPodcastsAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        // Singletons are cleared after each test here, as in the other test classes, so nothing
        // this launch set up is carried into the next test.
        Singletons.clear();
    }

    @Test
    public void launcherOpensHomeListingTheConfiguredShows() throws Exception {
        Activity activity = StartApp.launch(3);
        assertEquals("My Podcasts", activity.getTitle().toString());

        MyPodcastsAdapter adapter = (MyPodcastsAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            MyPodcastsAdapter.ListItem item = adapter.getEntry(i);
            // Rows with a null podcast are skipped, so only show rows add titles.
            if (item.podcast != null) {
                titles.add(item.podcast.getTitle().toString());
            }
        }
        // containsAll rather than equality lets other rows and any order pass, and the failure
        // message prints the titles actually found.
        assertTrue(titles.toString(), titles.containsAll(List.of("The Daily Show", "The Weekly Review", "Members Only")));
    }
}
