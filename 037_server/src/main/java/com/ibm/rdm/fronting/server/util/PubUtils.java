package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Timestamps, date conversions and DOM helpers of the publishing and change feeds. Timestamps are
 * in the UTC form the feeds are read back with: yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; dates shown to users
 * ("locale" dates) are in the server's time zone: yyyy-MM-dd'T'HH:mm:ssZ.
 */
public class PubUtils {

	/**
	 * 'Z' is a quoted literal, not an offset, so any formatter using this pattern must be set to
	 * UTC.
	 */
	private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; //$NON-NLS-1$
	/**
	 * Z writes the offset without a colon, e.g. +0100.
	 */
	private static final String LOCALE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ"; //$NON-NLS-1$

	/**
	 * xsd:dateTime as the feeds and requests write it: seconds, optional fraction, optional zone
	 * as Z, +hh:mm or +hhmm; a date alone is also taken (start of that day).
	 */
	private static final DateTimeFormatter XSD_DATE_TIME = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd") //$NON-NLS-1$
			.optionalStart().appendLiteral('T').appendPattern("HH:mm") //$NON-NLS-1$
			.optionalStart().appendPattern(":ss") //$NON-NLS-1$
			.optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
			.optionalEnd()
			.optionalStart().appendOffset("+HH:MM", "Z").optionalEnd() //$NON-NLS-1$ //$NON-NLS-2$
			.optionalStart().appendOffset("+HHMM", "Z").optionalEnd() //$NON-NLS-1$ //$NON-NLS-2$
			.optionalEnd()
			.toFormatter(Locale.ROOT);

	private static final PubUtils INSTANCE = new PubUtils();

	private PubUtils() {
	}

	public static PubUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the current time, e.g. "2011-03-01T09:30:00.000Z"
	 * @throws ParseException declared for the callers that handle a malformed timestamp; the
	 *             time formatted here is always well formed
	 */
	public String getCurrentTimestamp() throws ParseException {
		return getCurrentTimestamp(UTC_PATTERN);
	}

	/**
	 * @return the current UTC time in the given pattern, e.g. "20110301_093000123" for
	 *         "yyyyMMdd_HHmmssSSS"
	 * @throws ParseException declared for the callers that handle a malformed timestamp
	 */
	public String getCurrentTimestamp(String pattern) throws ParseException {
		// A new SimpleDateFormat per call, because it is not thread-safe and this instance is
		// shared.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return format.format(new Date());
	}

	public Date getCurrentDate() {
		return new Date();
	}

	/**
	 * @param date an xsd:dateTime, e.g. "2011-03-01T09:30:00.000Z"
	 * @return the same instant in the server's time zone, e.g. "2011-03-01T10:30:00+0100"
	 */
	public String convertDateToLocale(String date) throws ParseException {
		return convertDateToLocale(parseDate(date));
	}

	public String convertDateToLocale(Date date) throws ParseException {
		if (date == null) {
			throw new ParseException("No date", 0); //$NON-NLS-1$
		}
		// Uses the JVM's default time zone.
		return new SimpleDateFormat(LOCALE_PATTERN).format(date);
	}

	/**
	 * A date given in a request (xsd:dateTime, a zone-less time counts as the server's time zone)
	 * in the UTC form the stored feeds and query index use. An empty or null value is returned as
	 * it was given: it means "no date".
	 */
	public String convertDateToUTC(String date) throws ParseException {
		// Whitespace-only text is also returned untrimmed.
		if (date == null || date.trim().length() == 0) {
			return date;
		}
		return formatUTC(parseDate(date));
	}

	/**
	 * @param date a date in the given pattern, read with English month and day names, e.g.
	 *            "Tue, 01 Mar 2011 09:30:00 +0000" for "EEE, dd MMM yyyy HH:mm:ss Z"
	 * @return the date as a UTC timestamp, e.g. "2011-03-01T09:30:00.000Z"
	 */
	public String convertDateToTimestamp(String date, String pattern) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		// Strict parsing rejects values such as "31 Feb" instead of rolling them into March. Text
		// after a complete match is ignored.
		format.setLenient(false);
		return formatUTC(format.parse(date));
	}

	/**
	 * Reads an xsd:dateTime; one without a zone is a time in the server's time zone.
	 */
	public static Date parseDate(String date) throws ParseException {
		return parse(date, ZoneId.systemDefault());
	}

	/**
	 * Reads an xsd:dateTime of the UTC feeds; one without a zone is a UTC time.
	 */
	public Date parseToUTCDate(String date) throws ParseException {
		return parse(date, ZoneOffset.UTC);
	}

	/**
	 * @return the node as XML text with an XML declaration (UTF-8); null for no node
	 */
	public String parseNodeToString(Node node) {
		if (node == null) {
			return null;
		}
		Properties properties = new Properties();
		properties.setProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		return XMLUtil.serialize(node, properties);
	}

	/**
	 * Parses XML text into a namespace-aware document.
	 */
	public Document stringToDom(String xml) throws SAXException, ParserConfigurationException, IOException {
		// The text is encoded as UTF-8 bytes for the parser.
		return inputStreamToDom(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Parses an XML stream into a namespace-aware document.
	 */
	public Document inputStreamToDom(InputStream in) throws SAXException, ParserConfigurationException, IOException {
		DocumentBuilder builder = XMLDocumentBuilderUtil.getDocumentBuilder();
		if (builder == null) {
			throw new ParserConfigurationException("No XML document builder"); //$NON-NLS-1$
		}
		try {
			return builder.parse(in);
		} finally {
			// The builder goes back to the pool even when parsing throws.
			XMLDocumentBuilderUtil.returnDocumentBuilder(builder);
		}
	}

	private static String formatUTC(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(UTC_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return format.format(date);
	}

	private static Date parse(String date, ZoneId zoneWhenNone) throws ParseException {
		if (date == null) {
			throw new ParseException("No date", 0); //$NON-NLS-1$
		}
		String text = date.trim();
		try {
			// The whole trimmed text must match. "09:30" without seconds and "2011-03-01" without
			// a time are both accepted.
			TemporalAccessor parsed = XSD_DATE_TIME.parse(text);
			Instant instant;
			if (!parsed.isSupported(ChronoField.HOUR_OF_DAY)) {
				// For a date alone, the start of that day in the fallback zone is used; with UTC,
				// "2011-03-01" gives 2011-03-01T00:00Z.
				instant = LocalDate.from(parsed).atStartOfDay(zoneWhenNone).toInstant();
			} else if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
				// An offset in the text overrides the fallback zone: "2011-03-01T09:30+01:00"
				// gives 08:30Z.
				instant = LocalDateTime.from(parsed).toInstant(ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)));
			} else {
				// A local time falling in a daylight-saving gap is moved forward. One in an
				// overlap takes the earlier offset.
				instant = LocalDateTime.from(parsed).atZone(zoneWhenNone).toInstant();
			}
			return Date.from(instant);
		} catch (DateTimeParseException e) {
			// The error index counts from the trimmed text, not from the string as given.
			throw new ParseException(date, e.getErrorIndex());
		}
	}
}
