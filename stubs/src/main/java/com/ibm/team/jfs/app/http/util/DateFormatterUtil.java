/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): date texts.
 */
package com.ibm.team.jfs.app.http.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatterUtil {

	private DateFormatterUtil() {
	}

	/** The date as an XML Schema dateTime in UTC, e.g. 2011-03-04T05:06:07.089Z. */
	public static String formatTimeXSD(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return format.format(date);
	}
}
