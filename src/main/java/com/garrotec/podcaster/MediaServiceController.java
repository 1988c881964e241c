package com.garrotec.podcaster;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.garrotec.podcaster.lib.Log;
import com.garrotec.podcaster.lib.PlayerServiceInterface;

import java.util.ArrayList;

/**
 * App-wide singleton that binds to MediaService, counts connections and relays service broadcasts
 * to listeners.
 */
public class MediaServiceController
{
	/**
	 * The application context
	 */
	private Context context = null;
	
	/**
	 * The number of calls to connect. Allows for counting 
	 * connections to the service.
	 */
	private int connectionCount = 0;
	
	/**
	 * The remote service interface
	 */
	private PlayerServiceInterface service = null;
	
	/**
	 * The singleton instance of MediaServiceController
	 */
	private static MediaServiceController instance = null;
	
	/**
	 * List of event listeners
	 */
	private ArrayList<MediaEventListener> listeners;
	
	/**
	 * Interface representing a listener for MediaService events
	 *
	 */
	public interface MediaEventListener
	{
		/**
		 * Called when a MediaService event has been fired
		 * @param context The receiver context
		 * @param intent The receiver intent data
		 */
		public abstract void onMediaEvent( Context context, Intent intent );
	}
	
	/**
	 * 
	 * Private constructor to fulfill singleton property
	 * @param context A valid Context
	 */
	private MediaServiceController( Context context )
	{
		// Keeps the application context so the singleton doesn't hold an Activity.
		this.context = context.getApplicationContext();
		listeners = new ArrayList<>();
	}
	
	/**
	 * 
	 * Gets a singleton instance of the MediaServiceController class. 
	 * @param context A valid Context
	 * @return The new or existing instance of the MediaServiceController
	 */
	public synchronized static MediaServiceController getInstance( Context context )
	{
		// Only the context of the first call is used; later callers get the same instance.
		if ( instance == null )
			instance = new MediaServiceController( context );
		return instance; 
	}
	
