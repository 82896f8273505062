package com.ibm.rdm.fronting.server.common.util;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.ULocale;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Utility for formatting and parsing dates, keeping pooled SimpleDateFormat instances per format
 * and time zone because SimpleDateFormat is not thread-safe.
 */
public class DateFormatUtil {

	private static DateFormatUtil instance;

	public static final String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	public static final String RFC822_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
	public static final String RFC3339_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String RFC850_DATE_FORMAT = "EEEE, dd-MMM-yy HH:mm:ss z";
	public static final String ANSIC_DATE_FORMAT = "EEE MMM d HH:mm:ss yyyy";
	public static final String XML_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String XSD_DATETIME_FORMAT_TEMPLATE = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final String US_INFORMAL_DATETIME_FORMAT_TEMPLATE_1 = "MMM dd, yyyy hh:mm:ss aa zzz";
	public static final String XSD_DATE_FORMAT_TEMPLATE = "yyyy-MM-dd";
	public static final String US_INFORMAL_TIME_FORMAT_TEMPLATE_1 = "hh:mm:ss aa zzz";
	public static final String XSD_TIME_FORMAT_TEMPLATE = "HH:mm:ss";

	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	public static final String JFS_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Order matters: getStandardDate returns the first pattern that parses, so more specific
	 * patterns come before looser ones.
	 */
	public static final String[] DATE_FORMATS = { XSD_DATETIME_FORMAT_TEMPLATE, JFS_UTC_FORMAT, DATE_FORMAT, ISO8601_DATE_FORMAT, RFC822_DATE_FORMAT, RFC850_DATE_FORMAT, US_INFORMAL_DATETIME_FORMAT_TEMPLATE_1, XML_DATE_FORMAT, ANSIC_DATE_FORMAT, XSD_DATE_FORMAT_TEMPLATE, US_INFORMAL_TIME_FORMAT_TEMPLATE_1, XSD_TIME_FORMAT_TEMPLATE };

	public static final int[] FormatStyles = { DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT };

	/**
	 * Each queue holds formatters not currently checked out; a formatter is taken off with poll
	 * and returned after use so no two threads share one.
	 */
	private Map<String, ConcurrentLinkedQueue<SimpleDateFormat>> dateFormatMap = Collections.synchronizedMap(new HashMap<String, ConcurrentLinkedQueue<SimpleDateFormat>>());

	public static String format(String format, String dateStr) {
		return format(format, dateStr, Locale.getDefault());
	}

	public static String format(String format, String dateStr, Locale locale) {
		return format(format, dateStr, locale, null);
	}

	public static String format(String format, String dateStr, Locale locale, TimeZone timeZone) {
		// The text is read by getDateTime before a pooled formatter is checked out for the Date.
		return format(format, getDateTime(dateStr, locale), locale, timeZone);
	}

	public static String format(String format, Date date) {
		return format(format, date, Locale.getDefault(), null);
	}

	public static String format(String format, Date date, TimeZone timeZone) {
		return format(format, date, Locale.getDefault(), timeZone);
	}

	public static String formatWithTimezoneFromDate(String format, Date date, Locale locale) {
		String dateFormatted;
		// Picks the first zone ID whose raw offset equals the date's offset; getTimezoneOffset is
		// in minutes west of UTC, so for example 300 is looked up as 300 ms, not as UTC-5.
		String[] tzIDs = TimeZone.getAvailableIDs(date.getTimezoneOffset());
		if (tzIDs.length > 0 && TimeZone.getTimeZone(tzIDs[0]) != null)
			dateFormatted = format(format, date, locale, TimeZone.getTimeZone(tzIDs[0]));
		else
			dateFormatted = format(format, date);
		return dateFormatted;
	}

	public static String format(String format, Date date, Locale locale, TimeZone timeZone) {
		SimpleDateFormat dateFormatter = getInstance().checkOut(format, locale, timeZone);
		String dateFormatted = null;
		try {
			dateFormatted = dateFormatter.format(date);
		} finally {
			getInstance().checkIn(format, timeZone, dateFormatter);
		}
		return dateFormatted;
	}

	public static String format(String format, Date date, Locale locale) {
		return format(format, date, locale, null);
	}

