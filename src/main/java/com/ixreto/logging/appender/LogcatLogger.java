package com.ixreto.logging.appender;

import android.content.Context;
import android.util.Log;

import com.ixreto.logging.Logger;

/**
 * This class is responsible for passing logging messages to LogCat. 
 */
public class LogcatLogger implements Logger {
	
	/** 
	 * Default constructor 
	 */ 
	public LogcatLogger() {
	}
	
	/**
	 * Logs a message using Android tag
	 * @see com.ixreto.logging.Logger#errorUntagged(String)
	 */
	@Override
	public void errorUntagged(String message) {
		// Written with an empty tag, so no source is shown in logcat.
		Log.e("", message);
	}
	
	/**
	 * Logs a message using Android tag
	 * @see com.ixreto.logging.Logger#errorWithSource(String, String, String)
	 */
	@Override
	public void errorWithSource(String message, String tag, String sourcePackage) {
		// The source package comes before the message, separated by one space.
		Log.e(tag, String.format("%s %s", sourcePackage, message));
	}

	/**
	 * Logs a message using Android tag
	 * @see com.ixreto.logging.Logger#debugUntagged(String)
	 */
	@Override
	public void debugUntagged(String message) {
		Log.d("", message);
	}
	
	/**
	 * Logs a message using Android error tag
	 * @see com.ixreto.logging.Logger#error(String, String)
	 */
	@Override
	public void error(String message, String tag) {
		Log.e(tag, message);
	}

	/**
	 * Logs a message using Android warn tag
	 * @see com.ixreto.logging.Logger#warn(String, String)
	 */
	@Override
	public void warn(String message, String tag) {
		Log.w(tag, message);
	}

	/**
	 * Logs a message using Android error tag
	 * @see com.ixreto.logging.Logger#errorWithThrowable(String, String,java.lang.Throwable)
	 */
	@Override
	public void errorWithThrowable(String message, String tag, Throwable ex) {
		Log.e(tag, message, ex);
	}

	/**
	 * Logs a message using Android debug tag
	 * @see com.ixreto.logging.Logger#debugWithThrowable(String, String,java.lang.Throwable)
	 */
	@Override
	public void debugWithThrowable(String message, String tag, Throwable ex) {
		// Only the throwable's toString is prefixed, and a null throwable prints "null". Unlike
		// errorWithThrowable, no stack trace is passed to logcat.
		Log.d(tag, String.format("%s %s", ex, message));
	}

	/**
	 * Logs a message using Android Info tag
	 * @see com.ixreto.logging.Logger#info(String, String)
	 */
	@Override
	public void info(String message, String tag) {
		Log.i(tag, message);
	}

	/**
	 * Logs a message using Android Debug tag
	 * @see com.ixreto.logging.Logger#debug(String, String)
	 */
	@Override
	public void debug(String message, String tag) {
		Log.d(tag, message);
	}

	/**
	 * Logcat output keeps no files here, so there is nothing to remove.
	 */
	@Override
	public void cleanOldLogs(Context context) {

	}

}
