package org.obsaro.service.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tomcat.core.Container;
import org.apache.tomcat.core.Context;
import org.apache.tomcat.core.ContextManager;
import org.apache.tomcat.core.FacadeManager;
import org.apache.tomcat.core.ServletLoader;
import org.apache.tomcat.core.ServletWrapper;
import org.apache.tomcat.core.TomcatException;
import org.apache.tomcat.service.PoolTcpConnector;
import org.apache.tomcat.service.http.HttpConnectionHandler;
import org.osgi.framework.BundleException;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.NamespaceException;
import org.obsaro.core.STException;

/**
 * Embedded Tomcat server that hosts the servlets and resources
 * registered with the HTTP service.
 */
public class STServer {

    /**
     * One manager holds every connector, context and container this server creates.
     */
    ContextManager contextM = new ContextManager();
    FacadeManager facadeM = null;
    // Default log level
    int debug = 0;

    public STServer() {
    }

    /**
     * Defaults are: debug=0 - no debug messages.
     */
    public void setDebug(int level) {
	debug = level;
    }

    public void setWorkDir (String workDir) {
	contextM.setWorkDir(workDir);
    }

    /** 
     * @param port port number the connector listens on.
     * @param address optional address to bind to, may be null.
     * @param hostname optional virtual host name, may be null.
     */
    public void addEndpoint(int port, InetAddress address, 
			    String hostname) {
	if (debug>0)
	    log("addConnector " + port + " " +  address+ " " + hostname);
	// A new pooled connector is created per call; nothing here checks whether the port is already
	// in use.
	PoolTcpConnector sc = new PoolTcpConnector();
	sc.setServer(contextM);
	sc.setDebug(debug);
	// The port is always set; address and host name are only set when given, so a null leaves them
	// to the connector's defaults.
	sc.setAttribute("vhost_port", new Integer(port));
	if (address != null) 
	    sc.setAttribute("vhost_address", address);
	if( hostname != null)
	    sc.setAttribute("vhost_name", hostname);
	sc.setTcpConnectionHandler(new HttpConnectionHandler());
	contextM.addServerConnector(sc);
    }

    public void addSecureEndpoint(int port, InetAddress address, 
				  String hostname,
			  String keyfilePath, String keyfilePass ) {
	if (debug>0)
	    log("addSecureConnector " + port + " " +  address+ " " +
		hostname);
	PoolTcpConnector sc = new PoolTcpConnector();
	sc.setServer(contextM);
	// The manager keeps a single secure port, so a second secure endpoint replaces the value set
	// by the first.
	contextM.setSecurePort(port);
	sc.setAttribute("vhost_port", new Integer(port));
	if (address != null) 
	    sc.setAttribute("vhost_address", address);
	if( hostname != null)
	    sc.setAttribute("vhost_name", hostname);
	// The socket factory is named by class, so it is resolved when the connector starts rather
	// than here.
	sc.setAttribute("socketFactory", 
			"org.apache.tomcat.net.SSLSocketFactory");
	sc.setAttribute("keystore", keyfilePath);
	sc.setAttribute("keypass", keyfilePass);
	HttpConnectionHandler ch=new HttpConnectionHandler();
	ch.setSecure(true);
	sc.setTcpConnectionHandler(ch);
	contextM.addServerConnector(sc);
    }

    /**
     * Registers a servlet instance under the given alias in its own context.
     */
    public synchronized void registerServlet(String urlPrefix,
					     Servlet servlet,
					     Dictionary args,
					     HttpContext httpContext)
        throws NamespaceException, ServletException
    {
	try {
	    if( debug > 0)
		log("add context \"" + urlPrefix);
	    // Reject an alias that is already registered
	    Enumeration e=contextM.getContexts();
	    while( e.hasMoreElements() ) {
		STContext ctx=(STContext)e.nextElement();
		if( ctx.m_alias.equals( urlPrefix ) ) {
		    throw new NamespaceException("Alias already exists:'" + urlPrefix + "'");
		}
	    }
	    // Servlet wrapper for the new servlet
	    STServletWrapper st=
		new STServletWrapper(servlet);

	    // Create a context, using parameters and HttpContext
	    STContext ctx=new STContext( contextM, urlPrefix,
					  args, httpContext);
	    // Bind the wrapper to the new context
	    st.setContext(ctx);
	    ctx.addServlet(st);

	    ctx.setDebug(debug);
	    ctx.setContextManager(contextM);

	    // The context is added under its alias, which keeps each context under its own path in
	    // the manager. Its path is then set to empty and the alias is carried by the container
	    // instead, as the prefix mapping "alias/*": the alias and every path below it map to this
	    // context, with the alias as the servlet path.
	    Container map=ctx.getContainer();
	    contextM.addContext(ctx);
	    ctx.setPath("");
	    // The container fetched from the context is discarded and replaced by a new one bound to
	    // the wrapper.
	    map=new Container();
	    map.setContext(ctx);
	    map.setHandler(st);
	    map.setPath(urlPrefix + "/*");
	    contextM.addContainer(map);
	    ctx.m_container=map;

	    // Initialisation comes after the context and container are registered with the manager.
	    initContext(ctx);
	} catch (TomcatException x) {
	    // Tomcat failures are rethrown as servlet exceptions so callers see only the declared
	    // exception types.
	    throw new STServletException("Could not register servlet", x);
	}
    }

