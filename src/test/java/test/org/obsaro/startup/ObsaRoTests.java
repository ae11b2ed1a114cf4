/*
 * Exercises the ObsaRo bundle manager directly. It covers installing, starting, stopping and
 * uninstalling bundles, and restoring them from storage after shutDown and startUp or in a new
 * ObsaRo on the same configuration. It also covers the text console, service events and filters,
 * the log services and the asynchronous log writer. setUp only resets the work directory and
 * builds a manager, so each test installs what it needs. tearDown shuts down whatever manager
 * m_manager holds at the end, including one that console or testRestore put there.
 */
package test.org.obsaro.startup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Configurable;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.obsaro.core.STBundle;
import org.obsaro.log.AsyncLogWriter;
import org.obsaro.log.ILogWriter;
import org.obsaro.startup.ObsaRo;
import org.obsaro.util.IOUtils;

public class ObsaRoTests extends TestCase {

	/**
	 * This is the same directory as in HttpServiceTests; setUp of either class deletes it, so
	 * every test starts from a fresh copy of INITIAL_CONFIG_NAME.
	 */
	public static final String WORK_NAME           = "target/test/org/obsaro/startup/work";
	public static final String CONFIG_NAME         = WORK_NAME + "/obsaro.xml";
	public static final String INITIAL_CONFIG_NAME = "src/test/resources/obsaro.xml";

	/**
	 * Installed first to last, these are expected to receive ids 1, 2 and 3, as testBundleOrder
	 * checks.
	 */
	public static final String[] BUNDLE_NAMES = new String[]
	{
	   "file:target/bundles/obsaro-log.jar",
	   "file:target/bundles/obsaro-http.jar" ,
	   "file:target/bundles/obsaro-example.jar" ,
	};

	/**
	 * testRuntimeExceptions expects starting this bundle to throw BundleException, and testUpdate
	 * turns it into a log bundle through its update location.
	 */
	public static final String NULLPOINTER_NAME = "file:target/bundles/obsaro-nullpointer.jar";

	public static final String UH_WHERES_DA_BUNDLE =	"Uh, this bundle has already been installed" +
												" but for some reason the bundle manager" +
												" has forgotten all about it!";

	ObsaRo m_manager = null;

	
	public static void main(String args[]) {
		TestRunner.run( ObsaRoTests.class );
	}

	public static Test suite() {
		TestSuite suite = new TestSuite( ObsaRoTests.class );
		return suite;
	}

	/**
	 * TestSuite calls this once per test method, passing the method's name.
	 */
	public ObsaRoTests( String testName ) {
		super( testName );
	}

	protected void setUp() throws Exception {
		IOUtils.removeAll( "./" + WORK_NAME );
		new File( WORK_NAME ).mkdirs();
		IOUtils.copyFile( INITIAL_CONFIG_NAME, CONFIG_NAME  );
		// Unlike in the HTTP tests, no bundles are installed here.
		m_manager = new ObsaRo(  new File( CONFIG_NAME ) );
	}


	protected void tearDown() throws Exception {

		if ( m_manager != null )
		{
			m_manager.shutDown();
		}
	}


	public void testBundles() {

		// Declared outside the loops so that each catch can name the bundle being handled when it
		// failed.
		String     bundleName = null;

		// Install, start, stop and uninstall run as four separate passes over all bundles, each in
		// its own try block.
		try {

		 for ( int i = 0; i < BUNDLE_NAMES.length; i++ ){

			bundleName = BUNDLE_NAMES[ i ] ;
			
			STBundle bundle = m_manager.installBundle( bundleName );

			int state     = bundle.getState();

			// A freshly installed bundle must already be RESOLVED, not merely INSTALLED.
			if (  state != Bundle.RESOLVED )
			{
				Assert.fail( "The bundle does not appear to be properly resolved" );
			}

			STBundle[] bundles = m_manager.getBundles();

			// Only a lower bound is checked: after installing i + 1 bundles at least that many
			// must be listed, so for i = 2 fewer than 3 fails.
			if ( bundles.length < i + 1 )
			{
				Assert.fail( "The bundle reports that only " + bundles.length +
								" bundles are installed even though we've already supposedly installed " +
								( i + 1 ) + " bundles" );
			}
		  }
		} catch ( Exception x ){

			fail( "Failed while trying to install bundle '" + bundleName + "'", x );
		}


		try {
		  for ( int i = 0; i < BUNDLE_NAMES.length; i++ ){

			bundleName =  BUNDLE_NAMES[ i ] ;
			STBundle      bundle     = m_manager.getBundle( bundleName );

			if ( bundle == null )
			{
				// Assert.fail throws AssertionFailedError, an Error, so it passes through the
				// catch of Exception below instead of being reported as a start failure.
				Assert.fail( UH_WHERES_DA_BUNDLE );
			}
			bundle.start();
		  }
		} catch ( Exception x ){

			fail( "Failed while trying to start bundle '" + bundleName + "'", x );
		}

		try {
		  for ( int i = 0; i < BUNDLE_NAMES.length; i++ ){

			bundleName =  BUNDLE_NAMES[ i ] ;
			STBundle      bundle     = m_manager.getBundle( bundleName );

			if ( bundle == null )
			{
				Assert.fail( UH_WHERES_DA_BUNDLE );
			}
			bundle.stop();
		  }
		} catch ( Exception x ){

			fail( "Failed while trying to stop bundle '" + bundleName + "'", x  );
		}

		try {
		  for ( int i = 0; i < BUNDLE_NAMES.length; i++ ){

			bundleName =  BUNDLE_NAMES[ i ] ;
			STBundle      bundle     = m_manager.getBundle( bundleName );

			if ( bundle == null )
			{
				Assert.fail( UH_WHERES_DA_BUNDLE );
			}
			bundle.uninstall();
		  }
		} catch ( Exception x ){

			fail( "Failed while trying to uninstall bundle '" + bundleName + "'", x );
		}
	}
	
