package com.ibm.rdm.repository.client.query;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A condition on a date property, written as an xs:dateTime comparison.
 */
public class DateParameter extends QueryParameter<Date> {

	public DateParameter(String id) {
		super(id);
	}

	/**
	 * The date as xsd:dateTime in UTC, e.g. "2009-03-12T10:15:30.000+0000".
	 */
	public static String formattedDate(Date date) {
		// A new format is made on each call, since SimpleDateFormat is not thread safe and this
		// method is static.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); //$NON-NLS-1$
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return format.format(date);
	}

	protected String valueToString(Date value) {
		return formattedDate(value);
	}

	/**
	 * Casting the stored text to xs:dateTime makes the comparison by time instant rather than by
	 * string.
	 */
	protected String getXQueryPath() {
		return super.getXQueryPath() + "/xs:dateTime(.)"; //$NON-NLS-1$
	}

	protected String toXQueryValue(Date value) {
		// The literal needs the colon form from xsdDate; valueToString, used in URI queries, keeps
		// "+0000".
		return "xs:dateTime(\"" + xsdDate(value) + "\")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * xs:dateTime wants a colon in the zone offset: "+0000" becomes "+00:00".
	 */
	static String xsdDate(Date date) {
		String s = formattedDate(date);
		// Example: "2009-03-12T10:15:30.000+0000" becomes "2009-03-12T10:15:30.000+00:00". Since
		// the zone is always UTC, the last two characters are always "00".
		return s.substring(0, s.length() - 2) + ':' + s.substring(s.length() - 2);
	}
}
