package org.obsaro.service.http;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.obsaro.util.CollectionUtils;

/**
 * An implementation of
 * @see org.osgi.service.http.HttpService
 * via the tomcat servlet container.
 * 
 */
class STHttpServiceImpl implements HttpService {
	/**
	 * the tomcat standalone server
	 */
	private STServer server;

	/**
	 * the url for the server
	 */
	private URL curl;

	/**
	 * the bundle for this service object
	 */
	private Bundle bundle;

	/**
	 * table for the contexts of this service, by alias
	 */
	private Hashtable  contextMaps;
	
	/**
	 * the construcor
	 * 
	 * @param httpserver
	 * @param protocol
	 * @param inetaddress
	 * @param port
	 * @param bundle
	 */
	STHttpServiceImpl(STServer httpserver, 
		              String protocol, 
					  InetAddress inetaddress, 
					  int port, 
					  Bundle bundle) {
		this.server = httpserver;
		// "*" stands for an unbound host; getInetAddress maps it back to 0.0.0.0.
		String host = "*";
		if (inetaddress != null) {
			String name = inetaddress.getHostName();
			host = name != null ? name : "*";
		}
		try {
			curl = new URL(protocol, host, port, "/");
		} catch (MalformedURLException x) {
			// The scheme comes from configuration; an unknown one, such as a typo, ends here as an
			// InternalError.
			throw new InternalError();
		}

		this.bundle = bundle;
		this.contextMaps = new Hashtable();
	}

	/**
	 * @see org.osgi.service.http.HttpService#registerServlet(java.lang.String, javax.servlet.Servlet, java.util.Dictionary,
	 *      org.osgi.service.http.HttpContext)
	 */
	public void registerServlet(String alias, Servlet servlet, Dictionary initParams, HttpContext httpcontext)
			throws NamespaceException, ServletException {
		if (initParams == null) {
			// An empty dictionary stands in for null so the server never sees null init
			// parameters.
			initParams = CollectionUtils.toDictionary(new HashMap(0));
		}

		// check alias
		getURL(alias);

		if (httpcontext == null)
			httpcontext = createDefaultHttpContext();

		server.registerServlet(alias, servlet, initParams, httpcontext);
		contextMaps.put(alias, httpcontext);
	}
	
	
	/**
	 * @see org.osgi.service.http.HttpService#registerResources(java.lang.String, java.lang.String,
	 *      org.osgi.service.http.HttpContext)
	 */
	public void registerResources(String alias, String name, HttpContext httpcontext) throws NamespaceException {
		getURL(alias);

		// check resource name
		if (name.endsWith("/"))
			throw new NamespaceException("illegal resource name; name cannot end with a '/'");

		if (httpcontext == null)
			httpcontext = createDefaultHttpContext();

		try {
			server.registerResources(alias, name, httpcontext);
			contextMaps.put(alias, httpcontext);
		} catch (Exception ex) {
			// Any server failure is reported as a NamespaceException, as the HttpService contract
			// expects.
			throw new NamespaceException("Could not register servlet", ex);
		}

	}

	/**
	 * @see org.osgi.service.http.HttpService#unregister(java.lang.String)
	 */
	public void unregister(String alias) {
		contextMaps.remove(alias);
		try {
			server.unregister(alias);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * unregisters all aliases of this service from the server.
	 */
	public void unregisterAll() {
		Object[] aliases = contextMaps.keySet().toArray();
		for (int i = 0; i < aliases.length; i++) {
			unregister((String) aliases[i]);
		}
	}

	/**
	 * @see org.osgi.service.http.HttpService#createDefaultHttpContext()
	 */
	public HttpContext createDefaultHttpContext() {
		return new HttpContext() {
			public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
				return true;
			}

			public URL getResource(String name) {
				// Bundle resource names have no leading '/'.
				return bundle.getResource(name.startsWith("/") ? name.substring(1) : name);
			}

			public String getMimeType(String name) {
				return null;
			}
		};
	}

	/**
	 * gets url for the given alias.
	 * 
	 * @param alias
	 * @return the URL to the alias.
	 */
	private URL getURL(String s) {
		if ((s.startsWith("/") || s.startsWith("http://")) && !s.endsWith("/")) {
			try {
				return new URL(curl, s);
			} catch (MalformedURLException e) {
			}
		}
		throw new IllegalArgumentException("illegal alias name");
	}

	/**
	 * returns "0.0.0.0" as internet address
	 * 
	 * @return "0.0.0.0" as internet address
	 */
	private static InetAddress getAnyInetAddress() {
		try {
			return InetAddress.getByName("0.0.0.0");
		} catch (UnknownHostException e) {
		}

		throw new InternalError();
	}

	/**
	 * returns the inetAddress from the url.
	 * 
	 * @param url
	 * @return the inetAddress from the url.
	 */
	private InetAddress getInetAddress(URL url) {
		String s = url.getHost();
		if (s.equals("*")) {
			return anyInetAddress;
		}
		try {
			return InetAddress.getByName(s);
		} catch (UnknownHostException e) {
		}
		throw new IllegalArgumentException("illegal host name:" + s);
	}

	/** An internet address for any local address */
	private static final InetAddress anyInetAddress;
	
	static {
		// Resolved once when the class loads; failure to resolve makes the class unusable.
		anyInetAddress = getAnyInetAddress();
	}
}
