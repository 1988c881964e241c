/*
 * Mirrors every message to android.util.Log and, when file logging was enabled in init, appends a
 * formatted line to log.txt under the directory from Utils.getDataDirWithFile. Each public level
 * method (d, e, i, v, w) logs to logcat and then calls the matching write method, which builds the
 * line with buildLogMessage and hands it to appendLog. If init has not run, or was given false,
 * appendLog returns immediately. The file is rotated into log2.txt once it grows past about a
 * megabyte, so at most two files are kept.
 */
package com.garrotec.podcaster.lib;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Locale;

public class Log
{
	public static final String TAG = "Log";
	private static String mAppDataPath;
	private static String mAppPackageName;
	/**
	 * Guards init so that only the first call sets the file flag, package name and data path;
	 * later calls with different arguments are ignored.
	 */
	private static boolean mInitialized = false;
	private static boolean mUseLogFile = false;
	
	private static void appendLog(String msg)
	{
		if(!mUseLogFile)
		{
			// Disabled, don't log to file
			return;
		}
		
		if(mAppDataPath == null || mAppDataPath.length() <= 0)
		{
			android.util.Log.e(TAG, "Failed to append log message: No data path specified");
			return;
		}
		
		try
		{
			File logFile = new File(mAppDataPath + File.separatorChar + "log.txt");
			File oldLogFile = new File(mAppDataPath + File.separatorChar + "log2.txt");
			// Integer division gives whole KiB: a 1,049,600-byte file gives 1025 and rotates,
			// while 1,049,599 bytes gives 1024 and does not, so rotation starts at 1025 KiB.
			if(logFile.exists() && (logFile.length() / 1024) > 1024)
			{
				// Rotate file
				android.util.Log.d(TAG, "Rotating logs");
				// Deleting first frees the target name so renameTo can succeed; the previous
				// backup is discarded.
				oldLogFile.delete();
				logFile.renameTo(oldLogFile);
			}
			
			// Opened in append mode, so each call adds to the end of the file; try-with-resources
			// closes the writer even if the write throws.
			try (FileWriter writer = new FileWriter(logFile, true))
			{
				writer.write(msg);
				writer.flush();
			}
		}
		catch(Exception e)
		{
			// Any I/O failure is reported only to logcat, so file-logging errors never reach the
			// caller.
			android.util.Log.e(TAG, "Error appending log message: " + e.getMessage());
		}
	}
	
	private static String buildLogMessage(String severity, String tag, String msg)
	{
		String line;
		Calendar now;
		
		now = Calendar.getInstance();
		
		// Calendar.MONTH is zero-based, hence the +1.
		int mon = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hr = now.get(Calendar.HOUR_OF_DAY);
		int min = now.get(Calendar.MINUTE);
		int sec = now.get(Calendar.SECOND);
		int ms = now.get(Calendar.MILLISECOND);
		
		// The line holds the severity, an MM-dd HH:mm:ss.SSS timestamp, process id, thread id,
		// package name, tag, a tab, the message and a newline; Locale.US keeps the padded numbers
		// in Latin digits whatever the device locale.
		line = severity + " " + 
				String.format(Locale.US, "%02d", mon) + "-" + String.format(Locale.US, "%02d", day) +
				" " + String.format(Locale.US, "%02d", hr) + ":" + String.format(Locale.US, "%02d", min) + ":" + String.format(Locale.US, "%02d", sec) + "." + String.format(Locale.US, "%03d", ms) + 
				" " + android.os.Process.myPid() + " " + android.os.Process.myTid() + " " + mAppPackageName + " " + tag + "\t" + msg + "\n";
		
		return line;
	}

	public static void d(String tag, String msg)
	{
		android.util.Log.d(tag, msg);
		writeD(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
		writeE(tag, msg);
	}

	public static void e(String tag, String msg, Throwable thrown)
	{
		android.util.Log.e(tag, msg, thrown);
		writeE(tag, msg, thrown);
	}
	
	public static String getLogPath()
	{
		return mAppDataPath;
	}

	public static void i(String tag, String msg)
	{
		android.util.Log.i(tag, msg);
		writeI(tag, msg);
	}

	public static void init(Context context, boolean useLogFile)
	{
		if(!mInitialized)
		{
			mUseLogFile = useLogFile;
			
			mAppPackageName = context.getPackageName();
			if(mUseLogFile)
			{
				// mAppDataPath is set only here, so getLogPath returns null when file logging is
				// off.
				mAppDataPath = Utils.getDataDirWithFile(context, "shared", null);
				File logDir = new File(mAppDataPath);
				if(!logDir.exists())
				{
					if(!logDir.mkdirs())
					{
						android.util.Log.e(TAG, "Failed to create logging directory: " + logDir.getAbsolutePath());
					}
				}
			}
			
			// Set even if directory creation failed, so init is never retried; such a failure
			// surfaces later as errors caught in appendLog.
			mInitialized = true;
		}
	}

	public static void logException(String tag, String prefix, Exception exception)
	{
		String exceptionMessage, stackTrace;
		StringWriter stringWriter;
		PrintWriter printWriter;

		exceptionMessage = exception.getMessage();
		// Null and empty messages both fall through to the stack-trace branch.
		if(exceptionMessage != null && exceptionMessage.length() > 0)
		{
			e(tag, prefix + ": " + exceptionMessage);
		}
		else
		{
			// No exception message, log the stack trace instead
			stringWriter = new StringWriter();
			printWriter = new PrintWriter(stringWriter);
			exception.printStackTrace(printWriter);
			stackTrace = stringWriter.toString();
			printWriter.close();

			e(tag, prefix + ": Unknown cause, printing stack trace. " + "\n" + stackTrace);
		}
	}

	public static void v(String tag, String msg)
	{
		android.util.Log.v(tag, msg);
		writeV(tag, msg);
	}
	
	public static void w(String tag, String msg)
	{
		android.util.Log.w(tag, msg);
		writeW(tag, msg);
	}
	
	public static void writeD(String tag, String msg)
	{
		writeMessage("D", tag, msg, null);
	}
	
	public static void writeE(String tag, String msg)
	{
		writeMessage("E*", tag, msg, null);
	}
	
	public static void writeE(String tag, String msg, Throwable t)
	{
		writeMessage("E*", tag, msg, t);
	}
	
	public static void writeI(String tag, String msg)
	{
		writeMessage("I", tag, msg, null);
	}
	
	private static void writeMessage(String severity, String tag, String msg, Throwable t)
	{
		String message = buildLogMessage(severity, tag, msg);
		if(t != null)
		{
			// Only the throwable's message is added to the file, not its stack trace; logcat still
			// gets the full throwable from e(tag, msg, thrown).
			message += "\n" + t.getMessage();
		}
		appendLog(message);
	}
	
	public static void writeV(String tag, String msg)
	{
		writeMessage("V", tag, msg, null);
	}
	
	public static void writeW(String tag, String msg)
	{
		writeMessage("W*", tag, msg, null);
	}
}