	/**
	 * Lazy creation is unsynchronized; two threads may each create an instance, each with its own
	 * pool.
	 */
	private static DateFormatUtil getInstance() {
		if (instance == null) {
			instance = new DateFormatUtil();
		}
		return instance;
	}

	private SimpleDateFormat checkOut(String format, Locale locale) {
		return checkOut(format, locale, null);
	}

	/**
	 * The pool key combines format and zone, but the locale is not part of it, so a pooled
	 * formatter may carry the locale of whichever caller created it.
	 */
	private SimpleDateFormat checkOut(String format, Locale locale, TimeZone timeZone) {
		SimpleDateFormat dateFormatter = null;
		String key = buildKey(format, timeZone);
		ConcurrentLinkedQueue<SimpleDateFormat> localeDateFormatters = dateFormatMap.get(key);
		if (localeDateFormatters == null) {
			localeDateFormatters = new ConcurrentLinkedQueue<SimpleDateFormat>();
			dateFormatMap.put(key, localeDateFormatters);
		}
		dateFormatter = localeDateFormatters.poll();
		if (dateFormatter == null) {
			// Only formatters built with an explicit zone are made strict; with a null zone the
			// default lenient parsing applies.
			dateFormatter = new SimpleDateFormat(format, locale);
			if (timeZone != null) {
				dateFormatter.setTimeZone(timeZone);
				dateFormatter.setLenient(false);
			}
		}
		return dateFormatter;
	}

	public static Date parse(String format, String dateStr) {
		return parse(format, dateStr, Locale.getDefault(), TimeZone.getDefault());
	}

	public static Date parse(String format, String dateStr, TimeZone timeZone) {
		return parse(format, dateStr, Locale.getDefault(), timeZone);
	}

	public static Date parse(String format, String dateStr, Locale locale, TimeZone timeZone) {
		SimpleDateFormat dateFormatter = getInstance().checkOut(format, locale, timeZone);
		Date dateParsed = null;
		try {
			// On a parse failure the current time is returned instead of an error; use
			// parseNoDefault to get the ParseException.
			dateParsed = dateFormatter.parse(dateStr);
		} catch (ParseException e) {
			// ignore, we use now as default.
			dateParsed = new Date();
		} finally {
			getInstance().checkIn(format, timeZone, dateFormatter);
		}
		return dateParsed;
	}

	public static Date parseNoDefault(String format, String dateStr, Locale locale, TimeZone timeZone) throws ParseException {
		SimpleDateFormat dateFormatter = getInstance().checkOut(format, locale, timeZone);
		Date dateParsed = null;
		try {
			dateParsed = dateFormatter.parse(dateStr);
		} finally {
			getInstance().checkIn(format, timeZone, dateFormatter);
		}
		return dateParsed;
	}

	private void checkIn(String format, TimeZone timeZone, SimpleDateFormat dateFormatter) {
		// Looks up by the bare format, while checkOut stores under the "format|zone" key, so the
		// lookup depends on those two strings matching.
		ConcurrentLinkedQueue<SimpleDateFormat> localeDateFormatters = dateFormatMap.get(format);
		if (localeDateFormatters == null) {
			return; // we don't check in.
		}
		localeDateFormatters.add(dateFormatter);
	}

	private String buildKey(String format, TimeZone timeZone) {
		// Example: format "yyyy-MM-dd" with a null zone gives the key "yyyy-MM-dd|null".
		StringBuilder builder = new StringBuilder(String.valueOf(format));
		builder.append("|").append(timeZone);
		return builder.toString();
	}

	/**
	 * getDateTime
	 * 
	 * This handles mulitple different date formats. It tries the known formats first. If those do not work,
	 * it tries the locale-specific parsers for date/time, then another locale of the same language.
	 */
	public static Date getDateTime(String dateStr, Locale locale) {
		return getDateTime(dateStr, locale, true);
	}

