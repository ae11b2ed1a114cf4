package org.obsaro.service.log;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

public class Log
{
    private static final int LOG_MIN_LEVEL = LogService.LOG_ERROR;
    private static final int LOG_MAX_LEVEL = LogService.LOG_DEBUG;

    /**
     * Sets up an empty log.
     *
     * @param theLogSize Number of records to store in the log.
     * @param theLogListeners Log listeners.
     * @exception IllegalArgumentException LogSize is <= 0.
     */
    Log (int theLogSize, LogListeners theLogListeners)
    {
	if (theLogSize <= 0)
	{
	    throw new IllegalArgumentException();
	}
	// One extra slot holds the end marker, so a size of 20 gives a 21-slot ring.
	logSize = theLogSize + 1;
	theLog = new LogEntry[logSize];
	logEnd = 0;
	// The marker slot always follows the newest entry and separates it from the oldest.
	theLog[logEnd] = logEndMarker;
	this.theLogListeners = theLogListeners;
	logSeverityThreshold = LOG_MAX_LEVEL;
    }

    /**
     * Add a record to the log.
     * @param bundle Bundle that generated this log record.
     * @param reference ServiceReference associated with this log record.
     * @param level Log level for this record.
     * @param message Log message.
     * @param exception Exception associated with this log record.
     * @exception IllegalArgumentException Log Level is out of range.
     */
    public void add (Bundle bundle, ServiceReference reference, int level,
		     String message, Throwable exception)
    {
	if (level < LOG_MIN_LEVEL || level > LOG_MAX_LEVEL)
	{
	    throw new IllegalArgumentException();
	}
	// Lower numbers are more severe; entries above the threshold are dropped silently.
	if (level <= logSeverityThreshold)
	{
	    LogEntryImpl newLogEntry = 
		new LogEntryImpl (bundle, reference, level, message,
				  exception);
	    synchronized (this)
	    {
		theLog[logEnd] = newLogEntry;
		// After writing, the end marker moves one slot forward and overwrites the oldest entry
		// once the ring is full.
		logEnd = (logEnd + 1) % logSize;
		theLog[logEnd] = logEndMarker;
	    }
	    // Listeners are notified outside the log lock, so they may log without deadlocking.
	    theLogListeners.notifyListeners (newLogEntry);
	}
    }

    /**
     * Get the log entries in the log. The objects are returned in
     * order from newest to oldest.
     * @return Enumeration of LogEntry objects in this log.
     */
    public synchronized Enumeration getLog ()
    {
	return new Enumeration ()
	{
	    // The walk starts at the slot just before the marker, which holds the newest entry.
	    private int index = (logEnd - 1 + logSize) % logSize;
	    private LogEntry current = theLog[index];

	    public synchronized boolean hasMoreElements ()
	    {
		return (current != logEndMarker);
	    }

	    public synchronized Object nextElement ()
	    {
		LogEntry return_value = current;
		if (current == logEndMarker) 
		{
		    throw new NoSuchElementException("Log enumeration");
		}
		else
		{
		    synchronized (Log.this)
		    {
			// If the slot no longer holds the entry just returned, it was overwritten by a later
			// add or the log was resized, so the walk stops early.
			if (index < logSize && current == theLog[index])
			{
			    index = (index - 1 + logSize) % logSize;
			    current = theLog[index];
			}
			else
			{
			    // Our enumeration has fallen behind. Abort early.
			    current = logEndMarker;
			}
		    }
		}
		return return_value;
	    }
	};
    }

    /**
     * Get the size of the internal buffer, which is the number of
     * records that can be stored plus one slot for the end marker.
     * @return Size of the log buffer.
     */
    public int getLogSize ()
    {
	return logSize;
    }

    /**
     * Set number of entries stored in the log. The newest entries are kept.
     * @Param theLogSize - Number of entries to store in the log.
     * @Exception IllegalArgumentException LogSize <= 0.
     */
    public synchronized void setLogSize (int theLogSize)
    {
	if (theLogSize <= 0)
	{
	    throw new IllegalArgumentException();
	}

	if (theLogSize == logSize - 1)
	{
	    return;
	}

	// At most the old capacity is copied; shrinking keeps only the newest entries.
	int extra_entries = 
	    ((theLogSize > logSize - 1) ? logSize - 1 : theLogSize);
	// Position of the end marker in the new log
	int newLogEnd = extra_entries;

	LogEntry[] newLog = new LogEntry[theLogSize + 1];
	// The copy runs from the marker backwards, so the marker lands at newLogEnd and older entries
	// fill the lower slots.
	for (; extra_entries >= 0; extra_entries--)
	{
	    newLog[extra_entries] = theLog[logEnd];
	    logEnd = (logEnd - 1 + logSize) % logSize;
	}
	theLog = newLog;
	logSize = theLogSize + 1;
	logEnd = newLogEnd;
    }

    /**
     * Get the highest level at which log entries are recorded.
     * @return Severity threshold.
     */
    public int getSeverityThreshold ()
    {
	return logSeverityThreshold;	
    }

    /**
     * Set the highest level at which log entries are recorded.
     * @Param theLogLevel Severity threshold.
     * @Exception IllegalArgumentException Log level is out of range.
     */
    public void setSeverityThreshold (int theLogLevel)
    {
	if (theLogLevel < LOG_MIN_LEVEL || theLogLevel > LOG_MAX_LEVEL)
	{
	    throw new IllegalArgumentException();	
	}
	logSeverityThreshold = theLogLevel;
    }

    int logSize;
    private int logSeverityThreshold;
    int logEnd = 0; 
    private LogListeners theLogListeners;
    LogEntry[] theLog;
    final static LogEntry logEndMarker = null;
}
