/*
 * Runs the example bundle's web aliases against a live HTTP server. setUp wipes the work
 * directory, copies in the initial configuration and builds a fresh ObsaRo, then installs and
 * starts every bundle in BUNDLE_NAMES order; tearDown shuts the manager down. Tests reach the
 * server only through get and open. They reach the HttpService through a bundle context, mostly
 * the example's via getHttpService, so registrations and unregistrations are made on that bundle's
 * behalf.
 */
package test.org.obsaro.service.http;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import javax.servlet.http.HttpServlet;

import org.obsaro.core.STBundle;
import org.obsaro.startup.ObsaRo;
import org.obsaro.util.IOUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Starts the log, http and example bundles and requests the example's aliases over HTTP on
 * localhost; it shares its path constants and fail helper with the startup tests.
 */
public class HttpServiceTests extends TestCase {

	/**
	 * setUp deletes and recreates this directory, so every test starts from a new copy of
	 * INITIAL_CONFIG_NAME rather than from what an earlier test left behind.
	 */
	public static final String WORK_NAME           = "target/test/org/obsaro/startup/work";
	public static final String CONFIG_NAME         = WORK_NAME + "/obsaro.xml";
	public static final String INITIAL_CONFIG_NAME = "src/test/resources/obsaro.xml";
	/**
	 * open prefixes each request path with this, so the tests expect the server to listen on this
	 * host and port.
	 */
	public static final String BASE_URL            = "http://localhost:18080";

	/**
	 * Order counts: setUp starts them first to last, so the http bundle is already started when
	 * the example starts, and the tests pick bundles by index (0 log, 1 http, 2 example).
	 */
	public static final String[] BUNDLE_NAMES = new String[]
	{
	   "file:target/bundles/obsaro-log.jar",
	   "file:target/bundles/obsaro-http.jar" ,
	   "file:target/bundles/obsaro-example.jar" ,
	};

	public static final String UH_WHERES_DA_BUNDLE =	"Uh, this bundle has already been installed" +
												" but for some reason the bundle manager" +
												" has forgotten all about it!";

	
	public static void main(String args[]) {
		TestRunner.run( HttpServiceTests.class );
	}

	public static Test suite() {
		TestSuite suite = new TestSuite( HttpServiceTests.class );
		return suite;
	}

	/**
	 * JUnit's TestSuite builds each test through this no-argument constructor and then sets the
	 * test method's name, replacing "suite".
	 */
	public HttpServiceTests() {
		super("suite");
	}

	ObsaRo m_manager = null;

	protected void setUp() throws Exception {
		IOUtils.removeAll( "./" + WORK_NAME );
		new File( WORK_NAME ).mkdirs();
		IOUtils.copyFile( INITIAL_CONFIG_NAME, CONFIG_NAME  );
		m_manager = new ObsaRo(  new File( CONFIG_NAME ) );
		for ( int i = 0; i < BUNDLE_NAMES.length; i++ ) {
			// installBundle returns the bundle, so each one is started right after it is
			// installed.
			m_manager.installBundle( BUNDLE_NAMES[ i ] ).start();
		}
	}


	protected void tearDown() throws Exception {
		// The field is still null when setUp failed before the manager was built.
		if ( m_manager != null ) {
			m_manager.shutDown();
		}
	}


	public void testHello() throws Exception {
		assertEquals( "Hello, you!", get( "/hello?name=you" ) );
		// An alias also maps every path below it.
		assertEquals( "Hello, me!", get( "/hello/sub?name=me" ) );
	}


	public void testResources() throws Exception {
		assertEquals( "Hello from the example bundle.", get( "/files/hello.txt" ) );
		// getContentType sends the request itself; the body is not read here.
		assertEquals( "text/plain", open( "/files/hello.txt" ).getContentType() );
		// get turns any non-200 status into its number, so a missing resource reads as "404".
		assertEquals( "404", get( "/files/missing.txt" ) );
	}


	/**
	 * The example already holds "/hello" and "/files"; each registration must throw
	 * NamespaceException, and the empty catch blocks are the passing path.
	 */
	public void testAliasInUse() throws Exception {
		HttpService http = getHttpService();
		try {
			http.registerServlet( "/hello", new HttpServlet() {}, null, http.createDefaultHttpContext() );
			fail( "A servlet was registered under an alias in use" );
		} catch ( NamespaceException x ) {
		}
		try {
			http.registerResources( "/files", "/examples", http.createDefaultHttpContext() );
			fail( "Resources were registered under an alias in use" );
		} catch ( NamespaceException x ) {
		}
	}


	public void testUnregister() throws Exception {
		// Only the servlet alias goes away; the same bundle's resource alias keeps serving.
		getHttpService().unregister( "/hello" );
		assertEquals( "404", get( "/hello?name=you" ) );
		assertEquals( "Hello from the example bundle.", get( "/files/hello.txt" ) );
	}


