package com.ibm.rdm.repository.client.query.model.properties;

import com.ibm.icu.text.Collator;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.repository.client.query.model.EntryGroupComparator;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.ResultsComparator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A property of the resources a query returns: a predicate, by namespace and local name (the
 * id). It is asked for as "prefix:id", turns the text the server sends into a value, orders
 * entries by that value and groups them.
 */
public class QueryProperty<T> implements IQueryProperty<T> {

	/**
	 * The xsd:dateTime form the server writes dates in.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; //$NON-NLS-1$

	protected final QueryNamespace namespace;
	protected final String id;
	/**
	 * False unless it is set, so by default a property drops resources that lack it.
	 */
	private boolean optional;

	public QueryProperty(QueryNamespace namespace, String id) {
		this.namespace = namespace;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public QueryNamespace getQueryNamespace() {
		return namespace;
	}

	/**
	 * The name the property is asked for by, e.g. "dc:title".
	 */
	public String getQueryPropertyName() {
		return namespace == null ? id : namespace.getNamespaceVariable() + ':' + id;
	}

	/**
	 * An optional property does not drop resources that have no value for it from the results.
	 */
	public boolean isOptional() {
		return optional;
	}

	public QueryProperty<T> setOptional(boolean optional) {
		this.optional = optional;
		return this;
	}

	/**
	 * The value as text; subclasses turn it into their value type.
	 */
	@SuppressWarnings("unchecked")
	public T parseValue(Results results, String value) {
		// An unchecked cast with no conversion. A property whose type is not String must override
		// this.
		return (T) value;
	}

	/**
	 * The value when a second one arrives for the same resource: the later one, or for lists
	 * both lists joined.
	 */
	@SuppressWarnings("unchecked")
	public Object mergeValue(Object existing, Object value) {
		if (existing instanceof List && value instanceof List) {
			List<Object> merged = new ArrayList<Object>((List<Object>) existing);
			for (Object o : (List<Object>) value) {
				// Duplicates are left out and the order is kept. For example, [a,b] merged with
				// [b,c] gives [a,b,c].
				if (!merged.contains(o)) {
					merged.add(o);
				}
			}
			return merged;
		}
		return value;
	}

	/**
	 * The entry's value of this property, which compare and group work on.
	 */
	protected Object getValue(Entry entry) {
		return entry.getProperty(this);
	}

	/**
	 * Entries without a value sort first; strings by collation, other comparable values by their
	 * order.
	 */
	@SuppressWarnings("unchecked")
	public int compare(Entry e1, Entry e2) {
		Object v1 = getValue(e1);
		Object v2 = getValue(e2);
		// The same object, or both null, compares as equal.
		if (v1 == v2)
			return 0;
		if (v1 == null)
			return -1;
		if (v2 == null)
			return 1;
		// Strings are ordered by a Collator of the default locale.
		if (v1 instanceof String && v2 instanceof String)
			return Collator.getInstance().compare((String) v1, (String) v2);
		// Comparable values are compared directly only when v2 is of v1's class. Otherwise both
		// are compared as text.
		if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
			return ((Comparable<Object>) v1).compareTo(v2);
		return Collator.getInstance().compare(v1.toString(), v2.toString());
	}

	/**
	 * Puts the entries into groups of equal value, each sorted by the remaining sort properties,
	 * and orders the groups by their display value.
	 */
	public void group(Results results, QueryProperty[] sortBy) {
		// Groups keep the order in which their values are first seen. Entries without a value form
		// one group, shown as "".
		Map<Object, EntryGroup> groups = new LinkedHashMap<Object, EntryGroup>();
		for (Entry entry : results.getEntries()) {
			Object value = getValue(entry);
			EntryGroup group = groups.get(value);
			if (group == null) {
				group = new EntryGroup(value, getDisplayValue(value));
				groups.put(value, group);
			}
			group.addEntry(entry);
		}
		List<EntryGroup> list = new ArrayList<EntryGroup>(groups.values());
		if (sortBy != null && sortBy.length > 0) {
			ResultsComparator comparator = new ResultsComparator(sortBy);
			for (EntryGroup group : list) {
				group.sort(comparator);
			}
		}
		Collections.sort(list, new EntryGroupComparator());
		results.setGroups(list);
	}

	/**
	 * Puts the entries into groups of equal value, each sorted by the given sort properties in the
	 * given direction. Dates are grouped by time frame (today, yesterday, ...), newest first; other
	 * groups are ordered by their display value. With descending order the groups come in reverse.
	 */
	public void group(Results results, boolean ascending, QueryProperty[] sortBy) {
		Map<Object, EntryGroup> groups = new LinkedHashMap<Object, EntryGroup>();
		boolean timeFrames = false;
		for (Entry entry : results.getEntries()) {
			Object value = getValue(entry);
			if (value instanceof Date) {
				// A date is replaced by its time frame, so every date of the same frame falls into
				// one group.
				value = TimeFrame.of((Date) value);
				timeFrames = true;
			}
			EntryGroup group = groups.get(value);
			if (group == null) {
				group = new EntryGroup(value, getDisplayValue(value));
				groups.put(value, group);
			}
			group.addEntry(entry);
		}
		List<EntryGroup> list = new ArrayList<EntryGroup>(groups.values());
		if (sortBy != null && sortBy.length > 0) {
			// The same direction is used for the entries inside each group.
			ResultsComparator comparator = new ResultsComparator(sortBy, ascending);
			for (EntryGroup group : list) {
				group.sort(comparator);
			}
		}
		if (timeFrames) {
			Collections.sort(list, new Comparator<EntryGroup>() {
				public int compare(EntryGroup g1, EntryGroup g2) {
					return ordinal(g1.getCommonValue()) - ordinal(g2.getCommonValue());
				}

				private int ordinal(Object value) {
					// Groups that are not time frames, such as entries without a date, come after
					// earlier.
					return value instanceof TimeFrame ? ((TimeFrame) value).ordinal() : TimeFrame.values().length;
				}
			});
		} else {
			Collections.sort(list, new EntryGroupComparator());
		}
		if (!ascending) {
			// Reverses the group order, after the groups have been sorted.
			Collections.reverse(list);
		}
		results.setGroups(list);
	}

	/**
	 * How long ago a date is, from the start of today: today, yesterday, within the past week,
	 * within the past month, or earlier.
	 */
	public static enum TimeFrame {
		today, yesterday, pastWeek, pastMonth, earlier;

		/**
		 * The time frame of the date, as seen now.
		 */
		public static TimeFrame of(Date date) {
			// The start of today is in the default time zone. Dates after it, including future
			// ones, count as today.
			Calendar day = Calendar.getInstance();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			if (!date.before(day.getTime())) {
				return today;
			}
			day.add(Calendar.DAY_OF_YEAR, -1);
			if (!date.before(day.getTime())) {
				return yesterday;
			}
			// With today as March 15: yesterday means on or after March 14, and the past week
			// means on or after March 8.
			day.add(Calendar.DAY_OF_YEAR, -6);
			if (!date.before(day.getTime())) {
				return pastWeek;
			}
			// Goes back to today before subtracting the month, so the past month means on or after
			// February 15 for that example.
			day.add(Calendar.DAY_OF_YEAR, 7);
			day.add(Calendar.MONTH, -1);
			if (!date.before(day.getTime())) {
				return pastMonth;
			}
			return earlier;
		}
	}

	protected String getDisplayValue(Object value) {
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	public String toString() {
		return getQueryPropertyName();
	}

	/**
	 * Reads an xsd:dateTime such as "2009-03-12T10:15:30.123Z" or "2009-03-12T10:15:30+01:00";
	 * null for text that is no such date.
	 */
	/**
	 * Reads a date in the given pattern, e.g. "EEE, dd MMM yyyy kk:mm:ss z"; the time of the call
	 * for text that is not in the pattern.
	 */
	public static Date parseDate(String pattern, String value, Locale locale) {
		return DateFormatUtil.parse(pattern, value, locale);
	}

	/**
	 * SimpleDateFormat's Z reads only +hhmm. So a trailing Z becomes +0000 and +01:00 becomes
	 * +0100.
	 */
	public static Date parseDate(String value) {
		if (value == null)
			return null;
		String text = value.trim();
		if (text.endsWith("Z")) { //$NON-NLS-1$
			text = text.substring(0, text.length() - 1) + "+0000"; //$NON-NLS-1$
		} else if (text.length() > 6 && text.charAt(text.length() - 3) == ':'
				&& (text.charAt(text.length() - 6) == '+' || text.charAt(text.length() - 6) == '-')) {
			text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
		}
		// Tried in order: with milliseconds, without them, then without a zone, which is read as
		// UTC.
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String pattern : patterns) {
			// A new format for each attempt, since SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
			try {
				return format.parse(text);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	/**
	 * A property whose value is the text the server sends.
	 */
	public static class StringProperty extends QueryProperty<String> {
		/**
		 * Takes the id before the namespace, the reverse of the QueryProperty constructor.
		 */
		public StringProperty(String id, QueryNamespace namespace) {
			super(namespace, id);
		}
	}
}
