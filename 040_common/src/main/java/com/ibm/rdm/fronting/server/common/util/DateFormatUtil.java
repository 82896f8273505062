/*
 * Formats and parses dates with SimpleDateFormat objects taken from a queue for each key. Every
 * static method takes a formatter out with checkOut, uses it, and hands it back with checkIn in a
 * finally block, so one call holds a formatter at a time and it returns to the pool even when
 * formatting throws. The key joins pattern, locale and time zone. Overloads that leave these out
 * use the default locale, and either null or the default time zone.
 */
package com.ibm.rdm.fronting.server.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps a pool of SimpleDateFormat objects for each pattern and locale, because one instance
 * must not be shared between threads at once.
 */
public class DateFormatUtil {

	private static DateFormatUtil instance;
	/**
	 * Writes the zone as a numeric offset taken from the formatter's time zone.
	 */
	public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Writes a literal Z after milliseconds, so the text is only correct when the caller passes a
     * UTC time zone.
     */
    public static String JFS_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	
	/**
	 * Pooled by pattern string, locale and time zone, so a formatter made for one time zone is
	 * only handed to a caller asking for the same one.
	 */
	private Map<String, ConcurrentLinkedQueue<SimpleDateFormat>> dateFormatMap = Collections.synchronizedMap(new HashMap<String, ConcurrentLinkedQueue<SimpleDateFormat>>());


    public static String format(String format, String date) {
		return format(format, date, Locale.getDefault());
	}

    public static String format(String format, String date, final Locale locale) {
        return format(format,date,locale,null);
    }

    public static String format(String format, String date, final Locale locale, TimeZone timeZone) {
        SimpleDateFormat df = getInstance().checkOut(format, locale, timeZone);
        String ret = null;
        try {
            ret = df.format(date);
        }
        finally {
            getInstance().checkIn(format, locale, timeZone, df);
        }
        return ret;
    }

    public static String format(final String format, final Date date) {
        return format(format, date, Locale.getDefault(),null);
    }
	public static String format(final String format, final Date date, TimeZone timeZone) {
		return format(format, date, Locale.getDefault(),timeZone);
	}
    public static String format(String format, final Date date, final Locale locale, TimeZone timeZone) {
        SimpleDateFormat sdf = getInstance().checkOut(format, locale, timeZone);
        String ret = null;
        try {
            ret = sdf.format(date);
        }
        finally {
            getInstance().checkIn(format, locale, timeZone, sdf);
        }
        return ret;
    }

    public static String format(final String format, final Date date, final Locale locale) {
        return format(format, date, locale,null);
    }

    /**
     * Creates the shared instance on the first call; all pooled formatters live in that one
     * object.
     */
    private static DateFormatUtil getInstance() {
        if (instance == null) {
            instance = new DateFormatUtil();
        }
        return instance;
    }

	private SimpleDateFormat checkOut(String format, Locale locale) {
	    // A null time zone selects the same pool as the format overloads that take no zone.
	    return checkOut(format,locale,null);
    }


	/**
	 * Creates the key's queue on first use, which is what lets checkIn find it later; a new
	 * formatter is built only when the queue is empty.
	 */
	private SimpleDateFormat checkOut(String format, Locale locale, TimeZone timeZone) {
		String key = poolKey(format, locale, timeZone);
		ConcurrentLinkedQueue<SimpleDateFormat> queue = dateFormatMap.get(key);
		if(queue == null){
			queue = new ConcurrentLinkedQueue<SimpleDateFormat>();
		    dateFormatMap.put(key, queue);
		}
		
		SimpleDateFormat dateFormat = queue.poll();
		if(dateFormat == null) {
			dateFormat = new SimpleDateFormat(format,locale);
			// Only formatters built with an explicit zone are made non-lenient; with null they
			// keep SimpleDateFormat's default zone and its lenient parsing.
			if(timeZone != null){
				dateFormat.setTimeZone(timeZone);
				dateFormat.setLenient(false);
			}
		}
		
		return dateFormat;
	}

    public static Date parse(String format, String date) {
        // Passes the default time zone rather than null, so it draws from a different pool than
        // format without a zone, and parsing is strict.
        return parse(format, date, Locale.getDefault(),TimeZone.getDefault());
    }
    public static Date parse(String format, String date, TimeZone timeZone) {
    	return parse(format, date, Locale.getDefault(),timeZone);
    }

    public static Date parse(String format, String date, final Locale locale, final TimeZone timeZone) {
        SimpleDateFormat df =  getInstance().checkOut(format, locale, timeZone);
        try {
                return df.parse(date);
        } catch (ParseException e) {
            // A string that cannot be parsed yields the current time instead of an exception or
            // null.
            return new Date();
        } finally {
            getInstance().checkIn(format, locale, timeZone, df);
        }
    }

	private static String poolKey(String format, Locale locale, TimeZone timeZone) {
		// Example: "yyyy-MM-dd", Locale.US and a null zone give "yyyy-MM-dd\0en_US\0null"; the NUL
		// separators keep one part from running into the next.
		return format + "\0" + locale + "\0" + timeZone;
	}

	/**
	 * A formatter is dropped if its pattern, locale and time zone have no queue.
	 */
	private void checkIn(String format, Locale locale, TimeZone timeZone, SimpleDateFormat dateFormat) {
	    ConcurrentLinkedQueue<SimpleDateFormat> queue = dateFormatMap.get(poolKey(format, locale, timeZone));
	    if(queue == null){
	        return;
	    }
		queue.add(dateFormat);
    }
	
	
}
