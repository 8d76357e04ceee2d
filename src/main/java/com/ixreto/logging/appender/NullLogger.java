package com.ixreto.logging.appender;

import android.content.Context;

import com.ixreto.logging.Logger;

/**
 * This class is responsible for not creating any logging messages. 
 */
public class NullLogger implements Logger {
	
	/** 
	 * Default constructor 
	 */ 
	public NullLogger() {
	}
	
	/**
	 * @see com.ixreto.logging.Logger#errorUntagged(String)
	 */
	@Override
	public void errorUntagged(String message) {
		//Do nothing
	}
	
	/**
	 * @see com.ixreto.logging.Logger#errorWithSource(String, String, String)
	 */
	@Override
	public void errorWithSource(String message, String tag, String sourcePackage) {
		//Do nothing
	}

	/**
	 * @see com.ixreto.logging.Logger#debugUntagged(String)
	 */
	@Override
	public void debugUntagged(String message) {
		//Do nothing
	}
	
	/**
	 * @see com.ixreto.logging.Logger#error(String, String)
	 */
	@Override
	public void error(String message, String tag) {
		//Do nothing
	}

	/**
	 * @see com.ixreto.logging.Logger#warn(String, String)
	 */
	@Override
	public void warn(String message, String tag) {
		//Do nothing
	}

	/**
	 * @see com.ixreto.logging.Logger#errorWithThrowable(String, String,java.lang.Throwable)
	 */
	@Override
	public void errorWithThrowable(String message, String tag, Throwable ex) {
		//Do nothing
	}

	/**
	 * @see com.ixreto.logging.Logger#debugWithThrowable(String, String,java.lang.Throwable)
	 */
	@Override
	public void debugWithThrowable(String message, String tag, Throwable ex) {
		//Do nothing
	}

	/**
	 * @see com.ixreto.logging.Logger#info(String, String)
	 */
	@Override
	public void info(String message, String tag) {
		//Do nothing
	}

	/**
	 * @see com.ixreto.logging.Logger#debug(String, String)
	 */
	@Override
	public void debug(String message, String tag) {
		//Do nothing
	}

	/**
	 * Every method here returns without effect. LogManager.getLogger hands out a new instance of
	 * this class until init runs, so callers can log without checking for setup. Messages sent to
	 * it are lost, not buffered for the real logger.
	 */
	@Override
	public void cleanOldLogs(Context context) {
		//Do nothing
	}

}
