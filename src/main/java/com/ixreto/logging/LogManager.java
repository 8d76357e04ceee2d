package com.ixreto.logging;

import android.content.Context;

import com.ixreto.logging.appender.NullLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Log Manager class holds the logger shared by the whole application and provides common logging helpers.
 * <p>
 * If no logger has been set up yet, a logger that discards all messages is returned.
 * </p>
 */
public class LogManager {

	/**
	 * An array with all logging names levels.
	 */
	public static final String LEVEL_NAMES[] = {"ALL", "DEBUG", "INFO", "WARN", "ERROR", "OFF"};
	
	/**
	 * Name tag, used in the any other class to provide quick information about the class.
	 */
	public static final String tag = stripPackage(LogManager.class.getName());

	/**
	 * Returns the shared logger, or a logger that discards all messages if none has been set up.
	 * @return The logger bridge.
	 */
	public synchronized static Logger getLogger() {
		// Before init this returns a new discarding logger on every call and never stores it. A
		// caller that keeps the reference keeps discarding messages even after init sets the
		// shared logger.
		if (instance == null) {
			return new NullLogger();
		}
		
		return instance;
	}
	
	/**
	 * Removes out the class package name from a fully qualified path.
	 * The rule applied is based on the characters '.' separating a package name.
	 * @param classPath The class fully qualified path.
	 * @return The class name with no package name.
	 */
	public synchronized static String stripPackage(String classPath) {
		int packageIndex = classPath.lastIndexOf('.');
		
		// For "com.ixreto.logging.LogManager" the last dot is before "LogManager", so that is
		// returned. A path with no dot gives an empty string, and a null path throws.
		if ((packageIndex != -1) && (packageIndex != classPath.length() - 2)) {
			return classPath.substring(packageIndex + 1);
		} else {
			return "";
		}
	}
		
	private static Logger instance;
	
	private static Logger createDefaultLogger(Context context)
	{
		// Type 1 means file only. Any non-zero type does.
		return LoggerFactory.createLogger(context, 1);
	}

	public static String now()
	{
		Date currentTime = new Date();
		return formatDate(currentTime);
	}
	
	public synchronized static String formatDate(Date date)
	{	
		// A null date gives an empty string rather than an exception.
		if (date != null)
		{
			// A new formatter is made per call because SimpleDateFormat is not thread-safe. The
			// output is always 19 characters.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());        
		    return formatter.format(date);
		}
		else
		{
			return "";
		}
	}

	/**
	 * Sets the logging for the whole framework given the information about the specific usage.
	 * If there is already an instance running, it is kept.
	 * All usage of this logger is then centralized in this object.
	 * @param context
	 *            The Android application context, necessary for creating appenders.
	 */
	public synchronized static void init(Context context) {
		// Only the first call creates the logger, but every call to init runs the old-log cleanup.
		if (instance == null) {
			
			instance = createDefaultLogger(context);
		}

		//Delete old logs
		instance.cleanOldLogs(context);
	}
	
}
