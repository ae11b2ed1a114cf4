package org.obsaro.service.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * An instance of this class registers a LogService with an OSGi
 * Framework.
 */
class LogServiceFactory implements ServiceFactory
{ 
    LogServiceFactory (Log theLog)
    {
	m_log = theLog;
    }

    public Object getService(Bundle bundle, ServiceRegistration registration) 
    {
	// Each bundle gets its own instance so log entries carry the requesting bundle.
	return new LogServiceImpl (m_log, bundle);
    }

    /**
     * Nothing is held per bundle, so there is nothing to release.
     */
    public void ungetService (Bundle bundle, ServiceRegistration registration,
			      Object service) 
    {
    }

    private Log m_log;
}
