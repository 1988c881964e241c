/*
 * Tests the drawer's browse screens by writing show records into Firebase database nodes, opening
 * the matching drawer entry and reading the RecyclerView's ItemListAdapter. The featured test
 * checks that rows are ordered by listened count, that tapping a row starts WebActivity with that
 * show's rss link, and that the subscribe button switches between "+" and "-" as PodcastManager
 * gains and loses the show. The second test checks the shows node's grid and that no drawer group
 * carries the incoming label. The home activity, feeds and manager come from AppTest's setup.
 */
package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrotec.podcaster.view.activity.WebActivity;
import com.garrotec.podcaster.view.adapters.ItemListAdapter;
import com.garrotec.podcaster.view.navigation.NavigationItem;
import com.garrotec.tomleykis.R;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The drawer's browse lists, filled from the cloud database (its stand-in holds what is written first). */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTest {

    /**
     * Writes {uid: {name, rss, listened}} under the node with updateChildren, which merges by key,
     * so a second call for the same node adds a child instead of replacing the first.
     */
    private void writeShow(String node, String uid, String name, long listened, String rss) {
        Map<String, Object> show = new HashMap<>();
        show.put("name", name);
        show.put("rss", rss);
        show.put("listened", listened);
        Map<String, Object> update = new HashMap<>();
        update.put(uid, show);
        FirebaseDatabase.getInstance().getReference().child(node).updateChildren(update, null);
    }

    private ItemListAdapter openFromDrawer(String label) throws Exception {
        ExpandableListView drawer = home.findViewById(R.id.navigationList);
        for (int group = 0; group < drawer.getExpandableListAdapter().getGroupCount(); group++) {
            if (((NavigationItem) drawer.getExpandableListAdapter().getGroup(group)).getLabel().equals(label)) {
                // Clicks the group header at its flat list position; if no label matches, nothing
                // is clicked and the adapter returned is whatever the recycler already held.
                drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
            }
        }
        StartApp.runFor(1);
        return (ItemListAdapter) ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter();
    }

    @Test
    public void theFeaturedListShowsTheDatabasesShowsMostListenedFirstAndSubscribes() throws Exception {
        String url = feeds.serve("/featured.xml", Feeds.rss("Featured Show", "Pilot"));
        // Quiet is written first with 5 listens and Featured second with 50, so the expected order
        // (Featured at 0, Quiet at 1) comes from the listened count, not from write order.
        writeShow("featured", "quiet", "Quiet Show", 5, "http://feeds.example/quiet.xml");
        writeShow("featured", "popular", "Featured Show", 50, url);

        ItemListAdapter featured = openFromDrawer(home.getString(R.string.featured));
        assertEquals(home.getString(R.string.featured), home.getTitle().toString());
        assertEquals(2, featured.getItemCount());
        assertEquals("Featured Show", featured.getItemAt(0).show.title);
        assertEquals("Quiet Show", featured.getItemAt(1).show.title);

        RecyclerView recycler = home.findViewById(R.id.recyclerView);
        // A RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        // Position 1 is Quiet Show, whose rss was never served; its link is only handed to
        // WebActivity as the showLink extra.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("http://feeds.example/quiet.xml", info.getStringExtra("showLink"));

        PodcastManager manager = PodcastManager.getInstance(home);
        // Position 0 is Featured Show, whose rss points at the served /featured.xml feed, so
        // subscribing can fetch it.
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subButton).performClick();
        StartApp.settle();
        assertTrue(manager.hasShow(url));
        // Laid out again so the holder read next has been rebound with the new button text.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        TextView button = recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subButton);
        assertEquals("-", button.getText().toString());
        button.performClick();
        StartApp.settle();
        assertFalse(manager.hasShow(url));
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        assertEquals("+", ((TextView) recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.subButton)).getText().toString());
    }

    @Test
    public void theShowsGridListsItsNodeAndTheIncomingListIsForAdminsOnly() throws Exception {
        // The shows node gets a single record, so the grid must hold exactly one item.
        writeShow("shows", "grid", "Grid Show", 1, "http://feeds.example/grid.xml");
        ItemListAdapter grid = openFromDrawer(home.getString(R.string.shows));
        assertEquals(1, grid.getItemCount());
        assertEquals("Grid Show", grid.getItemAt(0).show.title);

        ExpandableListView drawer = home.findViewById(R.id.navigationList);
        // Every group label in a default launch is checked, and none may equal the incoming
        // string.
        for (int group = 0; group < drawer.getExpandableListAdapter().getGroupCount(); group++) {
            assertFalse(((NavigationItem) drawer.getExpandableListAdapter().getGroup(group)).getLabel().equals(home.getString(R.string.incoming)));
        }
    }
}
