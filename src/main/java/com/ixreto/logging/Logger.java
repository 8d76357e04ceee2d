package com.ixreto.logging;

import android.content.Context;

/**
 * Interface that defines different levels of log message severity and formatting.
 * <p>
 * The logging functions below follow this convention for arguments:
 * <ol>
 * <li>format user message</li>
 * <li>custom tag identifier</li>
 * <li>exception (optional)</li>
 * </ol>
 * </p>
 */
public interface Logger {

	/**
	 * Adds an error entry to the log without a tag.
	 * 
	 * @param message
	 *            Info to be logged
	 * @see android.util.Log#e(String, String)
	 */
	void errorUntagged(String message);
	
	/**
	 * Adds an error entry to the log together with the name of its source.
	 * 
	 * @param message
	 *            Info to be logged
	 * @param tag
	 *            Information to be logged in the tag
	 * @param sourcePackage
	 *            Name of the source of the entry
	 * @see android.util.Log#e(String, String)
	 */
	void errorWithSource(String message, String tag, String sourcePackage);

	/**
	 * Adds a debug entry to the log without a tag.
	 * 
	 * @param message
	 *            Info to be logged
	 * @see android.util.Log#d(String, String)
	 */
	void debugUntagged(String message);

	/**
	 * Adds an entry to the log using a verbose format such as the logcat classname:userinfo.
	 *
	 * @param message
	 *            Info to be logged
	 * @param tag
	 *            Information to be logged in the tag
	 * @see android.util.Log#e(String, String)
	 */
	void error(String message, String tag);

	/**
	 * Adds an entry to the log using a verbose format such as the logcat classname:userinfo.
	 * 
	 * @param message
	 *            Info to be logged
	 * @param tag
	 *            Information to be logged in the tag      
	 * @see android.util.Log#w(String, String)
	 */
	void warn(String message, String tag);

	/**
	 * Adds an entry to the log using a verbose format such as the logcat classname:userinfo. This message also contains a throwable info.
	 * 
	 * @param message
	 *            Info to be logged
	 * @param tag
	 *            Information to be logged in the tag
	 * @param throwable
	 *            The throwable instance
	 * @see android.util.Log#e(String, String, Throwable)
	 */
	void errorWithThrowable(String message, String tag, Throwable throwable);

	/**
	 * Adds an entry to the log using a verbose format such as the logcat classname:userinfo. This message also contains a throwable info.
	 * 
	 * @param message
	 *            Info to be logged
	 * @param tag
	 *            Information to be logged in the tag
	 * @param throwable
	 *            The throwable instance
	 * @see android.util.Log#d(String, String)
	 */
	void debugWithThrowable(String message, String tag, Throwable throwable);

	/**
	 * Adds an entry form this logging message. 
	 * @param message
	 * 			Info to be logged
	 * @param tag
	 *            Information to be logged in the tag
	 * @see   android.util.Log#i(String, String)
	 */
	void info(String message, String tag);

	/**
	 * Adds an entry form this logging message.
	 * @param message
	 * 			Info to be logged
	 * @param tag
	 *            Information to be logged in the tag
	 * @see android.util.Log#d(String, String)
	 */
	void debug(String message, String tag);

	/**
	 * Removes log files that are older than a week.
	 * @param context
	 * 			File context
	 */
	void cleanOldLogs(Context context);
}
