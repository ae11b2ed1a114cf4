package org.obsaro.service.log;

import java.util.Enumeration;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

/**
 * An instance of this class implements the LogReaderService interface.
 * It obtains references to the Log service when it is constructed 
 * and it uses those references in its implementation methods.
 */
class LogReaderServiceImpl implements LogReaderService
{
    LogReaderServiceImpl (Log theLog, LogListeners theLogListeners, 
			  Bundle theBundle)
    {
	m_log = theLog;
	m_logListeners = theLogListeners;
	m_bundle = theBundle;
    }

    public void addLogListener (LogListener theLogListener)
    {
	// The listener is recorded against the bundle that obtained this reader.
	m_logListeners.add (theLogListener, m_bundle);
    }

    public Enumeration getLog ()
    {
	return m_log.getLog ();
    }

    public void removeLogListener (LogListener theLogListener)
    {
	// Removes every occurrence of the listener, whichever bundle added it.
	m_logListeners.remove (theLogListener);
    }

    private Log m_log;
    private LogListeners m_logListeners;
    private Bundle m_bundle;
}
