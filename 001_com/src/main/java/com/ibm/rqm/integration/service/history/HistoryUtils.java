/*
 * Builds HTML-escaped change entries and change events for history, and adds small text and
 * collection helpers. String entries all pass through one private method that turns nulls into
 * empty strings, returns null for unchanged values and escapes before building. Events pass
 * through another private method that escapes their content unless the unescaped variant is used.
 * The print helpers write change logs as plain text to standard output.
 */
package com.ibm.rqm.integration.service.history;

import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.common.history.dto.ChangeEvent;
import com.ibm.rqm.integration.common.history.dto.ChangeEventType;
import com.ibm.rqm.integration.common.history.dto.ChangeLog;
import com.ibm.rqm.integration.common.history.dto.HistoryFactory;
import com.ibm.team.repository.common.IAuditable;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;

@SuppressWarnings("boxing")
public class HistoryUtils {
	
	public static final String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * Values are converted only when non-null, so an unset attribute on either side becomes an
	 * empty value. If both sides render to the same string, the result is null.
	 */
	public static ChangeEntry createChangeEntry(EObject eObject1, EObject eObject2, EAttribute attribute) {
		Object value1 = eObject1.eGet(attribute);
		Object value2 = eObject2.eGet(attribute);
		return doCreateEntry(attribute.getName(), value1 != null ? resolveString(value1) : null, value2 != null ? resolveString(value2) : null);
	}

	/**
	 * The value must be non-null, because toString is called on it directly. Timestamps use the
	 * default locale's medium date and time format.
	 */
	public static String resolveString(Object value) {
		if (value instanceof Timestamp)
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(value);
		else
			return value.toString();
	}
	
	@SuppressWarnings("unused")
	public static ChangeEvent createChangeEventUnescaped(ChangeEventType eventType, String eventContent) {
		return doCreateChangeEvent(eventType, eventContent, null, false);
	}
	
	public static ChangeEvent createChangeEvent(ChangeEventType eventType, String eventContent) {
		return createChangeEvent(eventType, eventContent, null);
	}
	
	public static ChangeEvent createChangeEvent(ChangeEventType eventType, String eventContent, String eventName) {
		return doCreateChangeEvent(eventType, eventContent, eventName, true);
	}
	
	/**
	 * Only the content is escaped; the name is stored as given.
	 */
	private static ChangeEvent doCreateChangeEvent(ChangeEventType eventType, String eventContent, String eventName, boolean escapeHtml) {
		ChangeEvent changeEvent = HistoryFactory.eINSTANCE.createChangeEvent();
		if (eventName != null)
			changeEvent.setName(eventName);
		changeEvent.setEventType(eventType);
		eventContent = escapeHtml ? StringEscapeUtils.escapeHtml(eventContent) : eventContent;
		changeEvent.setEvent(eventContent);
		return changeEvent;
	}

	public static ChangeEntry doCreateEntry(String name, String oldValue, String newValue) {
		return doCreateEntry(name, oldValue, newValue, true);
	}
	
	@SuppressWarnings("unused")
	public static ChangeEntry doCreateEntryUnescaped(String name, String oldValue, String newValue) {
		return doCreateEntry(name, oldValue, newValue, false);
	}
	
	/**
	 * Comparison happens before escaping, so "a<b" against "a<b" returns null. Old null with new
	 * "a<b" gives no old value and the new value "a&lt;b". The name is always escaped, even when
	 * escapeContent is false, and empty values are stored as null rather than "".
	 */
	private static ChangeEntry doCreateEntry(String name, String oldValue, String newValue, boolean escapeContent) {
		if (oldValue == null) {
			oldValue = EMPTY_STRING;
		}
		if (newValue == null) {
			newValue = EMPTY_STRING;
		}
		if (newValue.equals(oldValue)) {
			return null;
		}
		if (escapeContent) {
			oldValue = StringEscapeUtils.escapeHtml(oldValue);
			newValue = StringEscapeUtils.escapeHtml(newValue);		
		}
		
		ChangeEntry entry = HistoryFactory.eINSTANCE.createChangeEntry();
		name = StringEscapeUtils.escapeHtml(name);
		entry.setName(name);
		entry.setOldValue((oldValue != null && oldValue.length() > 0) ? oldValue : null);
		entry.setNewValue((newValue != null && newValue.length() > 0) ? newValue : null);
		return entry;
	}
	