	/**
	 * Expects the bundle's start to fail with BundleException; the return in the catch is the
	 * passing path, and any other exception propagates as a test error.
	 */
	public void testRuntimeExceptions() {

		String     bundleName = NULLPOINTER_NAME;
		STBundle   bundle     = null;

		try {
			bundle = m_manager.installBundle( bundleName );

		} catch ( Exception x ){

			// fail throws here, so a failed install never reaches bundle.start() with a null
			// bundle.
			fail( "Failed while trying to install bundle '" + bundleName + "'", x );
		}

		try {

			bundle.start();

			// AssertionFailedError is not a BundleException, so this failure is not swallowed by
			// the catch below.
			Assert.fail( "No exception thrown by bundle.start()" );

		} catch ( BundleException e ){
			return; 	// this is what we were hoping for
		}
	}
	
	public void testRestart() {

		String     bundleName = null;

		try {

		 for ( int i = 0; i < BUNDLE_NAMES.length; i++ ){

			bundleName = BUNDLE_NAMES[ i ] ;
			STBundle bundle = m_manager.installBundle( bundleName );

			int state     = bundle.getState();

			if (  state != Bundle.RESOLVED )
			{
				Assert.fail( "The bundle does not appear to be properly resolved" );
			}

			STBundle[] bundles = m_manager.getBundles();

			if ( bundles.length < i + 1 )
			{
				Assert.fail( "The bundle reports that only " + bundles.length +
								" bundles are installed even though we've already supposedly installed " +
								( i + 1 ) + " bundles" );
			}
		  }
		} catch ( Exception x ){

			fail( "Failed while trying to install bundle '" + bundleName + "'", x );
		}

		try {
		  for ( int i = 0; i < BUNDLE_NAMES.length; i++ ){

			bundleName =  BUNDLE_NAMES[ i ] ;
			STBundle      bundle     = m_manager.getBundle( bundleName );

			if ( bundle == null )
			{
				Assert.fail( UH_WHERES_DA_BUNDLE );
			}
			bundle.start();
		  }
		} catch ( Exception x ){

			fail( "Failed while trying to start bundle '" + bundleName + "'", x );
		}
		
		// i-- > 0 visits the bundles last to first: with three names, i is 2, then 1, then 0.
		for ( int i = BUNDLE_NAMES.length ; i --> 0 ; ){

			boolean shutdown	= false;
			boolean uninstalled = false;

			bundleName =  BUNDLE_NAMES[ i ] ;
			STBundle      bundle     = m_manager.getBundle( bundleName );

			if ( bundle == null )
			{
				Assert.fail( UH_WHERES_DA_BUNDLE );
			}

			// The first bundle visited is ACTIVE and takes the stop branch. startUp runs the halted
			// console, which shuts down again, so the others are RESOLVED and get uninstalled.
			if ( bundle.getState() == Bundle.ACTIVE ){
				
				try {
				  
					bundle.stop();
				} catch ( Exception x ){
		
					fail( "Failed while trying to stop bundle '" + bundleName + "'", x );
				}
				
				shutdown = true;
			}
			else {

				try {
					bundle.uninstall();
				} catch ( Exception x ){
		
					fail( "Failed while trying to uninstall bundle '" + bundleName + "'", x );
				}
				
				uninstalled = true;
			}

			// Restarting the same manager makes it restore bundles from storage, and the checks
			// below compare that with what was done before the shutdown.
			m_manager.shutDown();
			
			try {
	
				m_manager.startUp( );	
		
			} catch ( Exception x ){ 
				
				fail( "Failed while trying to start the bundle manager ", x );
			}
			
			bundle = m_manager.getBundle( bundleName );
			
			if ( shutdown ){
				
				if ( bundle == null ) 
				{
					Assert.fail( UH_WHERES_DA_BUNDLE );
				}
				
				// A bundle stopped before the shutdown must come back RESOLVED, not restarted.
				if ( bundle.getState() == Bundle.ACTIVE )
				{
					Assert.fail( "Bundle in the ACTIVE state but" +
									" should be in RESOLVED state: '" + bundleName + "'" );
				}
			}
			
			if ( uninstalled ){
				// An uninstalled bundle must not be restored at all, so getBundle has to return
				// null.
				if ( bundle != null )
				{
					Assert.fail( "Bundle should be UNINSTALLED: '" + bundleName + "'" );
				}
			}
		}
	}
	
