/*
 * Gives each bundle that asks its own reader, bound to that bundle, with all readers sharing one
 * Log and one LogListeners set; releasing the service drops the listeners that bundle added.
 */
package org.obsaro.service.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * An instance of this class registers a LogReaderService with an OSGi
 * Framework.
 */
class LogReaderServiceFactory implements ServiceFactory
{ 
    LogReaderServiceFactory (Log theLog, LogListeners theLogListeners)
    {
	m_log = theLog;
	m_logListeners = theLogListeners;
    }

    public Object getService(Bundle bundle, ServiceRegistration registration)
    {
	return new LogReaderServiceImpl (m_log, m_logListeners, bundle);
    }

    /**
     * Listeners are matched by the bundle that added them, not by the service object passed in.
     */
    public void ungetService (Bundle bundle, ServiceRegistration registration,
			      Object service) 
    {
	m_logListeners.remove (bundle);
    }

    private Log m_log;
    private LogListeners m_logListeners;
}
