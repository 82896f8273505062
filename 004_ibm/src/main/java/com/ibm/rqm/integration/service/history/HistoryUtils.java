package com.ibm.rqm.integration.service.history;

import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.common.history.dto.ChangeEvent;
import com.ibm.rqm.integration.common.history.dto.ChangeEventType;
import com.ibm.rqm.integration.common.history.dto.ChangeLog;
import com.ibm.rqm.integration.common.history.dto.HistoryFactory;
import com.ibm.team.repository.common.IAuditableHandle;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;

/**
 * A utility class for common back end functions implementation.
 */
public class HistoryUtils {

	public static final String EMPTY_STRING = ""; //$NON-NLS-1$

    /**
     * Creates a ChangeEntry object with the old and new values from an artifact and a corresponding EAttibute value.
     *
     * @param originalArtifact The original artifact. <b>Must not be <code>null</code></b>
     * @param modifiedArtifact The modified artifact. <b>Must not be <code>null</code></b>
     * @param value the EAttibute value
     *
     * @return A new ChangeEntry
     */
    public static ChangeEntry createChangeEntry(EObject originalArtifact,EObject modifiedArtifact, EAttribute value) {
        // Both artifacts must be non-null; the attribute values themselves may be null and are
        // passed on as null.
        Object originalAttribute = originalArtifact.eGet(value);
        Object modifiedAttribute = modifiedArtifact.eGet(value);

        return doCreateEntry(value.getName(), originalAttribute == null ? null : resolveString(originalAttribute), modifiedAttribute == null ? null
            : resolveString(modifiedAttribute));
    }

    /**
     * Returns a human readable String value for the object passed.
     *
     * @param attribute the object
     * @return the human readable String
     */
    public static String resolveString(Object attribute) {
        if (attribute instanceof java.sql.Timestamp) {
            // Timestamps are formatted with the default locale at MEDIUM date and time style, so
            // output differs between locales. Other values use toString() and must not be null.
            return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                java.text.DateFormat.MEDIUM).format(attribute);
        }