	/**
	 * The value -1 means unset and is stored as "", not null, so 3 to -1 gives old "3" and new "".
	 * Neither the name nor the values are escaped here.
	 */
	public static ChangeEntry doCreateEntry(String name, int oldValue, int newValue) {
		if (oldValue == newValue) {
			return null;
		}
		ChangeEntry entry = HistoryFactory.eINSTANCE.createChangeEntry();
		entry.setName(name);
		entry.setOldValue(oldValue != -1 ? Integer.toString(oldValue) : EMPTY_STRING);
		entry.setNewValue(newValue != -1 ? Integer.toString(newValue) : EMPTY_STRING);
		return entry;
	}
	
	public static void printHistory(ChangeLog[] changeLog) {
		StringBuilder buffer = new StringBuilder();
		for (ChangeLog log : changeLog) {
			buffer.append(getChangeLogBuffer(log) + "\n");
		}
		System.out.println(buffer.toString());
	}

	private static StringBuilder getChangeLogBuffer(ChangeLog log) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(log.getModifiedBy() + " on " + log.getModifiedDate() + "\n");
		buffer.append("---------------------------------------\n");
		for (ChangeEntry entry : log.getChangeEntries()) {
			buffer.append(getChangeEntryBuffer(entry));
		}
		for (ChangeEvent event : log.getChangeEvents()) {
			buffer.append(event.getEventType() + " " + event.getEvent() + "\n");
		}
		return buffer;
	}

	/**
	 * A null old value prints only the new value. A null new value prints "[Unset]" with no
	 * newline of its own, so the entry ends on the single trailing newline.
	 */
	private static StringBuilder getChangeEntryBuffer(ChangeEntry entry) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(entry.getName() + ": ");
		if (entry.getOldValue() == null) {
			buffer.append("\t" + entry.getNewValue() + "\n");
		} else if (entry.getNewValue() == null) {
			buffer.append("\t[Unset]");
		} else {
			buffer.append("\tOld Value: " + entry.getOldValue() + "\n");
			buffer.append("\tNew Value: " + entry.getNewValue() + "\n");
		}
		buffer.append("\n");
		return buffer;
	}

	public static String removeHtml(String htmlText) {
		if (htmlText != null) {
			// The non-greedy match removes each tag separately, so "<b>x</b>" becomes "x" instead
			// of losing everything between the first "<" and the last ">".
			return htmlText.replaceAll("\\<.*?>", "");
		} else {
			return EMPTY_STRING;
		}
	}
	
	/**
	 * For example, "<b> & c" escapes to "&lt;b&gt; &amp; c", and the ampersand step then turns it
	 * into "&lt;b&gt; & c". Null is returned as null.
	 */
	public static String encodeHTMLTags(String text) {
		if (text != null) {
			text = StringEscapeUtils.escapeHtml(text);
			// Ampersands are left raw, so existing entities such as "&lt;" come through unchanged.
			text = text.replace("&amp;", "&");
		}
		return text;
	}
	
	/**
	 * Set semantics apply: duplicates collapse, order is lost, and matching relies on the
	 * elements' equals and hashCode.
	 */
	public static Collection<IAuditable> intersection(Collection<IAuditable> c1, Collection<IAuditable> c2) {
		Set<IAuditable> result = new HashSet<IAuditable>(c1);
		result.retainAll(new HashSet<IAuditable>(c2));
		return result;
	}
	
	/**
	 * Keeps the last maxResults elements, and -1 means no limit. With 10 elements and maxResults
	 * 3, the result is subList(7, 10). A limit larger than the list is clamped to index 0, so the
	 * whole list is kept. The result is a view backed by the given list.
	 */
	public static List<IAuditable> limitResult(List<IAuditable> list, int maxResults) {
		if (maxResults == -1) {
			return list;
		} else {
			int startIndex = list.size() - maxResults;
			if (startIndex < 0) {
				startIndex = 0;
			}
			return list.subList(startIndex, list.size());
		}
	}
	
	/**
	 * Null or blank input is returned unchanged. Otherwise the text is wrapped between a
	 * left-to-right embedding (U+202A) and a pop of directional formatting (U+202C), followed by a
	 * left-to-right mark (U+200E).
	 */
	public static String addUCC(String str) {
		if (str == null || str.trim().isEmpty()) {
			return str;
		}
		return new StringBuilder(Character.toString('\u202a')).append(str).append(Character.toString('\u202c')).append(Character.toString('\u200e')).toString();
	}
}
