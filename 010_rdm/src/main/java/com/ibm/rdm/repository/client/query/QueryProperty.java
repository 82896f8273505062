package com.ibm.rdm.repository.client.query;

import com.ibm.icu.text.Collator;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A property of the resources a query returns, named by its id. It turns the text the server
 * sends into a value, orders entries by that value and groups them.
 */
public class QueryProperty<T> {

	protected String id;

	public QueryProperty(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * A virtual property is not asked of the server; its value is worked out on the client in
	 * captureVirtual.
	 */
	boolean isVirtual() {
		return false;
	}

	void captureVirtual(ResultSet results) {
	}

	/**
	 * The value as text; subclasses turn it into their value type.
	 */
	@SuppressWarnings("unchecked")
	T parseValue(ResultSet results, String value) {
		// Subclasses whose T is not String must override this. The cast is not checked at run
		// time.
		return (T) value;
	}

	/**
	 * Entries without a value sort first; values that are not comparable keep their order.
	 */
	@SuppressWarnings("unchecked")
	int compare(Entry e1, Entry e2) {
		Object v1 = e1.getProperty(this);
		Object v2 = e2.getProperty(this);
		// The identity check also covers the case where both values are null.
		if (v1 == v2)
			return 0;
		if (v1 == null)
			return -1;
		if (v2 == null)
			return 1;
		if (v1 instanceof String && v2 instanceof String)
			return Collator.getInstance().compare((String) v1, (String) v2);
		if (v1 instanceof Comparable)
			return ((Comparable<Object>) v1).compareTo(v2);
		// Collections.sort is stable, so returning 0 keeps such entries in the order they came in.
		return 0;
	}

	/**
	 * Puts the entries into groups of equal value, each sorted by the remaining sort properties,
	 * and orders the groups by their display value.
	 */
	void group(ResultSet results, QueryProperty[] sortBy) {
		// The LinkedHashMap keeps groups in first-seen order, which ties in the group sort keep.
		// Null is a valid key, so entries without a value share one group.
		Map<Object, EntryGroup> groups = new LinkedHashMap<Object, EntryGroup>();
		for (Entry entry : results.getEntries()) {
			Object value = entry.getProperty(this);
			EntryGroup group = groups.get(value);
			if (group == null) {
				group = new EntryGroup(value, getDisplayValue(value));
				groups.put(value, group);
			}
			group.addEntry(entry);
		}
		List<EntryGroup> list = new ArrayList<EntryGroup>(groups.values());
		// Without sort properties, each group keeps its entries in result set order.
		if (sortBy != null && sortBy.length > 0) {
			ResultsComparator comparator = new ResultsComparator(sortBy);
			for (EntryGroup group : list) {
				Collections.sort(group.entries, comparator);
			}
		}
		Collections.sort(list, new EntryGroupComparator());
		results.setGroups(list);
	}

	protected String getDisplayValue(Object value) {
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	public String toString() {
		return id;
	}

	public static QueryProperty<String> newStringProperty(String id) {
		return new StringProperty(id);
	}

	/**
	 * Dates come as xsd:dateTime, e.g. "2009-03-12T10:15:30.123Z" or with an offset "+01:00";
	 * returns null for text that is no such date.
	 */
	public static Date parseDate(String value) {
		if (value == null)
			return null;
		String text = value.trim();
		if (text.endsWith("Z")) { //$NON-NLS-1$
			// SimpleDateFormat's Z pattern takes an RFC 822 offset, so a trailing 'Z' becomes
			// +0000.
			text = text.substring(0, text.length() - 1) + "+0000"; //$NON-NLS-1$
		} else if (text.length() > 6 && text.charAt(text.length() - 3) == ':'
				&& (text.charAt(text.length() - 6) == '+' || text.charAt(text.length() - 6) == '-')) {
			// Drops the colon from the offset, e.g. 10:15:30+01:00 becomes 10:15:30+0100.
			text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
		}
		// Tried from most to least precise. A time with no offset, e.g. 2009-03-12T10:15:30, is
		// read as UTC.
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String pattern : patterns) {
			// A new format for each attempt, because a SimpleDateFormat keeps parse state and is
			// not to be shared across threads.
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

	public static class StringProperty extends QueryProperty<String> {
		public StringProperty(String id) {
			super(id);
		}
	}

	public static class URLProperty extends QueryProperty<URL> {
		public URLProperty(String id) {
			super(id);
		}

		URL parseValue(ResultSet results, String value) {
			if (value == null)
				return null;
			try {
				URL base = results == null ? null : results.getURL();
				return base == null ? new URL(value) : new URL(base, value);
			} catch (MalformedURLException e) {
				return null;
			}
		}

		int compare(Entry e1, Entry e2) {
			URL u1 = e1.getProperty(this);
			URL u2 = e2.getProperty(this);
			// Compares the URLs as text. A missing URL compares as "null".
			return String.valueOf(u1).compareTo(String.valueOf(u2));
		}
	}

	public static class DateProperty extends QueryProperty<Date> {
		public DateProperty(String id) {
			super(id);
		}

		Date parseValue(ResultSet results, String value) {
			return parseDate(value);
		}
	}

	/**
	 * The attribute values of one attribute group, by attribute name.
	 */
	public static class AttributesProperty extends QueryProperty<Map<String, String>> {
		public AttributesProperty(String id) {
			super(id);
		}

		public boolean equals(Object o) {
			// Equal by id, so two properties made for the same namespace count as the same
			// property.
			return o instanceof AttributesProperty && id.equals(((AttributesProperty) o).id);
		}

		public int hashCode() {
			return id.hashCode();
		}
	}

	/**
	 * The attribute types of one attribute group, by attribute name.
	 */
	public static class AttributeTypesProperty extends QueryProperty<Map<String, String>> {
		public AttributeTypesProperty(String id) {
			super(id);
		}

		public boolean equals(Object o) {
			// Never equals an AttributesProperty: the class differs, and the id carries the
			// "#types" suffix.
			return o instanceof AttributeTypesProperty && id.equals(((AttributeTypesProperty) o).id);
		}

		public int hashCode() {
			return id.hashCode();
		}
	}
}
