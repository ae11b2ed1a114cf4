package org.obsaro.service.http;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Implementation of an OSGi HTTP Service.
 */
public class STHttpActivator implements BundleActivator, STHttpConstants {
	/** set the level */
	public static final int DEBUG_LEVEL = 0;

	/** the server */
	STServer m_server;

	/** the http service objects, keyed by bundle */
	Hashtable hsmap;

	/**
	 * @param context
	 *            the BundleContext for this Bundle
	 * @throws BundleException
	 *             if the host name or the port is invalid
	 */
	public void start(BundleContext context) throws BundleException {
		hsmap = new Hashtable();

		// Each setting is looked up in framework properties first, then system properties, then a
		// default; an empty string counts as unset.
		String _protocol = context.getProperty(KEY_PROTOCOL);
		if ((_protocol == null) || (_protocol.length() <= 0)) {
			_protocol = System.getProperty(KEY_PROTOCOL);
		}
		if ((_protocol == null) || (_protocol.length() <= 0)) {
			_protocol = DEFAULT_PROTOCOL;
		}
		final String protocol = _protocol;

		String hostname = context.getProperty(KEY_HOSTNAME);
		if ((hostname == null) || (hostname.length() <= 0)) {
			hostname = System.getProperty(KEY_HOSTNAME);
		}
		if ((hostname == null) || (hostname.length() <= 0)) {
			try {
				// On failure hostname stays null and the service binds to no specific address.
				hostname = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException ignore) {
			}
		}
		InetAddress _inetaddress = null;
		try {
			if (hostname != null) {
				_inetaddress = InetAddress.getByName(hostname);
			}
		} catch (UnknownHostException x) {
			throw new BundleException("Could not start HttpService", x);
		}
		final InetAddress inetaddress = _inetaddress;

		String sPort = context.getProperty(KEY_PORT);
		if ((sPort == null) || (sPort.length() <= 0)) {
			sPort = System.getProperty(KEY_PORT);
		}
		int _port = DEFAULT_PORT;
		// A non-numeric port fails startup instead of silently falling back to 8080.
		if (sPort != null) {
			try {
				_port = Integer.parseInt(sPort);
			} catch (NumberFormatException x) {
				throw new BundleException("Could not start HttpService; invalid port.", x);
			}
		}
		final int port = _port;

		Hashtable properties = new Hashtable();
		properties.put("Description", "The OSGI HTTP Service");

		// The factory gives each requesting bundle its own service object, so aliases can be
		// removed per bundle when it stops.
		ServiceFactory servicefactory = new ServiceFactory() {
			public Object getService(Bundle bundle, ServiceRegistration serviceregistration) {
				// m_server is read when getService runs, after start has created it.
				STHttpServiceImpl httpserviceimpl = new STHttpServiceImpl(m_server, protocol, inetaddress, port, bundle);

				synchronized (hsmap) {
					// Hashtable.contains checks values, not keys, so it never finds the bundle key
					// and the duplicate guard does not fire.
					if (hsmap.contains(bundle)) {
						throw new IllegalStateException("HttpServiceImpl already exists for bundle " + bundle);
					}
					hsmap.put(bundle, httpserviceimpl);
				}
				return httpserviceimpl;
			}

			public void ungetService(Bundle bundle, ServiceRegistration serviceregistration, Object obj) {
			}

		};

		context.addBundleListener(new BundleListener() {

			public void bundleChanged(BundleEvent bundleevent) {
				switch (bundleevent.getType()) {
				case BundleEvent.STOPPED:
					// The fall-through into default only breaks, so any other event type is
					// ignored. The framework hands the bundle the same service object when it starts
					// again, so the object stays in the map for its next stop.
					STHttpServiceImpl httpserviceimpl = (STHttpServiceImpl) hsmap.get(bundleevent.getBundle());
					if (httpserviceimpl != null) {
					    httpserviceimpl.unregisterAll();
					}
				default:
					break;
				}
			}
		});

		m_server = new STServer();
		m_server.setDebug(STHttpActivator.DEBUG_LEVEL);

		File dataFile = context.getDataFile("DataFile");
		String parent = dataFile.getParent();
		// The work directory sits next to the bundle's private data file; mkdirs is harmless if it
		// already exists.
		File workdir = new File(parent + "/workdir");
		workdir.mkdirs();
		
		m_server.setWorkDir(workdir.getAbsolutePath());
		m_server.addEndpoint(port, inetaddress, hostname);
		m_server.start();

		// Registered once the server runs, so a bundle that gets the service at once can use it.
		context.registerService("org.osgi.service.http.HttpService", servicefactory, properties);
	}

	/**
	 * Stops the server.
	 * 
	 * @param BundleContext
	 *            for this bundle.
	 * @exception BundleException
	 *                is never thrown.
	 */
	public void stop(BundleContext context) throws BundleException {
		STServer hs = m_server;
		// Fields are cleared before stopping; any error from the server is ignored.
		m_server = null;
		hsmap = null;
		try {
			hs.stop();
		} catch (Throwable ignore) {
		}
	}
}