    /**
     * Registers the resources named "name" under the alias "urlPrefix": a servlet answers
     * GET alias/rest with the resource name + "/rest" of the HttpContext, or 404 without one.
     */
    public synchronized void registerResources(String urlPrefix,
					       final String name,
					       HttpContext httpContext)
        throws NamespaceException, ServletException
    {
	if( debug > 0)
	    log("add context \"" + urlPrefix + "\" " + name );

	registerServlet(urlPrefix, new HttpServlet() {
	    protected void doGet(HttpServletRequest req, HttpServletResponse res)
		throws IOException {
		String path=name + (req.getPathInfo() == null ? "" : req.getPathInfo());
		URL url=getServletContext().getResource(path);
		if( url == null ) {
		    res.sendError(HttpServletResponse.SC_NOT_FOUND);
		    return;
		}
		// The type comes from the context's mime map, STContext.getMimeMap
		String type=getServletContext().getMimeType(path);
		if( type != null )
		    res.setContentType(type);
		InputStream in=url.openStream();
		try {
		    OutputStream out=res.getOutputStream();
		    byte[] buf=new byte[4096];
		    for( int n; (n=in.read(buf)) != -1; )
			out.write(buf, 0, n);
		} finally {
		    in.close();
		}
	    }
	}, new Hashtable(), httpContext);
    }

    /** Removes the context registered under the given alias, together
	with its container.
     */
    public synchronized void unregister(String alias) throws TomcatException {
	if( debug > 0)
	    log("remove context " + alias );

	// Only the first context registered under the alias is removed, together with its container.
	Enumeration e=contextM.getContexts();
	while( e.hasMoreElements() ) {
	    STContext ctx=(STContext)e.nextElement();
	    if( ctx.m_alias.equals( alias ) ) {
		Container map=ctx.m_container;
		// removeContext drops every mapping that starts with the context's path, so the path
		// is the alias again; the other aliases that start with it are mapped again below.
		ctx.setPath( alias );
		contextM.removeContext( ctx );
		contextM.removeContainer( map );
		break; // only the first match is removed
	    }
	}
	e=contextM.getContexts();
	while( e.hasMoreElements() )
	    contextM.addContainer( ((STContext)e.nextElement()).m_container );
    }

    public synchronized void unregisterAll()
	throws TomcatException
    {
	if( debug > 0)
	    log("remove all contexts ");

	// Each context goes together with its container.
	Enumeration e=contextM.getContexts();
	while( e.hasMoreElements() ) {
	    STContext ctx=(STContext)e.nextElement();
	    contextM.removeContext( ctx );
	    contextM.removeContainer( ctx.m_container );
	}
    }

    // Extra class path entries per context
    Hashtable extraClassPaths=new Hashtable();

    public void addClassPath(ServletContext scontext, String path) {
	if( debug > 0)
	    log("addClassPath " + scontext.getRealPath("") + " " +
		path);
	try {
	    // Entries are keyed by the servlet context object and appended in call order; the same
	    // path may be added twice.
	    Vector cp=(Vector)extraClassPaths.get(scontext);
	    if( cp==null ) {
		cp=new Vector();
		extraClassPaths.put( scontext, cp );
	    }
	    cp.addElement(path);
	} catch(Exception ex ) {
	    ex.printStackTrace();
	}
    }

    void initContext(Context ctx) throws TomcatException {
	try {
	    contextM.initContext(ctx);

	    // Add any extra class path entries to the context's loader
	    ServletLoader loader=ctx.getServletLoader();
	    Object protDom=ctx.getProtectionDomain();

	    // Extra class paths are only applied if they were added before this context was
	    // initialised.
	    Vector cp=(Vector)extraClassPaths.get(ctx.getFacade());
	    if( cp != null ) {
		for( int i=0; i<cp.size(); i++ ) {
		    String cpath=(String)cp.elementAt(i);
		    loader.addRepository( new File( cpath ), protDom );
		}
	    }
	} catch( Exception ex ) {
	    throw new TomcatException("Could not initialise context", ex);
	}
    }

    /** Start the server.
     */
    public void start() throws BundleException {
 	try {
 	    // Defaults are applied before init and start; this order is required for the manager to
 	    // start.
 	    contextM.setDefaults();
 	    contextM.init();
	    contextM.start();
 	    if( debug > 0)
 		log("Started");
 	} catch( Exception x )  {
 	    throw new STException("Could not start HTTP service", x);
 	}
    }

    public void stop() throws Exception {
	contextM.stop();
    }

    private void log( String msg ) {
	System.out.println( "org.obsaro.service.http: " + msg );
    }

}