        return attribute.toString();
    }

    /**
     * Creates a change event without escaping the value.
     *
     * @param type
     * @param value
     * @return the new ChangeEvent
     */
    public static ChangeEvent createChangeEventUnescaped(ChangeEventType type, String value) {
        return doCreateChangeEvent(type, value, null, false);
    }

    /**
     * Creates a change event with an HTML-escaped value.
     *
     * @param type
     * @param value
     * @return the new ChangeEvent
     */
    public static ChangeEvent createChangeEvent(ChangeEventType type, String value) {
        return createChangeEvent(type, value, null);
    }

    /**
     * Creates a named change event with an HTML-escaped value.
     *
     * @param type
     * @param value
     * @param eventName event name string that is NOT wrapped inside <event> tag, can be null
     * @return the new ChangeEvent
     */
    public static ChangeEvent createChangeEvent(ChangeEventType type, String value, String eventName) {
        return doCreateChangeEvent(type, value, eventName, true);
    }

    /**
     * Creates a change event, optionally escaping the value.
     *
     * @param type
     * @param value
     * @param eventName
     * @return the new ChangeEvent
     */
    private static ChangeEvent doCreateChangeEvent(ChangeEventType type, String value, String eventName, boolean escapeValue) {
        // The event name is stored as given and is never HTML-escaped, unlike the value.
        ChangeEvent ce = HistoryFactory.eINSTANCE.createChangeEvent();
        if (eventName != null) {
            ce.setName(eventName);
        }

        ce.setEventType(type);
        // escape any HTML chars
        value = escapeValue ? StringEscapeUtils.escapeHtml(value) : value;
        ce.setEvent(value);

        return ce;
    }


    /**
     * Method used to compare two values, the original value and the modified value.
     *
     * @param name
     * @param oValue
     * @param mValue
     * @return ChangeEntry object, or null if the values are equal
     */
    public static ChangeEntry doCreateEntry(String name, String oValue,
        String mValue) {
        return doCreateEntry(name, oValue, mValue, true);
    }

    public static ChangeEntry doCreateEntryUnescaped(String name, String oValue,
        String mValue) {
        return doCreateEntry(name, oValue, mValue, false);
    }

    private static ChangeEntry doCreateEntry(String name, String oValue,
        String mValue, boolean encode) {

        // Null and empty are treated as the same value, so null compared with "" yields no entry.
        oValue = (oValue == null) ? EMPTY_STRING : oValue;
        mValue = (mValue == null) ? EMPTY_STRING : mValue;

        if (mValue.equals(oValue)) {
            return null;
        }

        // Escaping happens only after the equality check, so comparison uses raw values.
        if (encode) {
            // escape HTML chars
            oValue = StringEscapeUtils.escapeHtml(oValue);
            mValue = StringEscapeUtils.escapeHtml(mValue);
        }

        ChangeEntry entry = HistoryFactory.eINSTANCE.createChangeEntry();

        // escape HTML chars
        entry.setName(StringEscapeUtils.escapeHtml(name));

        // Empty values are stored as null again, so an entry with a null old value means the
        // attribute was newly set.
        oValue = oValue == null || oValue.length() <= 0 ? null : oValue;
        entry.setOldValue(oValue);

        mValue = mValue == null || mValue.length() <= 0 ? null : mValue;
        entry.setNewValue(mValue);

        return entry;
    }

    /**
     * Here -1 means unset and is recorded as an empty string. For example, (-1, 5) gives old ""
     * and new "5". The name is not escaped in this overload.
     */
    public static ChangeEntry doCreateEntry(String name, int oValue, int mValue) {
        if (oValue == mValue) {
            return null;
        }

        ChangeEntry entry = HistoryFactory.eINSTANCE.createChangeEntry();
        entry.setName(name);
        entry.setOldValue(oValue != -1 ? Integer.toString(oValue) : EMPTY_STRING);
        entry.setNewValue(mValue != -1 ? Integer.toString(mValue) : EMPTY_STRING);
        return entry;
    }

    /**
     * Prints the history to standard output.
     *
     * @param history
     */
    public static void printHistory(ChangeLog[] history) {
        StringBuilder strBuffer = new StringBuilder();

        // Each log prints its change entries first, then its events.
        for (ChangeLog log : history) {

            strBuffer.append( getChangeLogBuffer(log) + "\n"); //$NON-NLS-1$
        }

        System.out.println(strBuffer.toString());
    }

    private static StringBuilder getChangeLogBuffer(ChangeLog changeLog) {
        StringBuilder strBuffer = new StringBuilder();
        strBuffer.append(changeLog.getModifiedBy() + " on " + changeLog.getModifiedDate() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        strBuffer.append("---------------------------------------\n"); //$NON-NLS-1$
        for (ChangeEntry entry : changeLog.getChangeEntries()) {
            strBuffer.append(getChangeEntryBuffer(entry));
        }

        for (ChangeEvent event : changeLog.getChangeEvents()) {
            strBuffer.append(event.getEventType() + " " + event.getEvent() + "\n"); //$NON-NLS-1$
        }

        return strBuffer;
    }

    private static StringBuilder getChangeEntryBuffer(ChangeEntry entry) {
        StringBuilder strBuffer = new StringBuilder();

        strBuffer.append(entry.getName() + ": "); //$NON-NLS-1$
        // A null old value prints only the new value, and a null new value prints [Unset].
        if (entry.getOldValue() == null) {
            strBuffer.append("\t" + entry.getNewValue() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (entry.getNewValue() == null) {
            strBuffer.append("\t[Unset]"); //$NON-NLS-1$
        } else {
            strBuffer.append("\tOld Value: " + entry.getOldValue() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            strBuffer.append("\tNew Value: " + entry.getNewValue() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        strBuffer.append("\n"); //$NON-NLS-1$
        return strBuffer;
    }


    public static String removeHtml(String html) {
        if (html != null) {
            // The lazy match removes each tag separately. For example, "<b>x</b> y" becomes "x y".
            // Null returns an empty string.
            return html.replaceAll("\\<.*?>", EMPTY_STRING); //$NON-NLS-1$
        }

        return EMPTY_STRING;
    }



    public static String encodeHTMLTags(String html) {
        if (html != null) {
            // Ampersands are restored after escaping. For example, "a<b & c" becomes "a&lt;b & c",
            // and an existing "&lt;" passes through unchanged.
            String ret = StringEscapeUtils.escapeHtml(html);
            // keep ampersands unescaped
            ret = ret.replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
            html = ret;
        }

        return html;
    }

    /**
     * Returns the elements contained in both collections.
     *
     * @param set1
     * @param set2
     * @return the intersection of both collections
     */
    public static Collection<IAuditableHandle> intersection(Collection<IAuditableHandle> set1, Collection<IAuditableHandle> set2) {
        // The inputs are copied, so neither argument is changed. The result is a HashSet, so it
        // has no ordering and no duplicates.
        Set<IAuditableHandle> boi = new HashSet<IAuditableHandle>(set1);
        Set<IAuditableHandle> gil = new HashSet<IAuditableHandle>(set2);

        Set<IAuditableHandle> intersection = boi;
        intersection.retainAll(gil);

        return intersection;
    }

    public static List<IAuditableHandle> limitResult(List<IAuditableHandle> items, int limit) {
        // Only -1 means no limit; in that case the same list is returned.
        if (limit == -1)
            return items;

        // Keeps the last limit items. For example, size 10 and limit 3 gives subList(7, 10). A
        // limit above the size yields the whole list. The result is a view backed by items.
        int index = items.size() - limit;
        if(index < 0) {
            index = 0;
        }

        return items.subList(index, items.size());
    }

    public static String addUCC (String name) {
        // Wraps the name in U+202A (left-to-right embedding) and U+202C (pop directional
        // formatting), then adds U+200E (left-to-right mark), so it renders left to right inside
        // bidirectional text. Null or blank names are returned unchanged.
        if(name != null && !name.trim().isEmpty()) {
            return new StringBuilder().append('\u202A').append(name).append('\u202C').append('\u200E').toString();
        }
        return name;
    }

}
