/*
 * Uncaught-exception handler that writes the full stack trace through Log.e, so it reaches logcat
 * and the log file, then forwards to whatever default handler was installed when it was
 * constructed.
 */
package com.garrotec.podcaster.lib;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogExceptionHandler implements Thread.UncaughtExceptionHandler
{
	public static final String TAG = "LogExceptionHandler";
	
	private Thread.UncaughtExceptionHandler _defaultExceptionHandler;

	/**
	 * Captures the default handler at construction time, so it must be built before being
	 * installed as the new default; delegating to it keeps the normal crash handling.
	 */
	public LogExceptionHandler()
	{
		//get current handler and store it
		_defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		String stackTrace;
		StringWriter stringWriter;
		PrintWriter printWriter;

		// Write exception stack trace to log
		stringWriter = new StringWriter();
		printWriter = new PrintWriter(stringWriter);
		ex.printStackTrace(printWriter);
		stackTrace = stringWriter.toString();
		printWriter.close();

		Log.e(TAG, "Uncaught exception: \n" + stackTrace);
	    
	    //call original handler
	    _defaultExceptionHandler.uncaughtException(thread, ex);
	}
}
