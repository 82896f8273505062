package com.ibm.rdm.client.api.util;

import com.ibm.rdm.client.api.Activator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

/**
 * Pools SimpleDateFormat instances per pattern and locale, because one instance must not be
 * shared between threads while in use.
 */
public class DateFormatUtil {
	private Map<String, ConcurrentLinkedQueue<SimpleDateFormat> > dateFormatMap;
	private static DateFormatUtil instance;
	public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	public DateFormatUtil(){
		//note, there is a potential race condition here if multiple threads add a new pattern simultaneously!
		dateFormatMap = Collections.synchronizedMap(new HashMap<String, ConcurrentLinkedQueue<SimpleDateFormat>>());		
	}
	
	/**
	 * format a date string in the default locale.
	 * @param pattern
	 * @param dateString
	 * @return
	 */
	public static String format(String pattern, String dateString){
		return format(pattern, dateString, Locale.getDefault());
	}
	
	/**
	 * format a date string in the passed locale.
	 * @param pattern
	 * @param dateString
	 * @param locale
	 * @return
	 */
	static public String format(String pattern, String dateString, Locale locale){
		// SimpleDateFormat.format(Object) rejects a String with IllegalArgumentException, so
		// the string is first parsed with DATE_FORMAT and the date then formatted.
		return format(pattern, parse(DATE_FORMAT, dateString, locale), locale);
	}
	
	/**
	 * format a date in the default locale.
	 * @param pattern
	 * @param date
	 * @return
	 */
	public static String format(String pattern, Date date){
		return format(pattern, date, Locale.getDefault());
	}
	
	/**
	 * format a date in the passed locale.
	 * @param pattern
	 * @param date
	 * @param locale
	 * @return
	 */
	static public String format(String pattern, Date date, Locale locale){
		SimpleDateFormat format = getInstance().checkOut(pattern, locale);
		String ret = null;
		try{
			ret = format.format(date);
		}finally{
			getInstance().checkIn(pattern, locale, format);
		}
		return ret;
	}
	
	static private DateFormatUtil getInstance(){
		if(instance == null){
			instance = new DateFormatUtil();
		}
		return instance;
	}
	
	/**
	 * Pools are keyed by pattern and locale, so a pooled format is only handed out for the
	 * pattern and locale it was built for.
	 */
	private SimpleDateFormat checkOut(String pattern, Locale locale){
		String key = poolKey(pattern, locale);
		ConcurrentLinkedQueue<SimpleDateFormat> dateFormatList = dateFormatMap.get(key);
		if(dateFormatList == null){
			dateFormatList = new ConcurrentLinkedQueue<SimpleDateFormat>();
			//there is a potential race condition here.  If two threads 
			//hit this code at the same time for the same pattern, it's possible
			//that one could add the format after the other is added.   
			dateFormatMap.put(key, dateFormatList);
		}
		SimpleDateFormat dateFormat = dateFormatList.poll();
		if(dateFormat == null){
			dateFormat = new SimpleDateFormat(pattern, locale);
			// Every pooled format uses GMT, which matches the literal 'Z' in DATE_FORMAT.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return dateFormat;
	}
	
	/**
	 * parse a dateString to a date object
	 * @param pattern
	 * @param dateString
	 * @return
	 */
	static public Date parse(String pattern, String dateString){
		return parse(pattern, dateString, Locale.getDefault());
	}
	
	/**
	 * parse a dateString to a date object 
	 * @param pattern
	 * @param dateString
	 * @param locale
	 * @return
	 */
	static public Date parse(String pattern,String dateString, Locale locale){
		SimpleDateFormat format = getInstance().checkOut(pattern, locale);
		// This is a reference comparison, so the fix-up only runs when the caller passes the
		// DATE_FORMAT field itself. It turns "...:09Z" into "...:09.000Z" so seconds-only
		// timestamps still parse.
		if(DATE_FORMAT == pattern && dateString.matches("[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]T[0-9][0-9]:[0-9][0-9]:[0-9][0-9]Z")){
			//oops the server just returned us bad date string like 2010-04-22T11:55:09Z
			dateString = dateString.replaceAll(":([0-9][0-9])Z", ":$1.000Z");
		}
		try {
			return format.parse(dateString);
		} catch (ParseException e) {
			Activator.LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}finally{
			getInstance().checkIn(pattern, locale, format);
		}
		// An unparseable string is logged and falls back to the current time instead of throwing.
		return new Date();
	}
	
	private static String poolKey(String pattern, Locale locale){
		return pattern + "\0" + locale;
	}
	
	private void checkIn(String pattern, Locale locale, SimpleDateFormat format){
		ConcurrentLinkedQueue<SimpleDateFormat> dateFormatList = dateFormatMap.get(poolKey(pattern, locale));
		if(dateFormatList == null){
			Activator.LOGGER.log(Level.SEVERE, "Unable to check in date format");
		}else{
			dateFormatList.add(format);
		}
	}
}
