/*
 * Appends log entries to one file per day in a "logs" folder under the app's files directory, with
 * fields joined by a separator, and deletes files older than a week. Each public logging method
 * compares the level set at construction with the index of its level name and, if allowed, builds
 * a line and hands it to appendLine, or to writeToFile when a throwable is given. Both writers
 * open and close the day's file in append mode for every line, so no stream is held between calls.
 * A boolean in shared preferences records that a line has been written; while it is unset, an
 * existing logs directory is emptied and removed before writing.
 */
package com.ixreto.logging.appender;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixreto.logging.LogManager;
import com.ixreto.logging.Logger;
import com.ixreto.storage2.AppDirectory;
import com.ixreto.storage2.AppFileOutputStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * File logger specific for Android applications, based on an appender approach. This implementation uses a default separator to append logging messages.
 */
public class FileLogger implements Logger
{

	private final String separator;
	/**
	 * Lowest level index that is written: 0 lets every call through, while 3 lets only warn (index
	 * 3) and error (index 4) calls through.
	 */
	private volatile int level;
	private Context context;
	private static String PREFS_NAME = "Logging";
	private static String NEW_MECHANISM_KEY = "IS_NEW_LOGGING_MECHANISM";
	/**
	 * Reads the flag from the private "Logging" preferences and returns false when there is no
	 * context.
	 */
	private boolean hasNewMechanismFlag() {
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return prefs.getBoolean(NEW_MECHANISM_KEY, false);
		}
		return false;
	}

	private void setNewMechanismFlag() {
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// commit stores the flag synchronously, so it is in place before the next line checks
			// it.
			prefs.edit().putBoolean(NEW_MECHANISM_KEY, true).commit();
		}
	}

	/**
	 * Default constructor that initializes the separator character to a default value.
	 */
	public FileLogger(Context context, int level) {
		this(context, "|",level);
	}

	private String newLogFileName(){
		String fileName = "";
		// Two digits each for day, month and year, then ".log", giving one file per calendar day;
		// cleanOldLogs parses this exact layout back.
		SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("ddMMyy");
		fileName += simpleDateFormat1.format(new Date()) + ".log";
		return  fileName;
	}

	private void writeToFile(String data, Throwable throwable) {

		String logsPath = AppDirectory.getFilesDirPath(context) + "/logs";
		File logDir = new AppDirectory(logsPath);
		// While the flag is unset, an existing logs directory is emptied and removed. The flag is
		// set only after a line is written, so a failed write repeats the wipe on the next call.
		if(logDir.exists() && !hasNewMechanismFlag()){
			deleteLogFiles();
			boolean deleted = logDir.delete();
			if(!deleted){
				Log.e("FileLogger","Directory deletion Failed");
			}
		}
		if (!logDir.exists()) {
			boolean resultMkdir = logDir.mkdirs();
			if (!resultMkdir) {
				Log.e("FileLogger", "Directory creation Failed");
			}
		}

		BufferedWriter bufferedWriter = null;

		PrintWriter printWriter = null;

		try {
			// The true argument opens the file in append mode, so lines accumulate in the day's
			// file across calls.
			OutputStreamWriter osw = new OutputStreamWriter(new AppFileOutputStream(logsPath + '/' + newLogFileName(), true));
			bufferedWriter = new BufferedWriter(osw);

			bufferedWriter.write(data);
			bufferedWriter.newLine();
			setNewMechanismFlag();



			if (throwable != null) {
				printWriter = new PrintWriter(bufferedWriter);
				printWriter.println();
			}

		} catch (IOException e) {
			// Write failures are only reported to logcat and are not rethrown, so the caller never
			// sees them.
			Log.e("FileLogger", "Exception: " + e.getMessage());
		} finally {

			// Closing the PrintWriter also closes the BufferedWriter it wraps, so the later close
			// has nothing left to flush.
			if (printWriter != null) {
				printWriter.close();
			}

			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					Log.e("FileLogger", "Exception: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Constructor that defines the initial separator character being used.
	 * 
	 * @param separator
	 *            Initial separator value.
	 */
	public FileLogger(Context context, String separator, int level) {
		this.context = context;
		this.separator = separator;
		this.level = level;
	}
	
	/**
	 * Appends an untagged entry to the log.
	 * 
	 * @param level
	 *            Index of the level name in {@link LogManager#LEVEL_NAMES}.
	 * @param message
	 *            Text to be appended to the log.
	 * @see com.ixreto.logging.Logger#errorUntagged(java.lang.String)
	**/
	
	private void logUntagged(	int level, 
								String message ){

		// Gives time|thread|LEVEL|message, where time is in yyyy-MM-dd HH:mm:ss form. For example,
		// errorUntagged("boom") on thread main writes time|main|ERROR|boom.
		appendLine( LogManager.now()+ separator + Thread.currentThread().getName() + separator +  LogManager.LEVEL_NAMES[level] + separator + message );
	}
	
	private void logTagged(		int level,
             					String message,
             					String tag)
	{
	
		// Same fields as logUntagged, with the tag added as the last field.
		appendLine( LogManager.now()+ separator + Thread.currentThread().getName() + separator + LogManager.LEVEL_NAMES[level] + separator + message + separator + tag ); 
	}

	private void logWithSource(	int level,
             					String message,
             					String tag,
             					String sourceTag)
	{
		// The source name replaces the thread name in the second field.
		appendLine(	LogManager.now()+ separator + 
						sourceTag  + separator +
						LogManager.LEVEL_NAMES[level] + separator + 
						message + separator + 
						tag );
	}
	
	private void logWithThrowable(int level,
             					String message,
             					String tag,
             					Throwable ex)
	{

		// With a throwable, its message follows on a new line after " > "; without one, the plain
		// tagged line goes through appendLine.
		if (ex != null)
			writeToFile(LogManager.now() + separator + Thread.currentThread().getName() + separator + LogManager.LEVEL_NAMES[level] + separator + message + separator + tag + "\r\n > "+ ex.getMessage(), ex);
	     else
			appendLine(LogManager.now() + separator + Thread.currentThread().getName() + separator + LogManager.LEVEL_NAMES[level] + separator + message + separator + tag);
	}

	/**
	 * Appends a line to today's log file.
	 **/
	private void appendLine( String data) {

		String logsPath = AppDirectory.getFilesDirPath(context) + "/logs";
		File logDir = new AppDirectory(logsPath);
		// This is the same one-time wipe as in writeToFile, and both must match because either may
		// write first.
		if(logDir.exists() && !hasNewMechanismFlag()){
			deleteLogFiles();
			boolean deleted = logDir.delete();
			if(!deleted){
				Log.e("FileLogger","Directory deletion Failed");
			}
		}
		if (!logDir.exists()) {
			boolean resultMkdir = logDir.mkdirs();
			if (!resultMkdir) {
				Log.e("FileLogger", "Directory creation Failed");
			}
		}

		BufferedWriter bufferedWriter = null;
		try {
			OutputStreamWriter osw = new OutputStreamWriter(new AppFileOutputStream(logsPath + '/' + newLogFileName(), true));
			bufferedWriter = new BufferedWriter(osw);
			bufferedWriter.write(data);
			bufferedWriter.newLine();
			setNewMechanismFlag();
		} catch (IOException e) {
			Log.e("FileLogger", "Exception: " + e.getMessage());
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					Log.e("FileLogger", "Exception: " + e.getMessage());
				}
			}
		}
	}
	
	@Override
	public void errorWithSource(String message, String tag,
			String sourcePackage) {
		
		// Errors use index 4, so they are written at any level up to 4.
		if(level <= 4)
				logWithSource(4, message, tag, sourcePackage);
	}
	
	@Override
	public void errorUntagged(String message) {
		
		if(level <= 4)
		logUntagged(4, message);	
	}

	@Override
	public void debug(String message, String tag) {
		
		if (level <= 1)
			logTagged(1, message, tag);
	}

	@Override
	public void cleanOldLogs(Context context) {
		// The folder comes from the context given to the constructor; the context parameter is not
		// read.
		String targetPath = AppDirectory.getFilesDirPath(this.context) + "/logs";
		File folder = new AppDirectory( targetPath );

		if (!folder.exists()) {
			return;
		}

		//Ddmmyy.log
		for (File file : folder.listFiles()) {
			// Each name must begin with six digits in ddMMyy order. A shorter name throws
			// StringIndexOutOfBoundsException and a non-digit throws NumberFormatException, ending
			// the loop.
			int day = Integer.parseInt(file.getName().substring(0, 2));
			// Calendar months are zero-based
			int month = Integer.parseInt(file.getName().substring(2, 4)) - 1;
			int year = Integer.parseInt("20" + file.getName().substring(4, 6));

			Calendar newDate = new GregorianCalendar(year, month, day);
			// Files older than a week are deleted.
			Calendar nowcal = new GregorianCalendar();

			// The cutoff is the current time minus seven days, while a file's date is midnight of
			// its day. So a file from seven days back falls before the cutoff and is deleted, and
			// one from six days back is kept.
			nowcal.add(Calendar.DAY_OF_YEAR, -7);

			if (nowcal.getTimeInMillis() > newDate.getTimeInMillis()) {
				boolean deleted = file.delete();
				if(!deleted)
					Log.e("FileLogger","File deletion deleted");
			}
		}



	}


	@Override
	public void debugUntagged(String message) {
		
		if (level <= 1)
			logUntagged(1, message);
	}

	@Override
	public void error(String message, String tag) {
		
		if (level <= 4)
			logTagged(4, message, tag);
	}

	@Override
	public void warn(String message, String tag) {
		
		if (level <= 3)
			logTagged(3, message, tag);

	}

	@Override
	public void errorWithThrowable(String message, String tag, Throwable ex) {
		
		if (level <= 4)
			logWithThrowable(4, message, tag, ex);
	}

	@Override
	public void debugWithThrowable(String message, String tag, Throwable ex) {
		
		if (level <= 1)
			logWithThrowable(1, message, tag, ex);
	}

	@Override
	public void info(String message, String tag) {
		
		if (level <= 2)
			logTagged(2, message, tag);	
	}


	/**
	 * Empties the logs directory but keeps the directory itself. The directory must exist, because
	 * listFiles returns null for a missing one.
	 */
	public void deleteLogFiles() 
	{
		if (context != null) 
		{
			String targetPath = AppDirectory.getFilesDirPath(context) + "/logs";
			File folder = new AppDirectory( targetPath );

			File files[] = folder.listFiles();
			for (File f : files){
				boolean deleted = f.delete();
				if(!deleted)
					Log.e("FileLogger","File deletion deleted");
			}
		}
	}
}
