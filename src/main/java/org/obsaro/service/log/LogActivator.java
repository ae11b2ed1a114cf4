/*
 * Registers the log service and the log reader service, both backed by one Log and one
 * LogListeners set that start builds. Each is registered as a service factory, so every bundle
 * that asks gets its own service object over the same buffer. A bundle listener drops the log
 * listeners of bundles that stop, and stop unregisters both services.
 */
package org.obsaro.service.log;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceRegistration;

/**
 * An instance of LogActivator handles the registration of the platform's
 * standard LogService and LogReaderService services with the OSGi
 * Framework.
 */
public class LogActivator implements BundleActivator
{
    private static final int defaultSize = 20;

    public void start (BundleContext ctx) throws BundleException
    {
	logListeners = new LogListeners ();
	Log theLog = new Log (size, logListeners);
	LogServiceFactory logServiceFactory = new LogServiceFactory (theLog);
	    
	Hashtable logServiceProps = new Hashtable (1);
	logServiceProps.put ("Description", 
			     "The standard ObsaRo Log service");

	logServiceReg = ctx.registerService ("org.osgi.service.log.LogService",
						logServiceFactory,
						logServiceProps);
    

	LogReaderServiceFactory logReaderServiceFactory;

	logReaderServiceFactory = 
	    new LogReaderServiceFactory (theLog, logListeners);

	Hashtable logReaderServiceProps = new Hashtable (1);
	logReaderServiceProps.put ("Description", 
			     "The standard ObsaRo LogReader service");

	logReaderServiceReg = 
	   ctx.registerService ("org.osgi.service.log.LogReaderService",
				 logReaderServiceFactory,
				 logReaderServiceProps);

	// When a bundle reaches STOPPED, each log listener it added through its reader service is
	// removed, so later entries are no longer passed to it.
	ctx.addBundleListener (new BundleListener ()
			       {
				   public void bundleChanged
				       (BundleEvent bundleevent)
				   {
				       if (bundleevent.getType() == 
					   BundleEvent.STOPPED)
				       {
					   if (logListeners != null)
					   {
					       logListeners.remove 
						   (bundleevent.getBundle ());
					   }
				       }
				   }
			       });
    }

    public void stop (BundleContext ctx) throws BundleException
    {
	if (logServiceReg != null)
	{
	    logServiceReg.unregister();
	}

	if (logReaderServiceReg != null)
	{
	    logReaderServiceReg.unregister();
	}
    }

    public LogActivator ()
    {
	logServiceReg = null;
	logReaderServiceReg = null;
	logListeners = null;
	// When the property parses as an integer, it sets the static capacity used by start; text that
	// does not parse leaves the current value. A value of zero or below makes new Log throw
	// IllegalArgumentException in start.
	String theSize = System.getProperty 
	    ("com.sun.jes.service.log.size");
	try
	{
	    if (theSize != null)
	    {
		size = Integer.parseInt(theSize);
	    }
	}
	catch (NumberFormatException e)
	{
	}
    }

    private static int size = defaultSize;

    private ServiceRegistration logServiceReg;
    private ServiceRegistration logReaderServiceReg;
    LogListeners logListeners;
}