	public void testBundleOrder() {

		String     bundleName = null;

		try {

		 for ( int i = 0; i < BUNDLE_NAMES.length; i++ ){

			bundleName = BUNDLE_NAMES[ i ] ;
			STBundle bundle = m_manager.installBundle( bundleName );

			int state     = bundle.getState();

			if (  state != Bundle.RESOLVED )
			{
				Assert.fail( "The bundle does not appear to be properly resolved" );
			}

			STBundle[] bundles =  m_manager.getBundles();

			if ( bundles.length < i + 1 )
			{
				Assert.fail( "The bundle reports that only " + bundles.length +
								" bundles are installed even though we've already supposedly installed " +
								( i + 1 ) + " bundles" );
			}
		  }
		} catch ( Exception x ){

			fail( "Failed while trying to install bundle '" + bundleName + "'", x );
		}

		try {
		  for ( int i = 0; i < BUNDLE_NAMES.length; i++ ){

			bundleName =  BUNDLE_NAMES[ i ] ;
			STBundle      bundle     = m_manager.getBundle( bundleName );

			if ( bundle == null )
			{
				Assert.fail( UH_WHERES_DA_BUNDLE );
			}
			bundle.start();
		  }
		} catch ( Exception x ){

			fail( "Failed while trying to start bundle '" + bundleName + "'", x );
		}
		
		// All three bundles are ACTIVE when the manager shuts down, and then they are restored
		// from storage.
		m_manager.shutDown();
		
		try {

			m_manager.startUp( );	
	
		} catch ( Exception x ){ 
			
			fail( "Failed while trying to start the bundle manager ", x );
		}


		  for ( int i = 0; i < BUNDLE_NAMES.length; i++ ){

			bundleName =  BUNDLE_NAMES[ i ] ;
			STBundle      bundle     = m_manager.getBundle( bundleName );

			if ( bundle == null )
			{
				Assert.fail( UH_WHERES_DA_BUNDLE );
			}

			// Ids start at 1 and follow install order, so after the restore the bundles at indexes
			// 0, 1 and 2 must have ids 1, 2 and 3.
			if ( bundle.getBundleId() != i + 1 ){
				
				Assert.fail( "Bundle appears to have been reloaded in the wrong order:'" + bundleName + "'" );
			}
		  }
		}
	
	public void testRestore() throws Exception {

		// A new ObsaRo on the same storage reinstalls both bundles and restarts the ACTIVE one.
		m_manager.installBundle( BUNDLE_NAMES[ 0 ] ).start();
		m_manager.installBundle( BUNDLE_NAMES[ 1 ] );
		m_manager.shutDown();
		m_manager = new ObsaRo( new File( CONFIG_NAME ) );

		assertEquals( Bundle.ACTIVE, m_manager.getBundle( BUNDLE_NAMES[ 0 ] ).getState() );
		assertEquals( Bundle.RESOLVED, m_manager.getBundle( BUNDLE_NAMES[ 1 ] ).getState() );
		// The id from the first session carries over to the restored bundle.
		assertEquals( 2, m_manager.getBundle( BUNDLE_NAMES[ 1 ] ).getBundleId() );
	}

