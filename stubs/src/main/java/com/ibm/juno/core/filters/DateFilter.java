/*
 * Stand-in for com.ibm.juno.core.filters.DateFilter of a REST/serialization framework
 * which can't be had: filters that write dates as text in a fixed format and read them back.
 */
package com.ibm.juno.core.filters;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.ibm.juno.core.ClassMeta;
import com.ibm.juno.core.filter.PojoFilter;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.serializer.SerializeException;

public abstract class DateFilter extends PojoFilter<Date,String> {

	/** ISO 8601 date-time in UTC with the zone designator, e.g. 2012-01-01T12:30:45Z. */
	public static class ISO8601DTZ extends DateFilter {
		public ISO8601DTZ() {
			super("yyyy-MM-dd'T'HH:mm:ssXXX");
		}
	}

	// Forms read back: with or without seconds/milliseconds, with Z or an offset; no zone means UTC.
	private static final String[] READ_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

	private final String pattern;

	protected DateFilter(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String filter(Date d) throws SerializeException {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	@Override
	public Date unfilter(String s, ClassMeta<?> hint) throws ParseException {
		if (s == null || s.isEmpty())
			return null;
		for (String p : READ_PATTERNS) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length())
				return d;
		}
		throw new ParseException("Invalid ISO 8601 date ''{0}''", s);
	}
}
