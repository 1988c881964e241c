/*
 * Tests episode downloads end to end: setup serves a three-second WAV, points the daily show at a
 * feed whose one episode, Monday, encloses it, refreshes, opens EpisodeListActivity for the show
 * and long-presses the first row to get the options dialog. The dialog's download button schedules
 * a JobScheduler job, and runScheduledJob feeds the first pending job's id and extras to a
 * WorkerService, then waits for the shadow to report it finished. Assertions reread the episode
 * from PodcastManager and check the file, its flags and the button label. They also cover
 * resuming, a 404, the auto rules after a refresh, cancelling a throttled transfer and playing
 * from the file.
 */
package com.garrotec.podcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.garrotec.podcaster.lib.PlayerServiceInterface;
import com.garrotec.podcaster.lib.settings.PreferenceStore;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.view.activity.EpisodeListActivity;
import com.garrotec.tomleykis.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** Downloading an episode from its options dialog, through the scheduled job, and deleting it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {
    /**
     * The options dialog is opened once in setUp and reused by each test; its button label follows
     * the episode's state.
     */
    private Dialog options;
    private Activity episodes;

    @Before
    public void setUp() throws Exception {
        // rssWithMedia appends the episode title, spaces turned to dashes, to the media URL, so
        // Monday's enclosure under "/audio" is exactly "/audioMonday".
        feeds.serveAudio("/audioMonday", 3);
        feeds.point("daily", Feeds.rssWithMedia("The Daily Show", feeds.server.url("/audio").toString(), "Monday"));
        manager.refreshShowById("daily", true);
        StartApp.settle();

        episodes = Robolectric.buildActivity(EpisodeListActivity.class,
                new Intent(home, EpisodeListActivity.class).putExtra("show", "daily")).setup().get();
        openOptions();
    }

    private android.view.View row() {
        RecyclerView recycler = episodes.findViewById(R.id.recyclerView);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 320, 2000);
        return recycler.findViewHolderForAdapterPosition(0).itemView;
    }

    private void openOptions() throws InterruptedException {
        // A long press opens the options dialog, which is then found through its fragment tag.
        row().performLongClick();
        StartApp.runFor(1);
        options = ((DialogFragment) ((FragmentActivity) episodes).getSupportFragmentManager()
                .findFragmentByTag("EpisodeOptionsDialogFragment")).getDialog();
    }

    private PodcastEpisode monday() {
        // Fetched anew on each call rather than held in a field, so checks after a job read what
        // was saved since.
        return manager.getEpisodes("daily", 0, 0).get(0);
    }

    /** The host's part: the system's job scheduler runs the scheduled job in WorkerService. */
    private WorkerService runScheduledJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) home.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is taken, so each test expects one scheduled download at a
        // time.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        WorkerService worker = Robolectric.buildService(WorkerService.class).create().get();
        // The job's id and extras are the only real values passed; onStartJob must return true,
        // meaning the work goes on after the call returns.
        assertTrue(worker.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        StartApp.settle();
        // Waits at most ten rounds and returns even if the job has not finished, so callers that
        // need completion assert getIsJobFinished themselves.
        for (int second = 0; second < 10 && !shadowOf(worker).getIsJobFinished(); second++) {
            StartApp.runFor(1);
        }
        return worker;
    }

    @Test
    public void aDownloadRunsAsAJobWritesTheFileAndIsDeletedAgain() throws Exception {
        options.findViewById(R.id.downloadButton).performClick();
        WorkerService worker = runScheduledJob();

        assertTrue(shadowOf(worker).getIsJobFinished());
        File file = new File(DownloadUtils.getEpisodeFilePath(home, monday()));
        // The WAV is a 44-byte header plus 8000 samples a second at 2 bytes each: 44 + 3 × 16000 =
        // 48044 bytes.
        assertEquals(Feeds.wav(3).size(), file.length());
        // Flag 2 is the one this test expects to be set after the job and cleared again after the
        // delete.
        assertTrue(monday().hasFlag(2L));
        assertTrue(manager.isDownloaded(monday()));
        StartApp.settle();
        android.widget.TextView size = row().findViewById(R.id.sizeLabel);
        assertEquals("a downloaded row shows its size", com.garrotec.podcaster.lib.Utils.convertSizeToString(file.length()), size.getText().toString());

        // Once downloaded, the same button reads delete_download, so the next click removes the
        // file.
        assertEquals(home.getString(R.string.delete_download),
                ((android.widget.Button) options.findViewById(R.id.downloadButton)).getText().toString());
        options.findViewById(R.id.downloadButton).performClick();
        StartApp.settle();
        assertFalse(file.exists());
        assertFalse(monday().hasFlag(2L));
    }

    @Test
    public void aDownloadGoesToTheChosenLocationAndAPartialOneResumes() throws Exception {
        File chosen = new File(home.getFilesDir(), "chosen");
        chosen.mkdirs();
        // The location is stored before the path is computed, and the path must fall under the
        // chosen folder.
        PreferenceStore.defaultStore(home).putString("download_location", chosen.getPath());
        File file = new File(DownloadUtils.getEpisodeFilePath(home, monday()));
        assertTrue(file.getPath().startsWith(chosen.getPath()));
        byte[] whole = Feeds.wav(3).readByteArray();
        // Writes the first 1000 bytes as a partial file and sets flag 256, the flag a failed
        // download leaves in the missing-file test.
        try (FileOutputStream partial = new FileOutputStream(file)) {
            partial.write(whole, 0, 1000);
        }
        PodcastEpisode episode = monday();
        episode.setFlags(256L);
        manager.getDatabase().saveEpisode(episode);

        options.findViewById(R.id.downloadButton).performClick();
        runScheduledJob();

        // Feeds answers a Range other than "bytes=0-" with a 206 body that skips the offset, so
        // reaching the whole length shows that only the rest was appended.
        assertEquals(whole.length, file.length());
        assertTrue(monday().hasFlag(2L));

        // With Accept-Ranges set, Feeds ignores the Range and sends the full 200 body; the file
        // must still end at the whole length, not 1000 bytes more.
        feeds.responses.get("/audioMonday").setHeader("Accept-Ranges", "none");
        try (FileOutputStream partial = new FileOutputStream(file)) {
            partial.write(whole, 0, 1000);
        }
        episode = monday();
        episode.clearFlags(2L);
        episode.setFlags(256L);
        manager.getDatabase().saveEpisode(episode);
        // This download is queued through the manager directly, not through the dialog button.
        manager.downloadEpisode(episode);
        runScheduledJob();
        assertEquals("a server that ignores the range sends the whole file", whole.length, file.length());
    }

    @Test
    public void aMissingFileMarksTheDownloadFailed() throws Exception {
        // With no response for the path, Feeds answers 404.
        feeds.responses.remove("/audioMonday");
        options.findViewById(R.id.downloadButton).performClick();
        runScheduledJob();
        assertTrue(monday().hasFlag(256L));
        assertFalse(monday().hasFlag(2L));
    }

    @Test
    public void afterARefreshTheAutoRulesDownloadTheNewestAndDeleteOldListenedDownloads() throws Exception {
        AppSettings settings = AppSettings.getInstance(home);
        settings.putInt("daily", "auto_download", 1);
        settings.putInt("daily", "auto_delete", 1);
        PodcastEpisode listened = monday();
        File file = new File(DownloadUtils.getEpisodeFilePath(home, listened));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[100]);
        }
        // The listened download is given a file modified 48 hours ago, flags 2 and 8, and an
        // update stamp; auto_delete is expected to remove that file during the refresh.
        file.setLastModified(System.currentTimeMillis() - 48 * 3600 * 1000L);
        listened.setFlags(2L | 8L);
        listened.updateStamp = "2026-01-01 00:00:00";
        manager.getDatabase().saveEpisode(listened);

        // The feed now lists Tuesday and then Monday, and rssWithMedia dates each item one day
        // before the one above it, so Tuesday is the newest.
        feeds.point("daily", Feeds.rssWithMedia("The Daily Show", feeds.server.url("/audio").toString(), "Tuesday", "Monday"));
        manager.refreshShowById("daily", true);
        StartApp.settle();

        PodcastEpisode newest = manager.getEpisodes("daily", 0, 0).get(0);
        assertEquals("Tuesday", newest.title);
        assertTrue(newest.hasFlag(1L));
        JobScheduler scheduler = (JobScheduler) home.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The auto-download job's uid extra must be the newest episode's.
        assertEquals(newest.uid, scheduler.getAllPendingJobs().get(0).getExtras().getString("uid"));
        assertFalse(file.exists());
    }

    /**
     * ClockAudioTrack advances the track's head position with the clock while playing, not all at
     * once.
     */
    @Test
    @Config(shadows = ClockAudioTrack.class)
    public void aDownloadShowsItsProgressCanBeCancelledAndADownloadedEpisodePlaysFromItsFile() throws Exception {
        // At 4000 bytes per 100 ms the 48044-byte file needs about 1.2 s, so the transfer is still
        // running after the 500 ms sleep below.
        feeds.responses.put("/audioMonday", feeds.responses.get("/audioMonday").throttleBody(4000, 100, java.util.concurrent.TimeUnit.MILLISECONDS));
        options.findViewById(R.id.downloadButton).performClick();
        JobScheduler scheduler = (JobScheduler) home.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // Started by hand instead of through runScheduledJob, which would wait for the job to
        // finish.
        Robolectric.buildService(WorkerService.class).create().get().onStartJob(new JobParameters(null, null, job.getId(),
                job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // The throttle runs on real time, so a real sleep is needed before checking progress.
        Thread.sleep(500);
        StartApp.runFor(1);
        assertTrue(manager.isTransferring(monday()));
        assertEquals(home.getString(R.string.cancel_download),
                ((android.widget.Button) options.findViewById(R.id.downloadButton)).getText().toString());

        options.findViewById(R.id.downloadButton).performClick();
        StartApp.settle();
        assertFalse(manager.isTransferring(monday()));
        assertFalse(monday().hasFlag(2L));

        // Served again without the throttle so the next download completes quickly.
        feeds.serveAudio("/audioMonday", 3);
        options.findViewById(R.id.downloadButton).performClick();
        runScheduledJob();
        assertTrue(manager.isDownloaded(monday()));
        // The request count is noted before playback; an unchanged count afterwards shows no
        // request was made to the server.
        int requests = feeds.server.getRequestCount();
        ServiceHost host = new ServiceHost();
        manager.playEpisode(monday(), true);
        host.run(1);
        assertTrue(PlayerServiceInterface.Stub.asInterface(host.media.get().onBind(new Intent())).isPlaying());
        assertEquals("played from the file, not the server", requests, feeds.server.getRequestCount());
        host.media.destroy();
    }
}
