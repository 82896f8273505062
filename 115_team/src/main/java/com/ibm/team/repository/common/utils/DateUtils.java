package com.ibm.team.repository.common.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text forms of points in time, written in UTC: ISO 8601 ("2008-03-11T21:29:19.671+0000"),
 * RFC 3339 ("2008-03-11T21:29:19.671Z") and RFC 822 ("Tue, 11 Mar 2008 21:29:19 +0000").
 */
public final class DateUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$

    /** Date and time with optional fraction, and an offset written "Z", "+01:00" or "+0100". */
    private static final DateTimeFormatter ISO8601_PARSER = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd'T'HH:mm") //$NON-NLS-1$
            .optionalStart().appendPattern(":ss") //$NON-NLS-1$
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
            .optionalEnd()
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd() //$NON-NLS-1$ //$NON-NLS-2$
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd() //$NON-NLS-1$ //$NON-NLS-2$
            .toFormatter(Locale.US);

    private DateUtils() {
    }

    private static String format(String pattern, Date date) {
        // A new SimpleDateFormat is made for each call because the class is not thread-safe.
        // Locale.US keeps day and month names English, as RFC 822 needs.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    public static String formatTimeISO8601(Date date) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSZ", date); //$NON-NLS-1$
    }

    public static String formatTimeRFC3339(Date date) {
        // XXX writes "Z" for a zero offset, as the RFC 3339 form needs, while Z in the ISO pattern
        // writes "+0000".
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", date); //$NON-NLS-1$
    }

    public static String formatTimeRFC822(Date date) {
        return format("EEE, dd MMM yyyy HH:mm:ss Z", date); //$NON-NLS-1$
    }

    /**
     * Reads an RFC 3339 time: date, time, optional fraction and an offset ("Z" or "+hh:mm").
     */
    public static Timestamp parseTimeRFC3339(String text) throws ParseException {
        try {
            OffsetDateTime time = OffsetDateTime.parse(text.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            return Timestamp.from(time.toInstant());
        } catch (DateTimeParseException e) {
            throw new ParseException(text, e.getErrorIndex());
        } catch (NullPointerException e) {
            throw new ParseException(null, 0);
        }
    }

    /**
     * Reads an ISO 8601 time; seconds and fraction may be left out, and a missing offset means
     * UTC.
     */
    public static Timestamp parseTimeISO8601(String text) throws ParseException {
        if (text == null) {
            throw new ParseException(null, 0);
        }
        try {
            java.time.temporal.TemporalAccessor parsed = ISO8601_PARSER.parse(text.trim());
            // Seconds and fraction left out count as zero.
            java.time.LocalDateTime local = java.time.LocalDateTime.from(parsed);
            // Without an offset in the text the time is taken as UTC, e.g. "2008-03-11T21:29" is
            // 21:29 UTC.
            java.time.ZoneOffset offset = parsed.isSupported(ChronoField.OFFSET_SECONDS)
                    ? java.time.ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)) : java.time.ZoneOffset.UTC;
            return Timestamp.from(local.toInstant(offset));
        } catch (DateTimeParseException e) {
            throw new ParseException(text, e.getErrorIndex());
        }
    }
}
