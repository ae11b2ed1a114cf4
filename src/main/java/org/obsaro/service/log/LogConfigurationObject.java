package org.obsaro.service.log;

/**
 * Exposes the log's size and threshold as the configuration object of the log service.
 */
class LogConfigurationObject
{
    private Log theLog;

    LogConfigurationObject (Log theLog)
    {
	this.theLog = theLog;
    }

    public int getLogSize ()
    {
	// Log's size counts the end marker's slot, which setLogSize does not take.
	return theLog.getLogSize () - 1;
    }

    /**
     * Delegates to Log, which throws IllegalArgumentException for sizes of zero or less.
     */
    public void setLogSize (int theLogSize)
    {
	theLog.setLogSize (theLogSize);
    }

    public int getSeverityThreshold ()
    {
	return theLog.getSeverityThreshold ();
    }

    public void setSeverityThreshold (int theLogLevel)
    {
	theLog.setSeverityThreshold (theLogLevel);
    }
}