	public void testConsole() throws Exception {

		// console restarts the manager from storage and feeds it these lines. The assertions check
		// the bundle table row, the service listing, the property echoed after the prompt and an
		// empty final listing.
		String console = console( "i " + BUNDLE_NAMES[ 0 ] +
			"\nsta 1\nb\nser\ns a.b=c\ng a.b\nsto 1\nun 1\nb\nsh\n" );
		assertTrue( console, console.indexOf( "   1 |      ACTIVE | " + BUNDLE_NAMES[ 0 ] ) > 0 );
		assertTrue( console, console.indexOf( "Service Class:org.osgi.service.log.LogReaderService" ) > 0 );
		assertTrue( console, console.indexOf( "ObsaRo> a.b=c" ) > 0 );
		// lastIndexOf finds the last empty listing, which must come after the uninstall message,
		// so the table printed after uninstalling is empty.
		assertTrue( console, console.lastIndexOf( "No bundles are installed" ) > console.indexOf( "Bundle 1 successfully uninstalled" ) );
	}

	public void testServicesFilter() throws Exception {

		// No class name is given, and the filter's key matches objectClass whatever its case. The
		// end of the input ends the session without an error.
		m_manager.installBundle( BUNDLE_NAMES[ 0 ] ).start();
		String console = console( "ser (objectClass=org.osgi.service.log.LogService)\n" );

		assertTrue( console, console.indexOf( "Service Class:org.osgi.service.log.LogService" ) > 0 );
		// The filter excludes the LogReaderService, so its name must not appear anywhere in the
		// output.
		assertTrue( console, console.indexOf( "LogReaderService" ) < 0 );
		assertTrue( console, console.indexOf( "Exception" ) < 0 );
	}

	public void testServiceEvents() throws Exception {

		// A filtered listener hears of the registration of the matching service only.
		BundleContext context = m_manager.installBundle( BUNDLE_NAMES[ 1 ] ).getBundleContext();
		final List events = new ArrayList();
		context.addServiceListener( new ServiceListener() {
			public void serviceChanged( ServiceEvent event ) {
				// Each event is recorded as its type number followed by the service's Description
				// property.
				events.add( event.getType() + " " + event.getServiceReference().getProperty( "Description" ) );
			}
		}, "(Description=*LogReader*)" );
		m_manager.installBundle( BUNDLE_NAMES[ 0 ] ).start();

		// Starting the log bundle must yield exactly one matching event: a REGISTERED for the
		// LogReader service.
		assertEquals( Arrays.asList( new String[] {
			ServiceEvent.REGISTERED + " The standard ObsaRo LogReader service" } ), events );
	}

	public void testUpdate() throws Exception {

		// The test bundle's Bundle-UpdateLocation names the log bundle, so "up 1 2" restarts the
		// ACTIVE bundle 1 and turns bundle 2 into a log bundle under the same id.
		m_manager.installBundle( BUNDLE_NAMES[ 0 ] ).start();
		m_manager.installBundle( NULLPOINTER_NAME );
		String console = console( "up 1 2\nsta 2\nb\nsh\n" );

		assertTrue( console, console.indexOf( "Bundle 2 successfully started" ) > 0 );
		assertTrue( console, console.indexOf( "   1 |      ACTIVE | " + BUNDLE_NAMES[ 0 ] + "\n" ) > 0 );
		assertTrue( console, console.indexOf( "   2 |      ACTIVE | " + NULLPOINTER_NAME + "\n" ) > 0 );
		// One row at start-up and one in the last table
		assertEquals( console, 2, console.split( "\\| " + NULLPOINTER_NAME ).length - 1 );
	}

	public void testUngetService() throws Exception {

		// Each unget of a plain service object lowers the bundle's use count, down to none.
		STBundle bundle = m_manager.installBundle( BUNDLE_NAMES[ 0 ] );
		bundle.start();
		BundleContext context = bundle.getBundleContext();
		// The log bundle registers this service with no properties and fetches it once, so its use
		// count is 1.
		ServiceReference reference = context.registerService( Runnable.class.getName(), new Runnable() {
			public void run() {
			}
		}, null ).getReference();
		context.getService( reference );

		// The first unget drops the count to 0 and returns true; the second finds nothing to
		// release and returns false.
		assertTrue( context.ungetService( reference ) );
		assertEquals( 0, bundle.getServicesInUse().length );
		assertFalse( context.ungetService( reference ) );
	}