	/**
	 * Connection to the MediaService
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder )
		{
			Log.d("MediaServiceController","Service connected");
			service = PlayerServiceInterface.Stub.asInterface( binder );
			// Listeners learn about the connection from this local broadcast, not from a direct
			// call.
			LocalBroadcastManager.getInstance( context ).sendBroadcast( new Intent( "com.garrotec.podcaster.SERVICE_CONNECTED" ) ); 
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			Log.d("MediaServiceController","Service disconnected");
			service = null;
			LocalBroadcastManager.getInstance( context ).sendBroadcast( new Intent( "com.garrotec.podcaster.SERVICE_DISCONNECTED" ) );
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel( 3 );
		}
	};
	
	/**
	 * Receiver used to notify attached listeners of MediaService events
	 *
	 */
	private class ConnectionReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			// An index loop is used, so listeners added during dispatch are reached in the same
			// pass.
			for ( int i = 0; i < listeners.size(); i++ )
			{
				MediaEventListener listener = listeners.get( i );
				listener.onMediaEvent( context, intent );
			}
		}
	};
	
	/**
	 * The ConnectionReceiver instance
	 */
	private ConnectionReceiver receiver;
	
	/**
	 * Registers the connection receiver
	 */
	private void registerReceiver()
	{
		// The receiver is registered only while at least one listener exists, and only once.
		if ( receiver == null && listeners.size() > 0 )
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.garrotec.podcaster.SERVICE_CONNECTED" );
			filter.addAction( "com.garrotec.podcaster.SERVICE_DISCONNECTED" );
			filter.addAction( "NOTIFY_PLAYBACK_CHANGED" );
			filter.addAction( "NOTIFY_EPISODE_CHANGED" );
            filter.addAction( "NOTIFY_PLAYBACK_PROGRESS" );
			
			receiver = new ConnectionReceiver();
			LocalBroadcastManager.getInstance( context ).registerReceiver( receiver, filter );
		}
	}
	
	/**
	 * Unregisters the connection receiver
	 */
	private void unregisterReceiver()
	{
		// Unregisters only after the last listener leaves, so the receiver is never dropped while
		// someone still listens.
		if ( receiver != null && listeners.size() <= 0 )
		{
			LocalBroadcastManager.getInstance( context ).unregisterReceiver( receiver );
			receiver = null;
		}
	}
	
	/**
	 * Attempts to connect to the background MediaService instance,
	 * binds the service and then forwards the intent to the service.
	 * @param connectIntent The connect intent used to start the service
	 * @param listener An optional MediaEventListener callback
	 */
	public void connect( Intent connectIntent, MediaEventListener listener )
	{
		// The count goes up even if the listener is null, so each connect must be matched by one
		// disconnect.
		addListener( listener );
		this.connectionCount++;
		
		if ( !isConnected() )
		{
			if ( connectIntent == null )
				connectIntent = new Intent( context, MediaService.class );
			
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            Log.d("MediaServiceController","Connecting to MediaService with flags: " + flags);
			
			// Binding without also starting the service would let it stop on the last unbind;
			// starting it as well keeps playback running after unbind.
			context.bindService( connectIntent, serviceConnection, flags );
			context.startService( connectIntent );
		}
		else
		{
			// Already connected: a new caller still gets SERVICE_CONNECTED, since the service
			// callback won't fire again.
			LocalBroadcastManager.getInstance( context ).sendBroadcast( new Intent( "com.garrotec.podcaster.SERVICE_CONNECTED" ) );
			if ( connectIntent != null )
				context.startService( connectIntent );
		}
	}
	
	/**
	 * Disconnects from the MediaService
	 * @param listener The listener to remove
	 */
	public void disconnect( MediaEventListener listener )
	{
		try
		{
			removeListener( listener );
			
			this.connectionCount--;
			// Clamped at 0 so extra disconnects can't leave the count negative and stop later
			// connects from unbinding.
			if ( connectionCount < 0 )
				connectionCount = 0;
			
			// Unbinds only when the last connection leaves. The service is cleared here because
			// onServiceDisconnected does not run for an unbind the app asked for.
			if ( connectionCount == 0 )
			{
				Log.d("MediaServiceController","Disconnecting from PlayService.");
				context.unbindService( serviceConnection );
				this.service = null;
			}
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to disconnect service: " + e.getMessage() );
		}
	}
	
	/**
	 * Checks if the PlayerService is connected
	 * @return true if the service is connected, false otherwise.
	 */
	public boolean isConnected()
	{
		// Connected means a binder has arrived and no disconnect has happened since.
		return service != null;
	}
	
	/**
	 * Adds the MediaEventListener if not already part of the listeners list.
	 * @param listener A valid MediaEventListener
	 */
	public void addListener( MediaEventListener listener )
	{
		if ( listener != null )
		{
			if ( !listeners.contains( listener ) )
				listeners.add( listener );
			registerReceiver();
		}
	}
	
	/**
	 * Gets a value indicating if the player has a valid podcast
	 * ready to be played.
	 * @return true if the player is ready, false otherwise.
	 */
	public boolean isReady()
	{
		// Each service call below returns a fallback value when not connected or when the remote
		// call throws.
		boolean isReady = false;

		try
		{
			if ( isConnected() )
                isReady = service.isReady();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call isReady on service: " + e.getMessage() );
		}
		return isReady;
	}
	
	/**
	 * Plays the current results if available
	 */
	public void play()
	{
		try
		{
			if ( isConnected() )
				service.play();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call play on service: " + e.getMessage() );
		}
	}
	
	/**
	 * Pauses the current results if available
	 */
	public void pause()
	{
		try
		{
			if ( isConnected() )
				service.pause();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call pause on service: " + e.getMessage() );
		}
	}
	
	/**
	 * Stops playing results if available
	 */
	public void stop()
	{
		try
		{
			if ( isConnected() )
				service.stopAndReset();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call stop on service: " + e.getMessage() );
		}
	}
	
	/**
	 * Gets a value indicating if the player is currently playing
	 * the current results
	 * @return true if playing the current results, else false.
	 */
	public boolean isPlaying()
	{
		boolean isPlaying = false;
		try
		{
			if ( isConnected() )
				isPlaying = service.isPlaying();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call isPlaying on service: " + e.getMessage() );
		}
		return isPlaying;
	}
	
	/**
	 * Returns the current playback speed
	 * @return float The playback speed
	 */
	public float getPlaybackSpeed()
	{
		float speed = 1.0f;
		try
		{
			if ( isConnected() )
				speed = service.getPlaybackSpeed();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call getPlaybackSpeed on service: " + e.getMessage() );
		}
		return speed;
	}
	
	/**
	 * Sets the playback speed
	 * @param speed The new playback speed
	 */
	public void setPlaybackSpeed( float speed )
	{
		try
		{
			if ( isConnected() )
				service.setPlaybackSpeed( speed );
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call setPlaybackSpeed on service: " + e.getMessage() );
		}
	}
	
	/**
	 * Seeks the player to the given position
	 * @param position The target position
	 */
	public void seekTo( long position )
	{
		try
		{
			if ( isConnected() )
				service.seekTo( position );
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call seekTo on service: " + e.getMessage() );
		}
	}
	
	/**
	 * Forwards a seek-next request to the service
	 */
	public void seekNext()
	{
		try
		{
			if ( isConnected() )
				service.seekNext();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call seekNext on service: " + e.getMessage() );
		}
	}
	
	/**
	 * Forwards a seek-back request to the service
	 */
	public void seekBack()
	{
		try
		{
			if ( isConnected() )
				service.seekBack();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call seekBack on service: " + e.getMessage() );
		}
	}
	
	/**
	 * Gets the current position of the media item
	 * @return long
	 */
	public long getPlaybackPosition()
	{
		// -1 means the position is unknown: not connected or the call failed.
		long position = -1;
		try
		{
			if ( isConnected() )
				position = service.getPlaybackPosition();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call getPlaybackPosition on service: " + e.getMessage() );
		}
		return position;
	}
	
	/**
	 * Starts the player timer
	 */
	public void startTimer()
	{
		try
		{
			if ( isConnected() )
				service.startTimer();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call startTimer from service: " + e.getMessage() );
		}
	}
	
	/**
	 * Stops the player timer if running.
	 */
	public void stopTimer()
	{
		try
		{
			if ( isConnected() )
				service.stopTimer();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call stopTimer from service: " + e.getMessage() );
		}
	}
	
	/**
	 * Gets the time left in the timer
	 * @return the seconds left in the timer
	 */
	public int timeLeft()
	{
		int secondsLeft = 0;
		try
		{
			if ( isConnected() )
				secondsLeft = service.timeLeft();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call timeLeft from service: " + e.getMessage() );
		}
		return secondsLeft;
	}
	
	/**
	 * Gets a value indicating if the the player timer is running.
	 * @return true if running, otherwise false.
	 */
	public boolean isTimerRunning()
	{
		boolean isRunning = false;
		try
		{
			if ( isConnected() )
				isRunning = service.isTimerRunning();
		}
		catch (Exception e)
		{
			Log.e("MediaServiceController","Failed to call isTimerRunning from service: " + e.getMessage() );
		}
		return isRunning;
	}
	
	/**
	 * Removes the MediaEventListener if it is part of the listeners list.
	 * @param listener A valid MediaEventListener
	 */
	public void removeListener( MediaEventListener listener )
	{
		if ( listener != null )
		{
			if ( listeners.contains( listener ) )
				listeners.remove( listener );
			unregisterReceiver();
		}
	}
}
