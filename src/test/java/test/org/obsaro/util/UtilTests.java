/*
 * JUnit tests for the utility classes: LDAP-style filter matching, turning XML into a map,
 * FilterMap equality after a failed comparison, ProfileMap saving, and date formatting and month
 * arithmetic. Before each test, setUp saves the JVM default time zone and sets GMT+02:00. tearDown
 * restores it afterwards, so every date expectation here rests on that fixed two-hour offset.
 */
package test.org.obsaro.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.obsaro.util.DateUtils;
import org.obsaro.util.FilterMap;
import org.obsaro.util.LDAPUtils;
import org.obsaro.util.ProfileMap;
import org.obsaro.util.XMLUtils;

/**
 * The filters, maps and date strings of the utilities, in a time zone two hours east of GMT.
 */
public class UtilTests extends TestCase {

	/**
	 * Holds the zone that was in force before the test, so later tests in the same JVM do not
	 * inherit GMT+02:00.
	 */
	TimeZone m_zone;

	protected void setUp() {
		m_zone = TimeZone.getDefault();
		TimeZone.setDefault( TimeZone.getTimeZone( "GMT+02:00" ) );
	}

	protected void tearDown() {
		TimeZone.setDefault( m_zone );
	}

	public void testFilters() throws Exception {
		Hashtable properties = new Hashtable();
		properties.put( "size", new Integer( 5 ) );
		properties.put( "enabled", Boolean.TRUE );
		properties.put( "name", "aaab" );

		assertTrue( LDAPUtils.match( properties, "(&(size=*)(enabled=*))" ) );
		// The leading * has to absorb the extra "a", because "aaab" only ends with "aab".
		assertTrue( LDAPUtils.match( properties, "(name=*aab)" ) );
	}

	public void testElementText() throws Exception {
		String xml = "<a><b>text</b></a>";
		Map map = XMLUtils.toMap( DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse( new ByteArrayInputStream( xml.getBytes() ) ).getDocumentElement() );

		assertEquals( "text", map.get( "b" ) );
	}

	public void testEqualsAfterError() {
		// A comparison that throws leaves no trace in the next ones.
		FilterMap map = new FilterMap( new HashMap() );
		map.put( new Integer( 1 ), "x" );
		TreeMap names = new TreeMap();
		names.put( "a", "y" );
		try {
			map.equals( names );
			fail( "An Integer key was compared with String keys" );
		} catch ( ClassCastException x ) {
		}
		HashMap other = new HashMap();
		other.put( new Integer( 2 ), "z" );

		// Asserted twice, so any state left by the thrown comparison or by the first call would
		// show up as a changed answer.
		assertFalse( map.equals( other ) );
		assertFalse( map.equals( other ) );
	}

	public void testProfileSave() {
		HashMap map = new HashMap();
		map.put( "a", "b" );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ProfileMap( map ).save( out, null );

		// With null as the second argument, the expected output is only the entry line, with no
		// header line.
		assertEquals( "a=b\n", out.toString() );
	}

	public void testDateStrings() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the milliseconds and other fields, so the resulting Date is exact to the
		// second.
		c.clear();
		c.set( 2024, Calendar.MARCH, 5, 15, 0, 0 );
		Date date = c.getTime();

		assertEquals( "2024-03-05T15:00:00", DateUtils.toISO8601String( date ) );
		// The ISO string keeps local time, while RFC 850 converts to GMT: 15:00 at +02:00 becomes
		// 13:00.
		assertEquals( "Tue, 05-Mar-24 13:00:00 GMT", DateUtils.toRfc850String( date ) );
		// Local 1 March 01:00 is 29 February 23:00 in GMT.
		c.set( 2024, Calendar.MARCH, 1, 1, 0, 0 );
		assertEquals( "Thu, 29 Feb 2024 23:00:00 GMT", DateUtils.toRfc1123String( c.getTime() ) );
	}

	public void testMonthLayout() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// A leap February that starts on a Sunday
		c.set( 2004, Calendar.FEBRUARY, 10 );
		assertEquals( 29, DateUtils.getDaysInMonth( c.getTime() ) );
		// Rows starting Sunday hold days 1–7, 8–14, 15–21 and 22–28, and a fifth row holds the
		// 29th.
		assertEquals( 5, DateUtils.getWeeksInMonth( c.getTime() ) );
		// June 2024 starts on a Saturday, so the 8th is in the second row.
		c.set( 2024, Calendar.JUNE, 8 );
		// The expected 1 for the second row shows the week index counts from zero.
		assertEquals( 1, DateUtils.getWeekOfMonth( c.getTime() ) );
	}

	public void testIncrDate() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set( 2024, Calendar.JANUARY, 10 );
		// 2024 is a leap year, so 365 days from 10 January lands on 9 January 2025 rather than 10
		// January.
		Date date = DateUtils.incrDate( c.getTime(), 365 );
		c.set( 2025, Calendar.JANUARY, 9 );

		assertEquals( c.getTime(), date );
	}
}
