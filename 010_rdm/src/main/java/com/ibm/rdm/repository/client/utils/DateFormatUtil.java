package com.ibm.rdm.repository.client.utils;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps a pool of reusable date formats per pattern and locale, so a format instance is only ever
 * used by one caller at a time between checkOut and checkIn.
 */
public class DateFormatUtil {

	private static DateFormatUtil instance;
	private Map<String, ConcurrentLinkedQueue<SimpleDateFormat>> dateFormatMap = Collections.synchronizedMap(new HashMap<String, ConcurrentLinkedQueue<SimpleDateFormat>>());

	private static DateFormatUtil getInstance() {
		if (instance == null) {
			instance = new DateFormatUtil();
		}
		return instance;
	}

	/**
	 * Pools are keyed by pattern and locale, so a pooled format is only handed to a caller asking
	 * for the same pattern and locale.
	 */
	private SimpleDateFormat checkOut(String pattern, Locale locale) {
		
		String key = poolKey(pattern, locale);
		ConcurrentLinkedQueue<SimpleDateFormat> queue;
		queue = dateFormatMap.get(key);
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<SimpleDateFormat> ();
			dateFormatMap.put(key, queue);
		}
		SimpleDateFormat dateFormat = queue.poll();
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(pattern, locale);
		}
		return dateFormat;
	}

	public static Date parse(String pattern, String dateString, Locale locale) {
		SimpleDateFormat format = getInstance().checkOut(pattern, locale);
		try {
			return format.parse(dateString);
		} catch (ParseException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			// An unparsable string yields the current time rather than null or an exception;
			// callers cannot tell a failure from a real "now".
			return new Date();
		} finally {
			// Returning the format in finally keeps the pool filled even when parsing fails.
			getInstance().checkIn(pattern, locale, format);
		}
	}

	private static String poolKey(String pattern, Locale locale) {
		return pattern + "\0" + locale;
	}

	private void checkIn(String pattern, Locale locale, SimpleDateFormat format) {
		ConcurrentLinkedQueue<SimpleDateFormat> queue;
		queue = dateFormatMap.get(poolKey(pattern, locale));
		if (queue != null) {
			queue.add(format);
		} else {
			// Only reached if the pattern's queue was never created; the format is then dropped
			// instead of pooled.
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), "Unable to check in date format", null, 4); //$NON-NLS-1$
		}		
	}

	
}
