/*
 * Checks that CoreActivity's launch, background and foreground hooks reach a subclass that records
 * each call, driven through a Robolectric activity lifecycle. It also checks that a
 * NowPlayingActivity that has been recreated holds one fragment, shows the cast menu item and has
 * no active cast session.
 */
package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;

import com.garrotec.podcaster.lib.CoreActivity;
import com.garrotec.podcaster.lib.cast.v3.GoogleCastHelper;
import com.garrotec.podcaster.view.activity.NowPlayingActivity;
import com.garrotec.tomleykis.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The app's launch, background and foreground broadcasts, and the cast button with no cast device. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    /** An activity on CoreActivity that notes which of its hooks ran. */
    public static class HookedActivity extends CoreActivity {
        /**
         * Hook names in call order, compared as a whole list at the end.
         */
        final List<String> hooks = new ArrayList<>();

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it applies to whatever the superclass
            // inflates.
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onAppLaunched() {
            hooks.add("launched");
        }

        @Override
        public void onAppEnteredBackground() {
            hooks.add("background");
        }

        @Override
        public void onAppEnteredForeground() {
            hooks.add("foreground");
        }
    }

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    @Test
    public void theAppsLaunchBackgroundAndForegroundReachTheActivitysHooks() throws Exception {
        // setup() runs create, start and resume, which should produce only "launched".
        ActivityController<HookedActivity> controller = Robolectric.buildActivity(HookedActivity.class).setup();
        StartApp.runFor(1);
        // Stopping the only activity should produce "background".
        controller.pause().stop();
        StartApp.runFor(1);
        controller.restart().start().resume();
        StartApp.runFor(1);
        // Exact equality means each hook ran once, in this order, and the restart added no second
        // "launched".
        assertEquals(List.of("launched", "background", "foreground"), controller.get().hooks);
    }

    @Test
    public void theNowPlayingMenuHasTheCastButtonAndWithNoDeviceNoSessionStarts() throws Exception {
        // recreate() destroys and rebuilds the activity as a rotation would, which is what the
        // one-fragment check below relies on.
        NowPlayingActivity nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class).setup().recreate().get();
        StartApp.runFor(1);
        assertEquals("one now-playing view after a rotation", 1, nowPlaying.getSupportFragmentManager().getFragments().size());
        Menu menu = shadowOf(nowPlaying).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.castItem));
        // With no cast device, the shared helper must report no active session.
        assertFalse(GoogleCastHelper.sharedInstance(nowPlaying).isSessionActive());
    }
}
