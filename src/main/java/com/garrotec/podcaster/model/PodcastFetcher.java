/*
 * Downloads podcast feeds over HTTP and turns each one into a Show plus a list of PodcastEpisode
 * objects, with each download running as an AsyncTask. Callers get a FetchTask from createTask,
 * which reads the episode limit from settings, and pass it to enqueue. The fetcher keeps queued
 * and active lists and starts queued tasks while fewer than maxConcurrent are active. In the
 * background, a task opens the stream with OkHttp, hands it to PodcastParser and maps the returned
 * JSON onto model fields. When a task ends or is cancelled it removes itself through cancelTask,
 * which refills the freed slot, and its listener is called on the main thread with the result or a
 * FetchException.
 */
package com.garrotec.podcaster.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import okhttp3.Authenticator;
import okhttp3.CacheControl;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import com.garrotec.podcaster.lib.Utils;
import com.garrotec.tomleykis.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class PodcastFetcher
{

	/**
	 * Both callbacks arrive on the main thread, because reportError and notifySuccess post them to
	 * the main looper.
	 */
	public interface FetchListener
	{
		public void onFetchSuccess(FetchTask taskData);
		public void onFetchError(FetchTask taskData, FetchException error);
	}
	
	/**
	 * Carries an HTTP status, or -1 when there is none; getMessage appends the code only when it
	 * is positive, as in "Not Found (404)".
	 */
	public static class FetchException extends Exception
	{
		private int code = -1;
		private String message = "";
				
		protected FetchException(int code, String message)
		{
			this.code = code;
			this.message = message;
		}

		public int getCode()
		{
			return code;
		}
		
		@Override
		public String getMessage()
		{
			return (code > 0) ? message + " (" + code + ")" : message;
		}
		
		/**
		 * A null response gives code -1 and a generic message.
		 */
		public static FetchException fromResponse(Response response)
		{
			FetchException ex = null;
			if (response == null)
			{
				ex = new FetchException(-1, "Unknown error.");
			}
			else
			{
				ex = new FetchException(response.code(), response.message());
			}
			
			return ex;
		}
		
		/**
		 * An existing FetchException is returned as is, so its code is kept; any other exception
		 * becomes code -1 with its own message.
		 */
		public static FetchException fromException(Exception e)
		{
			FetchException ex = null;

			if (e == null)
			{
				ex = new FetchException(-1, "Unknown error.");
			}
			else if (e instanceof FetchException)
			{
				ex = (FetchException)e;
			}
			else
			{
				ex = new FetchException(-1, e.getMessage());
			}
			
			return ex;
		}
	}
	
	/**
	 * Non-static so it can call the enclosing fetcher's openStream, cancelTask and report methods.
	 * The input fields are set before enqueue, and podcastInfo and episodes hold the output the
	 * listener reads.
	 */
	public class FetchTask extends AsyncTask <Void, Void, Exception>
	{
		public String url = "";
		public boolean forceRefresh = false;
		/**
		 * A value of 0 or less is replaced by 100 when the feed is parsed.
		 */
		public int limit = -1;
		public String showGuid = "";
		public String showTitle = "";
		
		public String username = "";
		public String password = "";
		
		public FetchListener listener;
		public Show podcastInfo; 
		public List<PodcastEpisode> episodes;
		
		public FetchTask(String url, boolean forceRefresh, FetchListener listener)
		{
			this.url = url;
			this.forceRefresh = forceRefresh;
			this.listener = listener;
			
			this.podcastInfo = new Show();
			this.episodes = new ArrayList<PodcastEpisode>();
		}
		
		/**
		 * Returns null on success, or the exception that stopped parsing; onPostExecute turns that
		 * into the error callback. The finally block passes the stream to tryCloseHandle whether
		 * or not parsing succeeded.
		 */
		protected Exception parseFeed(Void... params)
		{
			Exception e = null;
			InputStream input = null;
			
			try
			{
				if (this.limit <= 0)
				{
					this.limit = 100;
				}

				// A non-success HTTP status throws a FetchException here, which the catch below
				// returns.
				input = openStream(this);
				
				JsonObject root = PodcastParser.parseFeed(this.url, input, this.limit);
				
				if (root != null)
				{
					JsonObject show = root.getAsJsonObject("show");
					JsonArray episodes = root.getAsJsonArray("episodes");
					
					this.podcastInfo.url = this.url;
					this.podcastInfo.title = JsonHelper.getString(show, "title", "");
					this.podcastInfo.summary = JsonHelper.getString(show, "description", "");
					// Keys such as itunes.category.text are dotted paths passed to JsonHelper,
					// each falling back to an empty string.
					this.podcastInfo.category = JsonHelper.getString(show, "itunes.category.text", "");
					this.podcastInfo.website = JsonHelper.getString(show, "link", "");
					this.podcastInfo.imageUrl = JsonHelper.getString(show, "itunes.image.href", "");
					this.podcastInfo.updated = Utils.getSQLGMTDate();
					this.podcastInfo.ownerName = JsonHelper.getString(show, "itunes.owner.itunes.name", "");
					this.podcastInfo.ownerEmail = JsonHelper.getString(show, "itunes.owner.itunes.email", "");
					
					// rssUrl is set only when the atom link is marked rel self; otherwise it keeps
					// its default.
					if (JsonHelper.getString(show, "atom.link.rel", "").equalsIgnoreCase("self"))
					{
						this.podcastInfo.rssUrl = JsonHelper.getString(show, "atom.link.href", "");
					}
					
					// The show guid is derived from the requested URL rather than from anything in
					// the feed.
					this.podcastInfo.guid = Utils.generateUidFromUrl(this.podcastInfo.url);
					
					PodcastEpisode episode = null;
					JsonElement element;
					JsonObject child;
					Date parsedDate = null;
					
					for(int i = 0; i < episodes.size(); i++)
					{
						element = episodes.get(i);
						
						if (element.isJsonObject())
						{
							child = element.getAsJsonObject();
							episode = new PodcastEpisode();
							
							episode.title = JsonHelper.getString(child, "title", "");
							episode.description = JsonHelper.getString(child, "description", "");
							parsedDate = PodcastParser.parseDate(JsonHelper.getString(child, "pubDate", ""));
							// A date PodcastParser cannot parse leaves pubDate empty.
							episode.pubDate = (parsedDate != null) ? Utils.getSQLGMTDate(parsedDate) : "";
							episode.duration = Utils.convertStringToMilliseconds(JsonHelper.getString(child, "itunes.duration", ""));
							episode.imageUrl = JsonHelper.getString(child, "itunes.image.href", "");
							episode.mediaUrl = JsonHelper.getString(child, "enclosure.url", "");
							episode.mediaType = JsonHelper.getString(child, "enclosure.type", "");
							episode.mediaSize = JsonHelper.getLong(child, "enclosure.length", 0L);
							
							// Without an enclosure, a link containing .mp3 is used as the media
							// URL.
							if (episode.mediaUrl.length() == 0)
							{
								String temp = JsonHelper.getString(child, "link", "");
								if (temp.contains(".mp3"))
								{
									episode.mediaUrl = temp;
								}
							}

							// Entries lacking a title or media URL are skipped and do not count
							// toward the limit.
							if (episode.title.length() > 0 && episode.mediaUrl.length() > 0)
							{
								// The uid comes from the media URL and podcastUid from the show
								// guid; these are the two keys PodcastEpisode.equals and merge
								// compare.
								episode.uid = Utils.generateUidFromUrl(episode.mediaUrl);
								episode.podcastUid = this.podcastInfo.guid;
								
								if (episode.imageUrl.length() == 0)
								{
									episode.imageUrl = this.podcastInfo.imageUrl;
								}

								this.episodes.add(episode);
								
								// Stops after limit accepted episodes; with limit 100 and 150
								// valid entries, the first 100 in feed order are kept.
								if (this.episodes.size() >= this.limit)
								{
									break;
								}
							}							
						}
					}
					
					// Update the meta data for this feed
					if (this.episodes.size() > 0)
					{
						// The first kept episode counts as the latest, so feed order decides this,
						// not pubDate.
						episode = this.episodes.get(0);
						this.podcastInfo.latestEpisodeTitle = episode.title;
						this.podcastInfo.latestEpisodeDate = episode.pubDate;
						
						if (this.podcastInfo.imageUrl.length() == 0)
						{
							this.podcastInfo.imageUrl = episode.imageUrl;
						}
					}
				}
				else
				{
					// A null parse result is reported as an error rather than as an empty success.
					e = new Exception("No podcast data found.");
				}
			}
			catch(Exception ex)
			{
				e = ex;
				Log.e("PodcastFetcher", "Failed to parse stream at " + this.url + " : " + e.getMessage());
			}
			finally
			{
				Utils.tryCloseHandle(input);
			}
			
			return e;
		}
		
		@Override
		protected Exception doInBackground(Void... params)
		{
			return parseFeed(params);
		}
		
		@Override
		protected void onCancelled(Exception e)
		{
			super.onCancelled(e);
			// Runs on the main thread. The task leaves the lists and the next queued task starts,
			// then the listener gets the error, or a CancellationException when the background
			// step returned nothing.
			cancelTask(this);
			if (e != null)
			{
				reportError(this, e);
			}
			else
			{			
				reportError(this, new CancellationException());
			}
		}
		
		@Override
		protected void onPostExecute(Exception e)
		{
			super.onPostExecute(e);
			// The task leaves the active list before the posted callback runs, so the listener can
			// enqueue the same URL again.
			cancelTask(this);
			if (e != null)
			{
				reportError(this, e);
			}
			else
			{			
				notifySuccess(this);
			}
		}
	}
	
	/**
	 * Upper bound on tasks in activeTasks at once; setMaxConcurrent keeps it at 1 or more.
	 */
	private int maxConcurrent = 1;
	private Context context = null;
	private ArrayList<FetchTask> activeTasks;
	private ArrayList<FetchTask> queuedTasks;
	
	public PodcastFetcher(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("PodcastFetcher cannot be created with null context.");
		}
		
		// Keeping the application context means the fetcher does not hold on to the caller's
		// context.
		this.context = context.getApplicationContext();
		this.activeTasks = new ArrayList<FetchTask>();
		this.queuedTasks = new ArrayList<FetchTask>();
	}
	
	/**
	 * Posts to the main looper, so the listener runs on the UI thread from whichever thread
	 * reports, and wraps the error as a FetchException.
	 */
	private void reportError(final FetchTask task, final Exception error)
	{
		Handler reply = new Handler(Looper.getMainLooper());
		reply.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (task.listener != null)
				{
					FetchException temp = FetchException.fromException(error);
					task.listener.onFetchError(task, temp);
				}
			}
		});		
	}
	
	private void notifySuccess(final FetchTask task)
	{
		Handler reply = new Handler(Looper.getMainLooper());
		reply.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (task.listener != null)
				{
					task.listener.onFetchSuccess(task);
				}
			}
		});		
	}
	
	/**
	 * Runs PodcastParser.parseOpml on a new plain thread and delivers the lines as a String[] in
	 * message.obj, handled on the thread of the handler's looper.
	 */
	public static void parseLinesAsync(final InputStream stream, final Handler handler)
	{
		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				List<String> lines = PodcastParser.parseOpml(stream);
				String[] output = new String[lines.size()];
				lines.toArray(output);
				
				Message message = handler.obtainMessage();
				message.obj = output;
				handler.sendMessage(message);
			}
		});
		
		thread.start();
	}
	
	/**
	 * With a non-empty key the limit is looked up with that key, otherwise the plain fetch_limit
	 * setting is used; in both cases the fetch_limit_default resource is the fallback.
	 */
	public FetchTask createTask(String key, String url, boolean forceRefresh, FetchListener listener)
	{
		FetchTask output = new FetchTask(url, forceRefresh, listener);
		
		AppSettings settings = AppSettings.getInstance(this.context);
		int defaultLimit = this.context.getResources().getInteger(R.integer.fetch_limit_default);
		
		if (key != null && key.length() > 0)
		{
			output.limit = settings.getInt(key, "fetch_limit", defaultLimit);
		}
		else
		{
			output.limit = settings.getInt("fetch_limit", defaultLimit);
		}
		
		return output;
	}
	
	public void setMaxConcurrent(int maxConcurrent)
	{
		// Values below 1 become 1, and raising the limit starts waiting tasks at once.
		this.maxConcurrent = (maxConcurrent > 0) ? maxConcurrent : 1;
		startQueued();
	}
	
	public synchronized void enqueue(FetchTask taskData)
	{
		// A URL already queued or active, compared case-insensitively, is dropped without any
		// callback.
		if (taskData != null && !isUrlQueued(taskData.url))
		{
			Log.d("PodcastFetcher", "Adding URL to fetch queue: " + taskData.url);
			this.queuedTasks.add(taskData);
			startQueued();
		}
	}

	public boolean hasPendingWork()
	{
		return (this.activeTasks.size() > 0 || this.queuedTasks.size() > 0);
	}
	
	/**
	 * Despite its name it also matches active tasks, checking the queue first.
	 */
	public boolean isUrlQueued(String url)
	{
		boolean match = false;
		
		if (url != null)
		{
			FetchTask temp;
			
			for (int i = 0; i < this.queuedTasks.size(); i++)
			{
				temp = this.queuedTasks.get(i);
				if (temp.url.equalsIgnoreCase(url))
				{
					match = true;
					break;
				}
			}
			
			if (!match)
			{
				for (int i = 0; i < this.activeTasks.size(); i++)
				{
					temp = this.activeTasks.get(i);
					if (temp.url.equalsIgnoreCase(url))
					{
						match = true;
						break;
					}
				}
			}
		}
		
		return match;
	}
	
	/**
	 * Called by outside callers and by the task itself when it finishes. cancel(true) is requested
	 * only for tasks not yet finished or cancelled; the task is then removed from both lists and
	 * the freed slot is refilled.
	 */
	public synchronized void cancelTask(FetchTask taskData)
	{
		if (taskData != null)
		{
			Log.d("PodcastFetcher", "Removing fetch task: " + taskData.url);
			if (taskData.getStatus() == AsyncTask.Status.PENDING || taskData.getStatus() == AsyncTask.Status.RUNNING)
			{
				if (!taskData.isCancelled())
				{
					taskData.cancel(true);
				}
			}
			
			this.queuedTasks.remove(taskData);
			this.activeTasks.remove(taskData);
			startQueued();
		}
	}
	
	/**
	 * Moves tasks from the queue front to active until the limit is reached; for example, max 2
	 * with 1 active and 3 queued starts one task.
	 */
	private synchronized void startQueued()
	{
		if (this.queuedTasks.size() != 0)
		{
			FetchTask next;
			
			while (this.activeTasks.size() < this.maxConcurrent && this.queuedTasks.size() > 0)
			{
				next = this.queuedTasks.remove(0);
				startTask(next);
			}
		}
	}

	private synchronized void startTask(FetchTask taskData)
	{
		try
		{
			// The task is listed as active before execution, so the catch can undo a failed start.
			this.activeTasks.add(taskData);

			Log.d("PodcastFetcher", "Processing queued fetch request: " + taskData.url + " - " + this.activeTasks.size() + " active fetches and " + this.queuedTasks.size() + " left in queue.");
			
			// AsyncTask throws if the same task object was already executed, which lands in the
			// catch and is reported as an error.
			taskData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch(Exception e)
		{
			Log.e("PodcastFetcher", "Failed to start task: " + e.getMessage());
			this.activeTasks.remove(taskData);
			reportError(taskData, e);
		}		
	}
	
	/**
	 * Builds a new OkHttp client per call with a 10 s connect timeout, a 15 s read timeout, no
	 * cache and a forced network request, then returns the open body stream. A null task returns
	 * null.
	 */
	private InputStream openStream(final FetchTask taskData) throws Exception
	{
		InputStream output = null;
		
		if (taskData != null)
		{
			HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
			logger.setLevel(HttpLoggingInterceptor.Level.BASIC);
			
			OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

			builder.connectTimeout(10L, TimeUnit.SECONDS)
			       .readTimeout(15L, TimeUnit.SECONDS)
			       .addInterceptor(logger)
			       .cache(null)
			       .authenticator(new Authenticator()
			       {
			           // Answers an auth challenge with basic credentials when the task has them
			           @Override
			           public Request authenticate(Route route, Response response)
			           {
			        	   Request output = null;
			        	   
			        	   if (taskData.username != null && taskData.username.length() > 0 && taskData.password != null && taskData.password.length() > 0)
			        	   {
			        		   String credential = Credentials.basic(taskData.username, taskData.password);
			        		   // Returning null ends the challenge; skipping a credential that was
			        		   // already sent keeps OkHttp from retrying a rejected login
			        		   // repeatedly.
			        		   if (!credential.equals(response.request().header("Authorization")))
			        		   {
			        			   output = response.request().newBuilder().header("Authorization", credential).build();
			        		   }
			        	   }
			        	   
			        	   return output;
			           }
			        });
			
			Request.Builder requestBuilder = new Request.Builder();			
			requestBuilder.url(taskData.url).cacheControl(CacheControl.FORCE_NETWORK);
			
			Response response = builder.build().newCall(requestBuilder.build()).execute();

			// On failure the response is closed and turned into a FetchException that carries the
			// status code.
			if (response.isSuccessful())
			{
				output = response.body().byteStream();
			}
			else
			{
				Log.e("PodcastFetcher", "Failed to connect to url: " + response.message());
				response.close();
				throw FetchException.fromResponse(response);
			}
		}
		
		return output;
	}

}
