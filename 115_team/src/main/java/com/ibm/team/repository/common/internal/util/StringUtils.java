package com.ibm.team.repository.common.internal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Small text helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return whether the text is null or empty
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return the parts of the text between the separators, trimmed, without empty parts; a new
     *         list that may be changed (empty for null or empty text)
     */
    public static List<String> split(String s, String separator) {
        List<String> parts = new ArrayList<String>();
        if (isEmpty(s)) {
            return parts;
        }
        int start = 0;
        // Running until start equals the length reads the part after the last separator. For
        // example, split("a, b,,c,", ",") gives [a, b, c].
        while (start <= s.length()) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            String part = s.substring(start, end).trim();
            if (part.length() > 0) {
                parts.add(part);
            }
            start = end + separator.length();
        }
        return parts;
    }

    /**
     * @return the text forms of the elements with the separator between them ("" for none)
     */
    public static String join(Collection<?> elements, String separator) {
        StringBuilder text = new StringBuilder();
        // Null elements are written as "null". For example, join([1, 2], ", ") gives "1, 2".
        for (Iterator<?> i = elements.iterator(); i.hasNext();) {
            text.append(i.next());
            if (i.hasNext()) {
                text.append(separator);
            }
        }
        return text.toString();
    }
}
