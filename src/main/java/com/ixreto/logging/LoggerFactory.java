package com.ixreto.logging;

import android.content.Context;

import com.ixreto.logging.appender.CompositeLogger;
import com.ixreto.logging.appender.FileLogger;
import com.ixreto.logging.appender.LogcatLogger;

/**
 * This class is responsible for instantiating logger objects. 
 */
public class LoggerFactory
{ 
    /** 
     * Defining a logger creator method
     * @param context    Android context to use when reading persistent information 
     * @param type 0 to log to Logcat as well as to file, any other value to log to file only
     * @return A new instance of a logger object.
     */ 
    public static synchronized Logger createLogger(Context context, int type) { 
        
    	CompositeLogger composite = new CompositeLogger();
    	
    	// A non-zero type writes to file only. Type 0 adds logcat first, so each call reaches
    	// logcat before the file. Level 0 lets every severity through.
    	if (type != 0)
    	{
    		composite.addLogger(new FileLogger(context, 0));
    	}
    	else 
    	{

            composite.addLogger(new LogcatLogger());
            composite.addLogger(new FileLogger(context, 0));
        }
    	return composite;
    }
}