	private static Date getDateTime(String dateStr, Locale locale, boolean tryOtherLocale) {
		Date date = getStandardDate(dateStr, locale);
		if (date != null) {
			return date;
		}
		for (int dateStyle : FormatStyles) {
			for (int timeStyle : FormatStyles) {
				DateFormat dateFormatter = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
				try {
					return dateFormatter.parse(dateStr);
				} catch (ParseException e) {
					// ignore parse issue
				}
			}
		}

		// Only the first other locale of the same language is tried, and only with its own
		// formats (it does not go on to further locales); its result is returned even if null. A language missing from the map makes get return null and the
		// loop throws.
		for (Locale otherLocale : tryOtherLocale ? LANGUAGE_TO_LOCALE.get(locale.getLanguage()) : Collections.<Locale>emptyList()) {
			if (otherLocale.equals(locale)) {
				continue;
			}
			return getDateTime(dateStr, otherLocale, false);
		}

		return null;
	}

	/**
	 * getDate
	 * 
	 * This handles mulitple different date formats. It tries the known formats first. If those do not work, it
	 * tries the locale-specific parsers for just date, then another locale of the same language.
	 */
	public static Date getDate(String dateStr, Locale locale) {
		return getDate(dateStr, locale, true);
	}

	private static Date getDate(String dateStr, Locale locale, boolean tryOtherLocale) {
		Date date = getStandardDate(dateStr, locale);
		if (date != null) {
			return date;
		}
		for (int dateStyle : FormatStyles) {
			DateFormat dateFormatter = DateFormat.getDateInstance(dateStyle, locale);
			try {
				return dateFormatter.parse(dateStr);
			} catch (ParseException e) {
				// ignore this parse issue
			}
		}
		for (Locale otherLocale : tryOtherLocale ? LANGUAGE_TO_LOCALE.get(locale.getLanguage()) : Collections.<Locale>emptyList()) {
			if (otherLocale.equals(locale)) {
				continue;
			}
			return getDate(dateStr, otherLocale, false);
		}
		return null;
	}

	/**
	 * getTime
	 * 
	 * This handles mulitple different date formats. It tries the known formats first. If those do not work, it
	 * tries the locale-specific parsers for just time, then another locale of the same language.
	 */
	public static Date getTime(String dateStr, Locale locale) {
		return getTime(dateStr, locale, true);
	}

	private static Date getTime(String dateStr, Locale locale, boolean tryOtherLocale) {
		Date date = getStandardDate(dateStr, locale);
		if (date != null) {
			return date;
		}
		for (int timeStyle : FormatStyles) {
			DateFormat dateFormatter = DateFormat.getTimeInstance(timeStyle, locale);
			try {
				return dateFormatter.parse(dateStr);
			} catch (ParseException e) {
				// ignore this parse issue
			}
		}
		for (Locale otherLocale : tryOtherLocale ? LANGUAGE_TO_LOCALE.get(locale.getLanguage()) : Collections.<Locale>emptyList()) {
			if (otherLocale.equals(locale)) {
				continue;
			}
			return getTime(dateStr, otherLocale, false);
		}
		return null;
	}

	/**
	 * Each pattern gets a fresh strict formatter in the default locale and zone (UTC for patterns
	 * ending in a literal 'Z'); the locale argument is not used.
	 */
	private static Date getStandardDate(String dateStr, Locale locale) {
		for (String potentialFmt : DATE_FORMATS) {
			try {
				SimpleDateFormat fmt = new SimpleDateFormat(potentialFmt);
				if (potentialFmt.endsWith("'Z'")) {
					fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				fmt.setLenient(false);
				return fmt.parse(dateStr);
			} catch (Exception e) {
				// ignore
			}
		}
		return null;
	}

	private static final Map<String, List<Locale>> LANGUAGE_TO_LOCALE;

	static {
		Map<String, List<Locale>> languageToLocale = new HashMap<String, List<Locale>>();
		// Group all ICU locales by language
		for (ULocale locale : ULocale.getAvailableLocales()) {
			String language = locale.getLanguage();
			List<Locale> locales = languageToLocale.get(language);
			if (locales == null) {
				locales = new ArrayList<Locale>();
				languageToLocale.put(language, locales);
			}
			locales.add(locale.toLocale());
		}
		LANGUAGE_TO_LOCALE = Collections.unmodifiableMap(languageToLocale);
	}

}
