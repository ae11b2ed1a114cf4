package org.obsaro.service.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;

/**
 * An instance of this class stores the information required for a single
 * entry in a log.
 */
class LogEntryImpl implements LogEntry 
{
    private Bundle bundle;
    private ServiceReference reference;
    private int level;
    private String message;
    private Throwable exception;
    private long time;

    /**
     * Creates an entry stamped with the current time.
     */
    LogEntryImpl (Bundle theBundle, ServiceReference theReference,
		  int theLevel, String theMessage, Throwable theException) 
    {
	bundle = theBundle;
	reference = theReference;
	level = theLevel;
	message = theMessage;
	exception = theException;
	// The time is fixed when the entry is created, before any threshold decision elsewhere.
	time = System.currentTimeMillis();
    }

    public Bundle getBundle () 
    {
	return bundle;
    }

    public ServiceReference getServiceReference () 
    {
	return reference;
    }

    public int getLevel () 
    {
	return level;
    }

    public String getMessage () 
    {
	return message;
    }
  
    public Throwable getException () 
    {
	return exception;
    }

    public long getTime () 
    {
	return time;
    }
}