	/**
	 * Logs two messages and checks both sides of the reader: getLog enumerates newest first, while
	 * the listener receives entries in the order they were logged.
	 */
	public void testLogService() throws Exception {

		STBundle bundle = m_manager.installBundle( BUNDLE_NAMES[ 0 ] );
		bundle.start();
		BundleContext context = bundle.getBundleContext();
		LogService log = (LogService) context.getService( context.getServiceReference( LogService.class.getName() ) );
		LogReaderService reader = (LogReaderService) context.getService(
			context.getServiceReference( LogReaderService.class.getName() ) );
		final List logged = new ArrayList();
		reader.addLogListener( new LogListener() {
			public void logged( LogEntry entry ) {
				logged.add( entry.getMessage() );
			}
		} );

		log.log( LogService.LOG_INFO, "first" );
		log.log( LogService.LOG_ERROR, "second" );

		Enumeration entries = reader.getLog();
		LogEntry newest = (LogEntry) entries.nextElement();
		assertEquals( "second", newest.getMessage() );
		// The entry names the bundle whose context fetched the LogService.
		assertSame( bundle, newest.getBundle() );
		assertEquals( "first", ( (LogEntry) entries.nextElement() ).getMessage() );
		assertEquals( Arrays.asList( new String[] { "first", "second" } ), logged );
	}

	public void testLogShrink() throws Exception {

		// An enumeration of the log stops when the log is made smaller under it.
		BundleContext context = m_manager.installBundle( BUNDLE_NAMES[ 0 ] ).getBundleContext();
		context.getBundle().start();
		LogService log = (LogService) context.getService( context.getServiceReference( LogService.class.getName() ) );
		LogReaderService reader = (LogReaderService) context.getService(
			context.getServiceReference( LogReaderService.class.getName() ) );
		// This logs four entries, and the newest is "message 3".
		for ( int i = 0; i < 4; i++ ) {
			log.log( LogService.LOG_INFO, "message " + i );
		}
		// The enumeration is taken before the log shrinks.
		Enumeration entries = reader.getLog();
		Object configuration = ( (Configurable) log ).getConfigurationObject();
		// getMethod finds only public methods; setAccessible lets invoke proceed when the
		// configuration object's class itself is not public.
		Method setLogSize = configuration.getClass().getMethod( "setLogSize", new Class[] { int.class } );
		setLogSize.setAccessible( true );
		// Shrinking the log to one entry keeps only the newest, so the open enumeration yields
		// "message 3" and then ends.
		setLogSize.invoke( configuration, new Object[] { new Integer( 1 ) } );

		assertEquals( "message 3", ( (LogEntry) entries.nextElement() ).getMessage() );
		assertFalse( entries.hasMoreElements() );
	}

	public void testAsyncLogFlush() throws Exception {

		// flush waits for the message that the worker took from the queue and is still writing.
		final List written = new ArrayList();
		AsyncLogWriter writer = new AsyncLogWriter( new ILogWriter() {
			public void write( String msg ) {
				synchronized ( written ) {
					written.notifyAll();
				}
				try {
					// The sleep keeps the worker inside write while flush is called, so flush
					// passes only if it waits for the message being written, not just for an empty
					// queue.
					Thread.sleep( 200 );
				} catch ( InterruptedException x ) {
				}
				written.add( msg );
			}
			public void clear() {
			}
			public void flush() {
			}
		} );
		// The main thread holds the monitor of written from before the write until wait releases
		// it. The worker's notifyAll needs that monitor, so it cannot come before the wait starts.
		synchronized ( written ) {
			writer.write( "message" );
			written.wait();
		}
		// flush must not return until the worker has added the message; returning early would
		// leave written empty.
		writer.flush();

		assertEquals( Arrays.asList( new String[] { "message" } ), written );
	}

	/**
	 * Shuts the manager down and runs the given commands in the console of a new ObsaRo on the
	 * same storage, returning what the console printed.
	 */
	String console( String commands ) throws Exception {
		// The old manager is shut down before a second one is built on the same configuration
		// file.
		m_manager.shutDown();
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// System.in is swapped before the new ObsaRo is built and run, because run reads commands
		// from System.in; getBytes uses the platform charset.
		System.setIn( new ByteArrayInputStream( commands.getBytes() ) );
		// Autoflush pushes each println into os as it is written.
		System.setOut( new PrintStream( os, true ) );
		try {
			// m_manager now holds the new manager, so tearDown shuts that one down.
			m_manager = new ObsaRo( new File( CONFIG_NAME ) );
			// run returns when the console session ends; the end of the input is enough for that.
			m_manager.run();
		} finally {
			// The streams are restored even when run throws, so later tests print to the real
			// console.
			System.setIn( in );
			System.setOut( out );
		}
		return os.toString();
	}

	/**
	 * Like the HTTP tests' version, this puts the stack trace into the failure message, and it
	 * also prints the message and trace to System.err first.
	 */
	public void fail(String msg, Exception x){
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		x.printStackTrace(ps);
		ps.flush();
		String stackTrace = os.toString();
		System.err.println(msg);
		System.err.println(stackTrace);
		System.err.flush();
		Assert.fail(msg + "\n" + stackTrace);
	}
}
