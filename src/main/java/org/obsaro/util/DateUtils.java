package org.obsaro.util;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Date Util Date for epoch time
	 */
	public static final Date EPOCH_DATE = new Date(0);

	/**
	 * RFC822 date time format, cached
	 */
	private static SoftReference gmtFormatter = null;
	
	/**
	 * February is fixed at 28 here; the lookups given a Calendar take the month's actual length.
	 */
	private static final int[] MONTH_LENGTH = new int[] { 31,28,31,30,31,30,31,31,30,31,30,31 };
	
	
	protected static final SimpleDateFormat[] m_dateFormats = new SimpleDateFormat[] {
																new SimpleDateFormat("MM/dd/yyyy hh:mm:ss"),
																new SimpleDateFormat("MM/dd/yyyy hh:mm:ss")
																};
																
	private static final ArrayList gCalendarPool = new ArrayList();
	
	private static final String[] weekdays = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	
	public static final String[] months = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
			"Dec" };

	
	/**
	 * A pooled Calendar is reset to the epoch before it is returned. Callers hand it back through
	 * poolCalendar when done, and the pool has no upper bound.
	 */
	public static Calendar getPoolCalendar() {
		Calendar c = null;
		synchronized(gCalendarPool) {
			if (gCalendarPool.size() > 0) {
				c = (Calendar) gCalendarPool.remove(0);
			}//end if
		}//end synchronized
		if (null==c) {
			c = Calendar.getInstance();
		}//end if	
		// Any date left in it by an earlier user is cleared.
		c.setTime(EPOCH_DATE);
		return c;
	}//getPoolCalendar
	
	

	public static final Calendar getPoolCalendar(Date d) {
		Calendar c = getPoolCalendar();
		c.setTime(d);
		return c;
	}//getPoolCalendar	
	
	
	public static final Calendar getEpochCalendar() {
		Calendar c = getPoolCalendar();
		c.setTime(EPOCH_DATE);
		return c;		
	}//getEpochCalendar
	
	
	
	public static void poolCalendar(Calendar c) {
		synchronized(gCalendarPool) {
			gCalendarPool.add(c);
		} // end synchronized
	}//poolCalendar
	

	
	public static DateFormat getRelativeFormat(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);				
	} // getRelativeFormat
	
	

	public static String toRfc1123String(Date date) {
		java.util.Calendar calLocal = getPoolCalendar(date);
		// Local Time Weekday (zero-based, Sunday first) and DayOfMonth
		int localDay = calLocal.get(java.util.Calendar.DAY_OF_WEEK) - 1;
		int localDate = calLocal.get(java.util.Calendar.DAY_OF_MONTH);
		poolCalendar(calLocal);

		// GMT Weekday and DayOfMonth
		String sGMT = DateUtils.toGMTString(date);

		int space = sGMT.indexOf(' ');
		int gmtDate = Integer.parseInt(sGMT.substring(0, space));

		// Weekday name
		int gmtDay;
		// The GMT day is the next one, or local is at month end while GMT has reached the 1st: GMT
		// is one day ahead. For example, local Tue 31 and GMT 1 gives Wed.
		if (gmtDate == localDate + 1 || (gmtDate < localDate && gmtDate == 1)) {
			gmtDay = (localDay + 1) % 7;
		} else if (localDate == gmtDate + 1 || (localDate < gmtDate && localDate == 1)) {
			// Adding 6 mod 7 steps back one day without going negative. For example, Sun (0)
			// becomes Sat (6).
			gmtDay = (localDay + 6) % 7;
		} else {
			gmtDay = localDay;
		} // end else
		
		// Day Number
		return new StringBuffer().append(weekdays[gmtDay])
		.append(gmtDate < 10 ? ", 0" : ", ").append(sGMT)
		.toString();
		
	}// toRfc1123String
	
	

	public static String toISO8601String(Date date) {

		java.util.Calendar time = java.util.Calendar.getInstance();
		time.setTime(date);
		
		// Year
		StringBuffer sbRFC1123 = new StringBuffer().append("").append(
				time.get(Calendar.YEAR)).append('-');
		
		// Month
		return sbRFC1123.append(
		twoDigits(time.get(Calendar.MONTH) + 1)).append('-')
		// Day Number
		.append(twoDigits(time.get(Calendar.DAY_OF_MONTH)))

		.append('T') // Yeah - this IS ISO...

		// Hour, Minute and Second
		.append(time(date)).toString();
		
	}//toISO8601String
	
	

	public static String toRfc850String(Date date) {
		// Calendar, in GMT like the string it gives
		java.util.Calendar time = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		time.setTime(date);

		// Date Name
		return new StringBuffer()
	    .append(weekdays[time.get(time.DAY_OF_WEEK) - 1]).append(", ")
	
		// Day Number
		.append(DateUtils.twoDigits(time.get(time.DAY_OF_MONTH))).append('-')
	
		// Month
		.append(months[time.get(time.MONTH)]).append('-')
		// Year
		.append(DateUtils.twoDigits(time.get(time.YEAR) % 100))
	
		// Space
		.append(' ')
	
		// Hour, Minute and Second
		.append(DateUtils.twoDigits(time.get(time.HOUR_OF_DAY))).append(':')
		.append(DateUtils.twoDigits(time.get(time.MINUTE))).append(':')
		.append(DateUtils.twoDigits(time.get(time.SECOND)))
		.append(" GMT").toString();
	} // toRfc850String	
	
	

	public static String time(Date date) {

		java.util.Calendar time = java.util.Calendar.getInstance();
		if (date != null) {
			time.setTime(date);
		}//end if
		
		// Hour
		return new StringBuffer().append(
		DateUtils.twoDigits(time.get(Calendar.HOUR_OF_DAY)))
	
		// Colon
		.append(':')
	
		// Minute
		.append(DateUtils.twoDigits(time.get(Calendar.MINUTE)))
	
		// Colon
		.append(':')
	
		// Second
		.append(DateUtils.twoDigits(time.get(Calendar.SECOND))).toString();
		
	}//time	

   public static String twoDigits(int n) {
		String tmp = Integer.toString(n);
		// Pads only one-digit values: 7 gives "07" and 123 stays "123". A negative one-digit value
		// such as -5 is already two characters, so it is returned unpadded.
		return tmp.length()>1?tmp:"0"+tmp;
   }//twoDigits
   
  
  	/**
  	 * iMonth is zero-based, from 0 to 11; any other value throws.
  	 */
  	public static final int getDaysInMonth(int iMonth) {
  		return MONTH_LENGTH[iMonth];
  	}//getDaysInMonth
  	
  	
  	public static final int getDaysInMonth(Calendar c) {
  		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
  	}//getDaysInMonth
  	
  	
  	public static int getDaysInMonth(Date d) {
  		Calendar c = getPoolCalendar();
  		c.setTime(d);
  		int n = getDaysInMonth(c);
  		poolCalendar(c);
  		return n;
  	}//getDaysInMonth
    
  	
  	public static int getWeeksInMonth(Calendar c) {
  		int dayCount = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Moves c to the 1st of its month; the caller's Calendar is changed.
		c.set(Calendar.DATE, 1);
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		
		// Counts Sunday-first calendar rows. For example, 31 days starting on a Friday span 6
		// rows, and 28 days starting on a Sunday fill exactly 4.
		int weekCount = 5;
		switch(dayCount) {
		    case 28:
		    	if (dayOfWeek == Calendar.SUNDAY) {
		    		weekCount = 4;
		    	}//end if
		    	break;
		        
		    case 31:
		    	if (Calendar.FRIDAY <= dayOfWeek) {
		    		weekCount = 6;
		    	}//end if
		    	break;
		    	
		    case 30:
		    	if (dayOfWeek == Calendar.SATURDAY) {
		    		weekCount = 6;
		    	}//end if
		    	break;
		        
		} // switch
		return weekCount;
  	} // getWeeksInMonth
  	
  	
  	public static int getWeeksInMonth(Date d) {
  		Calendar c = getPoolCalendar();
  		c.setTime(d);
  		int n = getWeeksInMonth(c);
  		poolCalendar(c);
  		return n;
  	}// getWeeksInMonth
  	

  	public static int getWeekOfMonth(Calendar c) {
  		int day = c.get(Calendar.DATE);
		// Changes the caller's Calendar to the 1st. firstWeek is the number of days after the 1st
		// that still fall in the first row; days inside it give 0.
		c.set(Calendar.DATE,1);
		int firstWeek = Calendar.SATURDAY - c.get(Calendar.DAY_OF_WEEK);
		int weekOfMonth = 0;
		if (firstWeek < day) {
			// The days after the first row fill rows of 7. For example, 10 of them give 10/7 = 1
			// with a remainder of 3, so week 2.
			day -= firstWeek + 1;
			weekOfMonth += day / 7;
			day -= (weekOfMonth * 7);
			if (day > 0) { 
				++weekOfMonth;
			}//end if
		}//end if
		return weekOfMonth;
  	}//getWeekOfMonth
  	
  	
  	public static int getWeekOfMonth(Date d) {
  		Calendar c = getPoolCalendar();
  		c.setTime(d);
  		int n = getWeekOfMonth(c);
  		poolCalendar(c);
  		return n;
  	}//getWeekOfMonth	
  	
  	
  	public static Date incrMonth(Date oldDate, int incr /*=1*/) {
  		// Whole years are added first, then the remaining months. For example, an incr of 14 adds
  		// 1 year and then 2 months.
  		if (12 <= incr || incr <= -12) {
  			Calendar c = getPoolCalendar(oldDate);
			int years = incr / 12;
  			c.add(Calendar.YEAR, years);
			oldDate = c.getTime();
			incr -= years*12;
  			poolCalendar(c);
  		}//end if

		Calendar c = getPoolCalendar(oldDate);
		c.add(Calendar.MONTH, incr);
		Date newDate = c.getTime();
		poolCalendar(c);
  		return newDate;
	}//incrMonth
	
	


	public static final Date incrMonth(Date oldDate) {
		return incrMonth(oldDate, 1);
	}//incrMonth

	
	public static final Date decrMonth(Date oldDate, int decr) {
		return incrMonth(oldDate, -decr);
  	}//decrMonth
	

	public static final Date decrMonth(Date oldDate) {
		return decrMonth(oldDate, 1);
  	}//decrMonth
	

	public static Date incrDate(Date oldDate, int incr /*=1*/) {
		// incr is split into blocks of 365 days, which are added as days, so a leap year does not
		// shift the result.
		if (365 <= incr || incr <= -365) {
			Calendar c = getPoolCalendar(oldDate);
			int years = incr / 365;
  			c.add(Calendar.DATE, years*365);
 			oldDate = c.getTime();
 			incr -= years*365;
  			poolCalendar(c);
  		}//end if

  		Calendar c = getPoolCalendar(oldDate);
  		c.add(Calendar.DATE, incr);  
		Date newDate = c.getTime();
  		poolCalendar(c);
		return newDate;
	}//incrDate
	

	public static Date incrDate(Date oldDate) {
		return incrDate(oldDate, 1);
	}//incrDate

	
	public static final Date decrDate(Date oldDate, int decrementAmount) {
		return incrDate(oldDate, -decrementAmount);
  	}//decrDate
	

	public static Date decrDate(Date oldDate) {
		return decrDate(oldDate, 1);
  	}//decrDate


    private static volatile String[] MONTH_NAMES = null;
	public static final DateFormat MONTH_FORMAT = new SimpleDateFormat("MMMMMMMMMMMMM");
	/**
	 * @param iMonth zero-based
	 */
    
    public static final String getMonthName(int iMonth) {
    	// Double-checked lazy init. The array is published only once it is filled.
    	if (null==MONTH_NAMES) {
    		synchronized(DateUtils.class) {
    			if (null==MONTH_NAMES) {
    				// Setting day 1 before changing the month keeps a day such as the 31st from
    				// rolling into the next month.
    				String[] monthNames = new String[12];
			  		Calendar c = getPoolCalendar();
			  		c.set(Calendar.DAY_OF_MONTH, 1);
    				for(int m=0; m<=11; ++m) {
    					c.set(Calendar.MONTH, m);
    					String monthName = MONTH_FORMAT.format(c.getTime());
						monthNames[m] = monthName;
    				}//end for
	  				poolCalendar(c);
	  				MONTH_NAMES = monthNames;
    			}//end if
    		}//end synchronized
		}//end if
    	return MONTH_NAMES[iMonth];
    }//getMonthName

    
    
    public static Date incrHours(Date oldDate, int incr) {
        // Only positive increments are split into days; negative ones go straight to Calendar.add.
        if (24 <= incr) {
            
            int days = incr/24;
            oldDate = incrDate(oldDate, days);
            incr -= (days*24);             
        }//end if
        
  		Calendar c = getPoolCalendar(oldDate);
        c.add(Calendar.HOUR, incr);
		Date newDate = c.getTime();
        poolCalendar(c);
        return newDate;
    }//incrHours
    
    
    
    public static Date incrHour(Date date) {
        return incrHours(date, 1);
    }//incrHour

    
    
    public static Date decrHours(Date date, int decr) {
        return incrHours(date, -decr);
    }//decrHours
    
    
    public static Date decrHour(Date date) {
        return decrHours(date, 1);
    }//decrHour
    
    
    public static Date incrMinutes(Date oldDate, int incr) {
        // Like incrHours: only positive values of 60 or more are split into whole hours.
        if (60 <= incr) {
            int hours = incr/60;
            oldDate = incrHours(oldDate, hours);
            incr -= (hours*60);
        }///end if
		Calendar c = getPoolCalendar(oldDate);
       
        c.add(Calendar.MINUTE, incr);
		Date newDate = c.getTime();
        poolCalendar(c);
        return newDate;
    }//incrMinutes        
    
    
    public static Date incrMinute(Date date) {
        return incrMinutes(date, 1);
    }//incrMinute
    
    public static Date decrMinutes(Date date, int decr) {
        return incrMinutes(date, -decr);
    }//decrMinutes
    
    
    public static Date decrMinute(Date date) {
        return decrMinutes(date, 1);
    }//decrMinute
    

	/**
	 *     Converts a date to an RFC822 format date string.  This routine
	 *     reuses the previously created SimpleDateFormat obect in order
	 *     to avoid the creation of numerous objects of the relatively expensive
	 *     SimpleDataFormat class.  Before creating the SimpleDateFormat class
	 *     we reference a SoftReference which would have been cleared by the
	 *     GC if no references are todate present.  Thus, we avoid
	 *     too much heap usage.
	 * 
	 */
	public static String toGMTString(Date date) {
		DateFormat dateFormat = null;
		// The formatter is shared through a static SoftReference. SimpleDateFormat is not
		// thread-safe, so callers that share one instance take turns on it.
		if (gmtFormatter != null) {
			dateFormat = (DateFormat) gmtFormatter.get();
		} 
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'",
					Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			gmtFormatter = new SoftReference(dateFormat);
		} 
		synchronized (dateFormat) {
			return dateFormat.format(date);
		}
	} // end toGMTString		
	
	
	
	public static int getCurrentYear() {
		Calendar c = getPoolCalendar(new Date());
		int y = c.get(Calendar.YEAR);
		poolCalendar(c);
		return y;
	}//getCurrentYear	
	
} // DateUtil
