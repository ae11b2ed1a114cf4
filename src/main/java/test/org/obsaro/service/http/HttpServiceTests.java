package test.org.obsaro.service.http;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * JUnit 3 test case whose only test method is empty; it shares its path constants and fail helper
 * with the startup tests.
 */
public class HttpServiceTests extends TestCase {

	public static final String WORK_NAME           = "test/org/obsaro/startup/work";
	public static final String CONFIG_NAME         = WORK_NAME + "/obsaro.xml";
	public static final String INITIAL_CONFIG_NAME = "test/org/obsaro/startup/resources/obsaro.xml";

	public static final String[] BUNDLE_NAMES = new String[]
	{
	   "file:///ObsaRo/src/org/obsaro/service/log/meta-inf.jar",
	   "file:///ObsaRo/src/org/obsaro/service/http/meta-inf.jar" ,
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

	public HttpServiceTests() {
		// JUnit 3 runs the method named by this string when the case is built directly; suite()
		// builds its own instances by reflection.
		super("suite");
	}

	protected void setUp() throws Exception {
	}


	protected void tearDown() throws Exception {
	}


	public void helloTest(){
	}
	
	
	/**
	 * Overloads Assert.fail so the failure message carries the full stack trace of the caught
	 * exception instead of losing it.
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
