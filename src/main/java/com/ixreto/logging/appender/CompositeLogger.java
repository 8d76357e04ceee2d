package com.ixreto.logging.appender;

import android.content.Context;

import com.ixreto.logging.Logger;

import java.util.Vector;

/**
 * A class that implements the composite pattern, where this
 * class handles a group of loggers, and passes all method calls from another class to these child loggers.
 */
public class CompositeLogger implements Logger {

	/**
	 * Children receive each call in the order they were added.
	 */
	private Vector<Logger> loggers;

	/**
	 * Class default constructor. 
	 */
	public CompositeLogger() {
		loggers = new Vector<Logger>();
	}
	
	/**
	 * Logs a message using all available loggers
	 * @see com.ixreto.logging.Logger#errorUntagged(String)
	 */
	@Override
	public synchronized void errorUntagged(String message) {
		// Dispatch holds the composite's lock, so entries from concurrent threads reach every
		// child in the same order and never interleave. An exception from one child skips the
		// children after it.
		for (int i = 0; i < loggers.size(); i++) {			
			loggers.elementAt(i).errorUntagged(message);
		}
		
	}
	
	/**
	 * Logs a message using all available loggers
	 * @see com.ixreto.logging.Logger#errorWithSource(String, String, String)
	 */
	@Override
	public synchronized void errorWithSource(String message, String tag, String sourcePackage) {
		for (int i = 0; i < loggers.size(); i++) {			
			loggers.elementAt(i).errorWithSource(message, tag, sourcePackage);
		}		
	}

	/**
	 * Logs a message using all available loggers
	 * @see com.ixreto.logging.Logger#debug(String, String)
	 */
	@Override
	public synchronized void debug(String message, String tag) {
		for (int i = 0; i < loggers.size(); i++) {
			loggers.elementAt(i).debug(message, tag);
		}
	}

	/**
	 * Logs a message using all available loggers
	 * @see com.ixreto.logging.Logger#debugUntagged(String)
	 */
	@Override
	public synchronized void debugUntagged(String message) {
		for (int i = 0; i < loggers.size(); i++) {			
			loggers.elementAt(i).debugUntagged(message);
		}		
	}

	/**
	 * Logs a message using all available loggers
	 * @see com.ixreto.logging.Logger#error(String, String)
	 */
	@Override
	public synchronized void error(String message, String tag) {
		for (int i = 0; i < loggers.size(); i++) {			
			loggers.elementAt(i).error(message, tag);			
		}		
	}
	
	/**
	 * Unlike the logging methods this is not synchronized, so it can run alongside a logging call
	 * on another thread.
	 */
	@Override
	public void cleanOldLogs(Context context) {
		for (int i = 0; i < loggers.size(); i++) {
			loggers.elementAt(i).cleanOldLogs(context);
		}
	}

	/**
	 * Logs a message using all available loggers
	 * @see com.ixreto.logging.Logger#warn(String, String)
	 */
	@Override
	public synchronized void warn(String message, String tag) {
		for (int i = 0; i < loggers.size(); i++) {			
			loggers.elementAt(i).warn(message, tag);			
		}
	}

	/**
	 * Logs a message using all available loggers
	 * @see com.ixreto.logging.Logger#errorWithThrowable(String, String,java.lang.Throwable)
	 */
	@Override
	public synchronized void errorWithThrowable(String message, String tag, Throwable ex) {
		for (int i = 0; i < loggers.size(); i++) {			
			loggers.elementAt(i).errorWithThrowable(message, tag, ex);			
		}		
	}

	/**
	 * Logs a message using all available loggers
	 * @see com.ixreto.logging.Logger#debugWithThrowable(String, String,java.lang.Throwable)
	 */
	@Override
	public synchronized void debugWithThrowable(String message, String tag, Throwable ex) {
		for (int i = 0; i < loggers.size(); i++) {			
			loggers.elementAt(i).debugWithThrowable(message, tag, ex);		
		}		
	}

	/**
	 * Logs a message using all available loggers
	 * @see com.ixreto.logging.Logger#info(String, String)
	 */
	@Override
	public synchronized void info(String message, String tag) {
		for (int i = 0; i < loggers.size(); i++) {			
			loggers.elementAt(i).info(message, tag);			
		}		
	}

	/**
	 * Adds a new Logger implementation
	 * @param logger
	 *            Logger, from a specific implementation. 		
	 */
	public synchronized void addLogger(Logger logger) {
		// Because this is synchronized, a logger added during a dispatch waits until that dispatch
		// finishes, and it only receives later calls.
		loggers.addElement(logger);
	}
}
