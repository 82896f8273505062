package com.ibm.team.repository.common.internal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts timestamps to and from the text form that query literals use (UTC, millisecond
 * precision). SimpleDateFormat is not thread safe, so each call uses its own instance.
 */
public final class SafeSimpleDataFormat {

    /** The pattern of the text form. */
    public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; //$NON-NLS-1$

    private SafeSimpleDataFormat() {
    }

    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        // The pattern ends in a literal 'Z', so the text is only right in UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        // Out-of-range fields such as month 13 are rejected instead of rolled over.
        format.setLenient(false);
        return format;
    }

    /**
     * Returns the text form of the date.
     */
    public static String convertDateToString(Date date) {
        return newFormat().format(date);
    }

    /**
     * Parses the text form of a date.
     *
     * @throws IllegalArgumentException if the text is not in that form
     */
    public static Date convertStringToDate(String text) {
        try {
            // DateFormat.parse may stop before the end of the text, so characters after a valid
            // timestamp are ignored.
            return newFormat().parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e); //$NON-NLS-1$
        }
    }
}
