/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): date formats of HTTP
 * headers and of Atom/RDF timestamps.
 */
package com.ibm.team.jfs.app.http.util;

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
}
