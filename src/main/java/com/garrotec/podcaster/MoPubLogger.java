/*
 * Forwards records from the java.util.logging logger named "com.mopub" into the app's Log class,
 * mapping each JUL Level to an android.util.Log priority and choosing the matching write method.
 * init attaches the handler through the static initialized flag, so repeat calls add nothing.
 */
package com.garrotec.podcaster;

import com.garrotec.podcaster.lib.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class MoPubLogger
{
	private static boolean initialized = false;
	
	/**
	 * Initializes logger for MoPub
	 */
	public static void init()
	{
		// A second call does nothing, so the handler is not added twice and messages are not
		// duplicated.
		if ( !initialized )
		{
			Logger moPubAppLogger = Logger.getLogger("com.mopub");
			moPubAppLogger.addHandler( new MoPubLogHandler() );
			initialized = true;
			Log.i("MoPub","MoPubAppLogger initialized.");
		}
	}
	
	/**
	 * Log handler for MoPub
	 */
	private static class MoPubLogHandler extends Handler
	{
		/**
		 * Covers the seven standard levels; any other level is treated as VERBOSE in publish.
		 */
		private static final Map<Level, Integer> levelPriorities = new HashMap<Level, Integer>( 7 );
		
		static
		{
			levelPriorities.put( Level.FINEST, android.util.Log.VERBOSE );
			levelPriorities.put( Level.FINER, android.util.Log.VERBOSE );
			levelPriorities.put( Level.FINE, android.util.Log.VERBOSE );
			levelPriorities.put( Level.CONFIG, android.util.Log.DEBUG );
			levelPriorities.put( Level.INFO, android.util.Log.INFO );
			levelPriorities.put( Level.WARNING, android.util.Log.WARN );
			levelPriorities.put( Level.SEVERE, android.util.Log.ERROR );
		}
		
		@Override
		public void close() throws SecurityException
		{
			
		}

		@Override
		public void flush()
		{
		}

		@Override
		public void publish( LogRecord record )
		{
		      if (isLoggable(record)) 
		      {
		    	  // The message gets a trailing newline, so a stack trace, when one is present,
		    	  // starts on its own line.
		    	  String message = record.getMessage() + "\n";
			      Throwable throwable = record.getThrown();
			      if (throwable != null) 
			      {
			        message =  message + android.util.Log.getStackTraceString(throwable);
			      }
			      
			      // Example: a Level.CONFIG record maps to DEBUG and is written through
			      // Log.writeD.
			      int priority = levelPriorities.containsKey(record.getLevel()) ? levelPriorities.get(record.getLevel()) : android.util.Log.VERBOSE;

			      switch ( priority )
			      {
			      	case android.util.Log.ERROR: 
			      		Log.writeE("MoPub",message);
			      		break;
					case android.util.Log.INFO: 
						Log.writeI("MoPub",message);
			      		break;
					case android.util.Log.WARN: 
						Log.writeW("MoPub",message);
			      		break;
					case android.util.Log.DEBUG: 
						Log.writeD("MoPub",message);
			      		break;
					case android.util.Log.VERBOSE: 
						Log.writeV("MoPub",message);
			      		break;
					default:
						Log.v("MoPub",message);
			      }
		      }
		}
	}
}
