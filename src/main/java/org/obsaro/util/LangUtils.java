package org.obsaro.util;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Conversions of property values, which are null, Strings, or the Numbers,
 * Booleans and Dates that were stored, to the type a caller asks for.
 */
public class LangUtils
{
    public static String toString(Object value)
    {
        return (value == null) ? null : value.toString();
    }

    /**
     * A String is parsed with the format of DateUtils ("MM/dd/yyyy hh:mm:ss"),
     * a Number is taken as milliseconds since the epoch
     */
    public static Date toDate(Object value)
    {
        if (value instanceof Date)
        {
            return (Date)value;
        }
        if (value instanceof Number)
        {
            return new Date(((Number)value).longValue());
        }
        if (value == null)
        {
            return null;
        }
        // The shared format is locked so that only one thread parses with it at a time.
        synchronized (DateUtils.m_dateFormats[0])
        {
            try
            {
                return DateUtils.m_dateFormats[0].parse(value.toString().trim());
            }
            catch (ParseException x)
            {
                // A String that does not parse gives null.
                return null;
            }
        }
    }

    /**
     * Returns null for null or a String that is not a number
     */
    public static Integer toInteger(Object value)
    {
        Long l = toLong(value);
        // intValue keeps the low 32 bits, so 4294967297 becomes 1.
        return (l == null) ? null : new Integer(l.intValue());
    }

    public static int toInt(Object value, int defaultValue)
    {
        Long l = toLong(value);
        return (l == null) ? defaultValue : l.intValue();
    }

    public static long toLong(Object value, long defaultValue)
    {
        Long l = toLong(value);
        return (l == null) ? defaultValue : l.longValue();
    }

    public static byte toByte(Object value, byte defaultValue)
    {
        Long l = toLong(value);
        // byteValue keeps the low 8 bits, so 300 becomes 44.
        return (l == null) ? defaultValue : l.byteValue();
    }

    static Long toLong(Object value)
    {
        if (value instanceof Number)
        {
            // Fractions are cut toward zero, so 2.9 becomes 2.
            return new Long(((Number)value).longValue());
        }
        try
        {
            // Surrounding spaces are trimmed, so " 12 " parses, while "12.5" gives null.
            return (value == null) ? null : Long.valueOf(value.toString().trim());
        }
        catch (NumberFormatException x)
        {
            return null;
        }
    }

    /**
     * A String is true when it is "true" in any case
     */
    public static boolean toBoolean(Object value, boolean defaultValue)
    {
        if (value == null)
        {
            return defaultValue;
        }
        if (value instanceof Boolean)
        {
            return ((Boolean)value).booleanValue();
        }
        // Any other String, such as "yes" or "1", gives false, not the default.
        return Boolean.valueOf(value.toString().trim()).booleanValue();
    }

    public static TimeZone toTimeZone(Object value)
    {
        if (value == null || value instanceof TimeZone)
        {
            return (TimeZone)value;
        }
        // TimeZone.getTimeZone gives GMT for an unknown ID, never null.
        return TimeZone.getTimeZone(value.toString().trim());
    }
}
