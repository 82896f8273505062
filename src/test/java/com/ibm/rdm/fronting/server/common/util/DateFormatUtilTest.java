/*
 * Tests the date utility: formatting and strict parsing with an explicit zone and locale, the
 * fallback to the current time in parse, and reading text in any known format through getDateTime
 * and getDate. Tests that change the JVM default zone restore it in finally, so later tests are
 * not affected.
 */
package com.ibm.rdm.fronting.server.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class DateFormatUtilTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	@Test
	void formatsAndParsesInTheGivenZone() throws ParseException {
		Date date = DateFormatUtil.parseNoDefault(DateFormatUtil.XSD_DATETIME_FORMAT_TEMPLATE, "2011-03-04T05:06:07+0000", Locale.US, UTC);
		// The +0000 offset in the input fixes the instant whatever zone the parser uses. The
		// instant is then written in the UTC format with milliseconds and a trailing Z.
		assertEquals(1299215167000L, date.getTime());
		assertEquals("2011-03-04T05:06:07.000Z", DateFormatUtil.format(DateFormatUtil.JFS_UTC_FORMAT, date, Locale.US, UTC));
		assertEquals("2011-03-04", DateFormatUtil.format(DateFormatUtil.XSD_DATE_FORMAT_TEMPLATE, date, Locale.US, UTC));
	}

	@Test
	void badInputFallsBackToNowOnlyInParse() {
		long before = System.currentTimeMillis();
		// parse swallows the failure and returns the current time, so the result is no earlier
		// than the time taken just before the call.
		Date fallback = DateFormatUtil.parse(DateFormatUtil.XSD_DATE_FORMAT_TEMPLATE, "not a date", UTC);
		assertTrue(fallback.getTime() >= before);
		assertThrows(ParseException.class,
				() -> DateFormatUtil.parseNoDefault(DateFormatUtil.XSD_DATE_FORMAT_TEMPLATE, "not a date", Locale.US, UTC));
		// with a zone the parse is strict, so an impossible day is refused
		assertThrows(ParseException.class,
				() -> DateFormatUtil.parseNoDefault(DateFormatUtil.XSD_DATE_FORMAT_TEMPLATE, "2011-02-30", Locale.US, UTC));
	}

	@Test
	@Timeout(20)
	void readsAnyKnownDateFormat() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(UTC);
		try {
			assertEquals(1299215167000L, DateFormatUtil.getDateTime("2011-03-04T05:06:07Z", Locale.US).getTime());
			// The date-only value is midnight UTC of the same day. 1299215167000 minus
			// 1299196800000 is 18367000 ms, which is exactly 5 h 6 min 7 s, the time part of the
			// date-time above.
			assertEquals(1299196800000L, DateFormatUtil.getDate("2011-03-04", Locale.US).getTime());
			assertNotNull(DateFormatUtil.getDateTime("Fri, 04 Mar 2011 05:06:07 UTC", Locale.US));
			// unreadable text gives null after one other locale of the language was tried
			assertNull(DateFormatUtil.getDateTime("garbage", Locale.US));
			assertNull(DateFormatUtil.getDate("garbage", Locale.GERMANY));
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	void readsTheUtcMarkerAsUtcInAnyDefaultZone() {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// Under a non-UTC default zone, the trailing Z must still be read as UTC, giving the
			// same instant as the UTC test.
			assertEquals(1299215167000L, DateFormatUtil.getDateTime("2011-03-04T05:06:07.000Z", Locale.US).getTime());
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
