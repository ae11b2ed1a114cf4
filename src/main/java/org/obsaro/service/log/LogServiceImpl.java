package org.obsaro.service.log;

import org.osgi.framework.Bundle;
import org.osgi.framework.Configurable;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * An instance of this class implements the LogService interface.
 * It obtains references to the Log service when it is constructed 
 * and it uses those references in its implementation methods.
 */
class LogServiceImpl implements LogService, Configurable
{
    LogServiceImpl (Log theLog, Bundle theBundle) 
    {
	m_log = theLog;
	m_bundle = theBundle;
    }
    
    public void log (int theLevel, String theMessage) 
    {
	// The short forms pass null for the missing reference and exception.
	log (null, theLevel, theMessage, null);
    }

    public void log (int theLevel, String theMessage, Throwable theException)
    {
	log (null, theLevel, theMessage, theException);
    }

    public void log (ServiceReference theServiceReference, int theLevel, 
		     String theMessage) 
    {
	log (theServiceReference, theLevel, theMessage, null);
    }

    public void log (ServiceReference theServiceReference, int theLevel, 
		     String theMessage, Throwable theException) 
    {
	// Out-of-range levels cause Log to throw IllegalArgumentException to the caller.
	m_log.add (m_bundle, theServiceReference, theLevel, theMessage,
				theException);
    }

    public Object getConfigurationObject ()
    {
	// A new object is returned on each call, but all of them act on the same shared log.
	return new LogConfigurationObject (m_log);
    }

    private Log m_log;
    private Bundle m_bundle;
}