	public void testStopAndStart() throws Exception {
		Bundle example = m_manager.getBundle( BUNDLE_NAMES[ 2 ] );
		// Stopping the example must drop both of its aliases, and starting it again must register
		// them anew.
		example.stop();
		assertEquals( "404", get( "/hello?name=you" ) );
		assertEquals( "404", get( "/files/hello.txt" ) );
		example.start();
		assertEquals( "Hello, you!", get( "/hello?name=you" ) );
		assertEquals( "Hello from the example bundle.", get( "/files/hello.txt" ) );
	}


	public void testStopRemovesOnlyItsAliases() throws Exception {
		// The log bundle registers an alias with the HttpService it gets; when it stops, its alias
		// goes and the example's stay. So it does again after a restart.
		STBundle log = m_manager.getBundle( BUNDLE_NAMES[ 0 ] );
		for ( int i = 0; i < 2; i++ ) {
			log.start();
			BundleContext context = log.getBundleContext();
			// The service is fetched anew each round through the log bundle's own context, so the
			// alias is registered on the log bundle's behalf.
			HttpService http = (HttpService) context.getService( context.getServiceReference( HttpService.class.getName() ) );
			http.registerResources( "/log", "/examples/org/obsaro/service/http", http.createDefaultHttpContext() );
			assertEquals( "Hello from the example bundle.", get( "/log/hello.txt" ) );
			log.stop();
			assertEquals( "404", get( "/log/hello.txt" ) );
			assertEquals( "Hello, you!", get( "/hello?name=you" ) );
		}
	}


	public void testGetServiceOnRegistration() throws Exception {
		// A bundle that gets the HttpService as soon as it is registered can use it.
		Bundle http = m_manager.getBundle( BUNDLE_NAMES[ 1 ] );
		// Stopping the http bundle withdraws the service, so that starting it again produces a
		// fresh registration event.
		http.stop();
		final BundleContext context = m_manager.getBundle( BUNDLE_NAMES[ 0 ] ).getBundleContext();
		final List services = new ArrayList();
		// The listener sits on the log bundle's context and calls getService inside the event
		// callback, which is the moment this test is about.
		context.addServiceListener( new ServiceListener() {
			public void serviceChanged( ServiceEvent event ) {
				services.add( context.getService( event.getServiceReference() ) );
			}
		}, "(objectClass=" + HttpService.class.getName() + ")" );
		http.start();
		// Reads the first recorded service right after start returns, so the test relies on the
		// event being delivered during start.
		HttpService service = (HttpService) services.get( 0 );
		service.registerResources( "/log", "/examples/org/obsaro/service/http", service.createDefaultHttpContext() );
		assertEquals( "Hello from the example bundle.", get( "/log/hello.txt" ) );
	}


	public void testDefaultContext() throws Exception {
		// Without an HttpContext the default one serves the caller's resources.
		HttpService http = getHttpService();
		// This registration only has to succeed; the servlet is never requested.
		http.registerServlet( "/servlet", new HttpServlet() {}, null, null );
		http.registerResources( "/resources", "/examples/org/obsaro/service/http", null );
		assertEquals( "Hello from the example bundle.", get( "/resources/hello.txt" ) );
	}


	/**
	 * The HttpService as the example bundle gets it.
	 */
	HttpService getHttpService() {
		// Going through the example's context makes registrations through the result count as the
		// example's, which is why testUnregister can remove the example's "/hello".
		BundleContext context = m_manager.getBundle( BUNDLE_NAMES[ 2 ] ).getBundleContext();
		return (HttpService) context.getService( context.getServiceReference( HttpService.class.getName() ) );
	}


	HttpURLConnection open( String path ) throws IOException {
		// openConnection does not connect; the request goes out on the first call that needs the
		// response.
		return (HttpURLConnection) new URL( BASE_URL + path ).openConnection();
	}


	/**
	 * Returns the first line of the answer, or the status code if it is not 200.
	 */
	String get( String path ) throws IOException {
		HttpURLConnection connection = open( path );
		// getResponseCode sends the request; the second call returns the same stored code.
		if ( connection.getResponseCode() != 200 ) {
			// This returns before getInputStream is reached, because getInputStream throws an
			// IOException for error statuses such as 404.
			return String.valueOf( connection.getResponseCode() );
		}
		BufferedReader in = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );
		try {
			// Only the first line is compared, so a body with more lines still matches on its
			// first line.
			return in.readLine();
		} finally {
			in.close();
		}
	}
	
	
	/**
	 * Overloads JUnit's fail to take an exception, putting its stack trace into the failure
	 * message.
	 */
	public void fail(String msg, Exception x){
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		x.printStackTrace(ps);
		ps.flush();
		String stackTrace = os.toString();
		Assert.fail(msg + "\n" + stackTrace);
	}
}
