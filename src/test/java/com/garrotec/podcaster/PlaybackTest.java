/*
 * Plays episodes through the real media service under Robolectric, with AudioTrack shadowed by
 * ClockAudioTrack. ServiceHost creates the bound service and delivers the start intents the app
 * sends, advancing real and looper time together in tenths of a second. setUp serves 12-second
 * audio for two episodes, Monday and Sunday, and refreshes the daily show so both are stored. Each
 * test opens the now-playing screen the way a user does: through the episode list, or directly for
 * a live show. It then drives the screen's buttons, the notification, media-button broadcasts, the
 * home-screen widget or the sleep timer. Because playback runs in real time, position checks allow
 * a tolerance for time that passes during each run.
 */
package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garrotec.podcaster.lib.media.SimpleMediaPlayerInf;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.Show;
import com.garrotec.podcaster.view.adapters.MyPodcastsAdapter;
import com.garrotec.podcaster.view.widget.PlaybackWidgetProvider;
import com.garrotec.podcaster.view.activity.EpisodeListActivity;
import com.garrotec.podcaster.view.activity.NowPlayingActivity;
import com.garrotec.tomleykis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/** Playing an episode as a user does: tapped in its list, controlled from the now-playing screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockAudioTrack.class)
public class PlaybackTest extends AppTest {
    /**
     * Recreated for each test; it owns the media service controller that tearDown destroys.
     */
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
        // Each served file lasts 12 seconds; the feed below builds each episode's media URL from
        // the "/audio" base and the title, matching these paths.
        feeds.serveAudio("/audioMonday", 12);
        feeds.serveAudio("/audioSunday", 12);
        feeds.point("daily", Feeds.rssWithMedia("The Daily Show", feeds.server.url("/audio").toString(), "Monday", "Sunday"));
        manager.refreshShowById("daily", true);
        StartApp.settle();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the service stops the player threads that run in real time, so they do not
        // carry into the next test.
        host.media.destroy();
    }

    /**
     * Set by tapEpisode, and used by the click helper and the tests to reach the screen's
     * controls.
     */
    private Activity nowPlaying;

    private void tapEpisode(int position) throws Exception {
        // Opens the daily episode list directly with its show extra instead of tapping through
        // home.
        Intent list = new Intent(home, EpisodeListActivity.class).putExtra("show", "daily");
        Activity episodes = Robolectric.buildActivity(EpisodeListActivity.class, list).setup().get();
        RecyclerView recycler = episodes.findViewById(R.id.recyclerView);
        // Lays out the recycler so the holder for the requested position exists before it is
        // clicked.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent started = shadowOf(episodes).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), started.getComponent().getClassName());
        nowPlaying = Robolectric.buildActivity(NowPlayingActivity.class, started).setup().get();
    }

    @Test
    public void aTappedEpisodePlaysPausesAndPlaysThroughToItsEndThenThePlaylistAdvances() throws Exception {
        // Monday is tapped first and Sunday is queued after it, so the end of Monday shows the
        // playlist moving on.
        tapEpisode(0);
        manager.addToPlaylist(manager.getEpisodes("daily", 0, 0).get(1));
        host.run(2);
        MediaServiceController controller = MediaServiceController.getInstance(home);
        assertTrue(controller.isPlaying());
        assertEquals("Monday", ((TextView) nowPlaying.findViewById(R.id.titleLabel)).getText().toString());
        // About two seconds of real time have passed, so the position in milliseconds is well past
        // 500.
        assertTrue(controller.getPlaybackPosition() > 500);

        nowPlaying.findViewById(R.id.playPauseButton).performClick();
        host.run(1);
        assertFalse(controller.isPlaying());
        long paused = controller.getPlaybackPosition();
        host.run(1);
        assertEquals(paused, controller.getPlaybackPosition());
        // The position stored on the episode matches the paused position within 1.5 seconds.
        assertEquals("the position is saved on pause", paused, manager.getEpisodes("daily", 0, 0).get(0).position, 1500);

        nowPlaying.findViewById(R.id.playPauseButton).performClick();
        // Twelve more seconds covers the roughly ten left in Monday, so playback reaches the end.
        host.run(12);
        PodcastEpisode played = manager.getEpisodes("daily", 0, 0).get(0);
        assertEquals("the end resets the position", 0, played.position);
        assertEquals("the WAV's length replaces the feed's", 12000, played.duration);
        assertTrue("listened", played.hasFlag(8L));
        assertEquals("playlist_behavior 0 plays the next", "Sunday", manager.getPlayerState().currentEpisode.title);
        assertTrue(controller.isPlaying());
    }

    /**
     * Waits half a second after each click so the service has handled the command before the
     * caller reads its state.
     */
    private void click(int id) throws InterruptedException {
        nowPlaying.findViewById(id).performClick();
        host.run(0.5);
    }

    @Test
    public void theNowPlayingControlsSkipSeekChangeSpeedTimeBookmarkAndMoveOn() throws Exception {
        AppSettings settings = AppSettings.getInstance(home);
        // Per-show values for daily (5 seconds forward, 3 back), so the jumps below are 5000 and
        // 3000 milliseconds.
        settings.putInt("daily", "seek_forward_seconds", 5);
        settings.putInt("daily", "seek_back_seconds", 3);
        tapEpisode(0);
        manager.addToPlaylist(manager.getEpisodes("daily", 0, 0).get(1));
        host.run(1);
        MediaServiceController controller = MediaServiceController.getInstance(home);

        long before = controller.getPlaybackPosition();
        click(R.id.seekForwardButton);
        // The 800-millisecond tolerance absorbs the playback that continues during the half-second
        // wait.
        assertEquals(before + 5000, controller.getPlaybackPosition(), 800);
        before = controller.getPlaybackPosition();
        click(R.id.seekBackButton);
        assertEquals(before - 3000, controller.getPlaybackPosition(), 800);

        click(R.id.speedButton);
        View menu = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a wrapper whose first child is the
        // list.
        ListView speeds = menu instanceof ListView ? (ListView) menu : (ListView) ((android.view.ViewGroup) menu).getChildAt(0);
        // Item 2 of the speed menu is expected to give 1.5x.
        speeds.performItemClick(null, 2, 0);
        host.run(0.5);
        assertEquals("1.5x from the speed menu", 1.5f, controller.getPlaybackSpeed(), 0.01f);

        View bar = nowPlaying.findViewById(R.id.progressView);
        // The touch lands on the bar's centre pixel, which on 12 seconds of audio means about 6000
        // milliseconds, checked within 1.5 seconds.
        float middle = (bar.getWidth() - 1) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 1, 0));
        host.run(0.5);
        assertEquals("dragged to the middle", 6000, controller.getPlaybackPosition(), 1500);
        assertTrue(controller.isPlaying());

        click(R.id.timerButton);
        assertTrue(controller.isTimerRunning());
        // The default sleep timer setting is multiplied by 60 to compare with timeLeft, within 2.
        assertEquals(60 * home.getResources().getInteger(R.integer.sleep_timer_default), controller.timeLeft(), 2);

        // Bookmarking toggles a flag on the current episode: the first click sets it and the
        // second clears it.
        click(R.id.bookmarkButton);
        assertTrue(manager.getPlayerState().currentEpisode.hasFlag(32L));
        click(R.id.bookmarkButton);
        assertFalse(manager.getPlayerState().currentEpisode.hasFlag(32L));

        // The playback notification is posted with id 3 on the playapod_media channel and carries
        // five actions.
        Notification notification = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals("playapod_media", notification.getChannelId());
        assertEquals(5, notification.actions.length);

        // Next moves on to the queued Sunday and keeps playing; prev then returns to Monday.
        click(R.id.nextButton);
        host.run(1);
        assertEquals("Sunday", manager.getPlayerState().currentEpisode.title);
        assertTrue(controller.isPlaying());
        click(R.id.prevButton);
        host.run(1);
        assertEquals("Monday", manager.getPlayerState().currentEpisode.title);
    }

    @Test
    public void theNotificationsActionsAndMediaButtonsControlPlaybackAndDismissingStops() throws Exception {
        tapEpisode(0);
        host.run(1);
        MediaServiceController controller = MediaServiceController.getInstance(home);
        Notification notification = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);

        // Firing the notification's third action pauses playback.
        notification.actions[2].actionIntent.send();
        host.run(0.5);
        assertFalse(controller.isPlaying());

        // A play/pause key in a media-button broadcast resumes playback.
        home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        host.run(0.5);
        assertTrue(controller.isPlaying());

        // Dismissing the notification stops playback, and the service stops itself.
        notification.deleteIntent.send();
        host.run(0.5);
        assertFalse(controller.isPlaying());
        assertTrue(shadowOf(host.media.get()).isStoppedBySelf());
    }

    @Test
    public void aLiveShowPlaysItsStreamWhenTapped() throws Exception {
        // The live show is built and saved by hand with a 30-second stream as its URL, rather than
        // coming from a feed.
        Show live = new Show();
        live.guid = "live";
        live.title = "Live Radio";
        live.url = feeds.serveAudio("/live", 30);
        live.addFlags(65536L);
        manager.getDatabase().saveShow(live);
        // Notifying listeners with an empty change map makes the home list reload, so the new show
        // gets a row.
        manager.notifyListeners(new HashMap<String, Object>());
        host.run(1);

        // A live show opens the now-playing screen directly, with no episode list in between.
        list().performItemClick(null, row("live"), 0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(NowPlayingActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(NowPlayingActivity.class, started).setup();
        host.run(2);
        assertTrue(MediaServiceController.getInstance(home).isPlaying());
        // The episode playing is the show's stream URL itself.
        assertEquals(live.url, manager.getPlayerState().currentEpisode.mediaUrl);
    }

    @Test
    public void theWidgetShowsTheEpisodeAndItsButtonsControlPlayback() throws Exception {
        AppSettings.getInstance(home).putInt("daily", "seek_forward_seconds", 5);
        tapEpisode(0);
        host.run(1);
        MediaServiceController controller = MediaServiceController.getInstance(home);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(home));
        // Creating the widget runs its provider; half a second later its view shows the current
        // episode.
        int widget = widgets.createWidget(PlaybackWidgetProvider.class, R.layout.playback_widget);
        host.run(0.5);
        View view = widgets.getViewFor(widget);
        assertEquals("Monday", ((TextView) view.findViewById(R.id.mediaTitle)).getText().toString());

        // The widget's play button toggles playback: the first click pauses, the second resumes.
        view.findViewById(R.id.mediaPlayButton).performClick();
        host.run(1);
        assertFalse(controller.isPlaying());
        view.findViewById(R.id.mediaPlayButton).performClick();
        host.run(1);
        assertTrue(controller.isPlaying());
        long before = controller.getPlaybackPosition();
        // Fast-forward from the widget uses the same per-show 5-second jump as the now-playing
        // screen.
        view.findViewById(R.id.mediaFFButton).performClick();
        host.run(0.5);
        assertEquals(before + 5000, controller.getPlaybackPosition(), 800);
    }

    @Test
    public void theSleepTimerFadesTheVolumeAndStopsPlaybackWhenItRunsOut() throws Exception {
        // A one-minute sleep timer; the episode is re-served as 70 seconds long so it cannot end
        // before the timer does.
        AppSettings.getInstance(home).putInt("sleep_timer", 1);
        feeds.serveAudio("/audioMonday", 70);
        tapEpisode(0);
        host.run(1);
        MediaServiceController controller = MediaServiceController.getInstance(home);
        nowPlaying.findViewById(R.id.timerButton).performClick();
        assertTrue(controller.isTimerRunning());

        host.run(30);
        assertTrue(controller.isPlaying());
        // The volume is read from the service's private local player, since no public accessor
        // exposes it.
        float volume = ((SimpleMediaPlayerInf) ReflectionHelpers.getField(host.media.get(), "localPlayer")).getVolume();
        // About 31 seconds into the one-minute timer, the volume has faded to between 0.2 and 0.8
        // while playback continues.
        assertTrue("fading: " + volume, volume > 0.2f && volume < 0.8f);

        // By about 63 seconds the timer has run out, so playback is stopped and the timer is no
        // longer running.
        host.run(32);
        assertFalse(controller.isPlaying());
        assertFalse(controller.isTimerRunning());
    }
}
