package org.obsaro.service.log;

import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;

/**
 * An instance of this class stores the LogListener objects registered with the
 * Log service.
 */
class LogListeners
{
    private static final int initialCapacity = 5;
    private static final int expansionAmount = 10;

    /**
     * Create the vectors of LogListeners and their bundles.
     */
    LogListeners () 
    {
	// The two vectors are parallel: the listener at each index was added by the bundle at the same
	// index.
	theListeners = new Vector (initialCapacity, expansionAmount);
	theBundles = new Vector (initialCapacity, expansionAmount);
    }

    /**
     * Add the LogListener specified to the list.
     */
    public synchronized void add (LogListener theListener, Bundle theBundle)
    {
	theListeners.addElement (theListener);
	theBundles.addElement (theBundle);
    }

    /**
     * Remove the LogListener specified from the list.
     */
    public synchronized void remove (LogListener theListener)
    {
	int index = 0;
	// The search resumes at the same index because removal shifts later elements down.
	while ((index = theListeners.indexOf (theListener, index)) >= 0)
	{
	    remove (index);
	}
    }

    /**
     * Remove all the LogListeners that were registered by the specified
     * Bundle object.
     */
    public synchronized void remove (Bundle theBundle)
    {
	int index = 0;
	while ((index = theBundles.indexOf (theBundle, index)) >= 0)
	{
	    remove (index);
	}
    }

    /**
     * Both vectors must be changed together to keep them aligned.
     */
    private void remove (int index)
    {
	theListeners.removeElementAt (index);
	theBundles.removeElementAt (index);
    }

    /**
     * Notify all the LogListeners currently in the list about this
     * LogEntry object.
     */
    public void notifyListeners (LogEntry theLogEntry)
    {
	LogListener[] notifyList;
	synchronized (this)
	{
	    // A snapshot is taken under the lock so listeners can add or remove themselves while being
	    // notified.
	    notifyList = new LogListener[theListeners.size ()];
	    theListeners.copyInto (notifyList);
	}
	for (int i = 0; i < notifyList.length; i++)
	{
	    LogListener currentListener = notifyList[i];
	    currentListener.logged (theLogEntry);
	}
    }

    Vector theListeners;
    Vector theBundles;
}
