/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): date formats of HTTP
 * headers and of Atom/RDF timestamps.
 */
package com.ibm.team.jfs.app.http.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private DateUtil() {
	}

	/** The HTTP date form (RFC 822/1123) in GMT, e.g. "Thu, 01 Jan 1970 00:00:00 GMT". */
	public static String formatTimeRFC822(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(GMT);
		return format.format(date);
	}

	/** The RFC 3339 form in UTC with milliseconds, e.g. "1970-01-01T00:00:00.000Z". */
	public static String formatTimeRFC3339(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(GMT);
		return format.format(date);
	}

	/** The ISO 8601 form in UTC with milliseconds, e.g. "1970-01-01T00:00:00.000Z". */
	public static String formatTimeISO8601(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
		format.setTimeZone(GMT);
		return format.format(date);
	}

	/**
	 * Reads an ISO 8601 date-time with a zone ("Z" or an offset such as "+02:00"), with or without
	 * milliseconds, e.g. "1970-01-01T00:00:00.000Z" or "1970-01-01T02:00:00+02:00".
	 */
	public static Timestamp parseTimeISO8601(String value) throws ParseException {
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX" };
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(value, position);
			if (date != null && position.getIndex() == value.length()) {
				return new Timestamp(date.getTime());
			}
		}
		throw new ParseException("Not an ISO 8601 date-time: " + value, 0);
	}
}
