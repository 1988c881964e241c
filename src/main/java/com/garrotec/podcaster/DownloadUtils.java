/*
 * Builds on-disk paths for episodes and shows, and starts episode downloads either at once through
 * the shared TransfersManager or later through a JobScheduler job run by WorkerService. Both path
 * helpers read the "download_location" preference and fall back to the app data directory when it
 * is unset or not writable. startDownload takes its save path from getEpisodeFilePath, so the file
 * lands where that lookup points. The scheduled job carries only the episode uid, the show uid and
 * an optional resume flag in its extras.
 */
package com.garrotec.podcaster;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.Utils;
import com.garrotec.podcaster.lib.settings.PreferenceStore;
import com.garrotec.podcaster.lib.webclient.TransfersManager;
import com.garrotec.podcaster.model.AppSettings;
import com.garrotec.podcaster.model.PodcastEpisode;
import com.garrotec.podcaster.model.Show;

public class DownloadUtils
{
	public static String getEpisodeFilePath( Context context, PodcastEpisode episode )
	{
		// The empty string, not null, is returned when context or episode is null, so callers must
		// check the length before using the path.
		String filePath = "";
		
		if ( context != null && episode != null )
		{
			String showUid = episode.podcastUid;
			String episodeUid = episode.uid;
			String savePath = PreferenceStore.defaultStore( context ).getString( "download_location", null );
			// A stored location that fails Utils.fileCanWrite is replaced by the data dir for this
			// call only; the preference itself is left unchanged.
			if ( savePath == null || !Utils.fileCanWrite( savePath ) )
				savePath = Utils.getDataDir( context );
			// The path is built from the resolved directory, the show uid and the episode uid.
			filePath = Utils.getFullPathWithFile( savePath, showUid, episodeUid );
		}
		
		return filePath;
	}
	
	public static String getShowFilePath( Context context, Show show )
	{
		String filePath = "";
		
		if ( context != null && show != null )
		{
			String savePath = PreferenceStore.defaultStore( context ).getString( "download_location", null );
			if ( savePath == null || !Utils.fileCanWrite( savePath ) )
				savePath = Utils.getDataDir( context );
			// Uses the same directory resolution as getEpisodeFilePath, but with the show guid and
			// null in place of an episode part.
			filePath = Utils.getFullPathWithFile( savePath, show.guid, null );
		}
		
		return filePath;
	}

    /**
     * Schedules a download job for the given episode
     * @param context A valid Context
     * @param episode A valid PodcastEpisode
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleDownloadJob( Context context, PodcastEpisode episode, boolean isResume )
    {
        // Null or invalid input returns without scheduling or logging anything.
        if ( context != null && episode != null && episode.isValid() )
        {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            {
                ComponentName componentName = new ComponentName( context, WorkerService.class );

                // JobScheduler replaces any pending job with the same id, so the id returned here
                // decides whether an earlier scheduled download survives this call.
                JobInfo.Builder builder = new JobInfo.Builder( WorkerService.getJobId(), componentName );

                // Cellular use defaults to off, so unless the setting is true the job waits for an
                // unmetered network.
                boolean allowedOverCell = AppSettings.getInstance(context).getBool("download_over_cellular", false);
                if ( allowedOverCell )
                    builder.setRequiredNetworkType( JobInfo.NETWORK_TYPE_ANY );
                else
                    builder.setRequiredNetworkType( JobInfo.NETWORK_TYPE_UNMETERED );

                builder.setRequiresDeviceIdle( false );
                builder.setRequiresCharging( false );
                // setRequiresStorageNotLow only exists from API 26, so older devices schedule
                // without the storage constraint.
                if ( Build.VERSION.SDK_INT >= 26 )
                    builder.setRequiresStorageNotLow( true );

                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("uid", episode.uid );
                bundle.putString("show", episode.podcastUid );
                // The flag is stored as the string "true" and only when resuming, so a missing
                // "resume" key means a fresh download.
                if ( isResume )
                    bundle.putString( "resume", "true" );

                builder.setExtras( bundle );

                JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule( builder.build() );
            }
            else
                Log.w("DownloadUtils", "Attempted to schedule download job on API < 21.");
        }
    }

    /**
     * Checks if scheduling jobs is supported
     * @param context A valid Context
     * @return boolean True if scheduling jobs is supported, else otherwise.
     */
    public static boolean isJobSchedulingSupported( Context context )
    {
        boolean isSupported = false;
        if ( context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            isSupported = true;
        return isSupported;
    }

	/**
	 * Starts downloading the episode object
	 * @param context A Context object
     * @param episode A PodcastEpisode to download
     * @param isResume True if the download should be a resume, false otherwise.
	 * @return boolean True if the download was started, else false
	 */
	public static boolean startDownload( Context context, PodcastEpisode episode, boolean isResume )
	{
		boolean started = false;
		// Returns false for null or invalid input and when a transfer for the same media URL is
		// already running.
		if ( context != null && episode != null && episode.isValid() )
		{
			String mediaUrl = episode.mediaUrl;
			String savePath = DownloadUtils.getEpisodeFilePath( context, episode );
			TransfersManager manager = TransfersManager.sharedInstance();
			// Duplicates are detected by media URL, not episode uid, so two episodes sharing one
			// URL cannot download at the same time.
			if ( !manager.isTaskTransferring( mediaUrl ) )
			{
				Log.d("DownloadUtils", "Starting download of episode with uid: " + episode.uid + " url: " + mediaUrl );
				TransfersManager.TransferTask downloadTask = manager.createTransferTask( TransfersManager.TYPE_DOWNLOAD, mediaUrl );
				downloadTask.setResumeEnabled( isResume );
				downloadTask.setSavePath( savePath );
				// The episode object itself becomes the task tag, and every setting is applied
				// before addTransfer hands the task to the manager.
				downloadTask.setTag( episode );
				manager.addTransfer( downloadTask );
				started = true;
			}
			else
				Log.w("DownloadUtils", "Already downloading episode with uid: " + episode.uid + " url: " + mediaUrl );
		}
		
		return started;
	}
}
