package com.garrotec.podcaster;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;

import com.garrotec.podcaster.lib.webclient.TransfersManager;
import com.garrotec.podcaster.model.PodcastEpisode;

/**
 * Runs the download job that DownloadUtils schedules. Every download job has the same id, so a
 * newer job replaces an older one: the job starts every episode still marked to download (flag 1)
 * and ends when the transfers manager has nothing left to do.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WorkerService extends JobService implements TransfersManager.TransferListener
{
    /**
     * Scheduling under this same id replaces any pending download job.
     */
    private static final int JOB_ID = 1;
    private JobParameters mParams;

    public static int getJobId()
    {
        return JOB_ID;
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        PersistableBundle extras = params.getExtras();
        PodcastManager manager = PodcastManager.getInstance(this);
        PodcastEpisode episode = manager.getEpisode(extras.getString("show"), extras.getString("uid"));
        // Only the exact string "true" resumes. A missing extra means a fresh start.
        boolean resume = "true".equals(extras.getString("resume"));

        boolean started = false;
        // Only the episode named in the extras is resumed. Every other queued episode starts from
        // the beginning.
        for (PodcastEpisode queued : manager.getAllEpisodes(1, 0)) {
            started |= DownloadUtils.startDownload(this, queued, resume && queued.equals(episode));
        }
        if (started) {
            mParams = params;
            TransfersManager.sharedInstance().addTransferListener(this);
        }
        // False tells the scheduler the job is already over. True keeps it running until
        // finishWhenIdle calls jobFinished.
        return started;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        TransfersManager manager = TransfersManager.sharedInstance();
        manager.removeTransferListener(this);
        // Stopped by the system: all transfers are cancelled, and true asks for the job to be
        // rescheduled.
        manager.cancelAll();
        return true;
    }

    @Override
    public void onTransferStarted(TransfersManager.TransferTask task)
    {
    }

    @Override
    public void onTransferProgress(TransfersManager.TransferTask task, float progress)
    {
    }

    @Override
    public void onTransferFinished(TransfersManager.TransferTask task)
    {
        finishWhenIdle();
    }

    @Override
    public void onTransferFailed(TransfersManager.TransferTask task, TransfersManager.TransferError error)
    {
        finishWhenIdle();
    }

    // The listener stays registered: removing it inside the manager's listener loop would make
    // the loop skip the next listener.
    private void finishWhenIdle()
    {
        // mParams is cleared after the call, so jobFinished runs at most once per started job.
        if (mParams != null && !TransfersManager.sharedInstance().hasTransfers()) {
            jobFinished(mParams, false);
            mParams = null;
        }
    }
}
