/*
 * Checks DateFormatUtil parsing and formatting: server dates are read as GMT with or without
 * milliseconds and formatted back with them, each parse uses the locale passed even when the
 * pattern was used in another locale before, and unreadable text gives the current time.
 */
package com.ibm.rdm.client.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DateFormatUtilTest {

	@Test
	void serverDatesAreReadInGmtEvenWithoutMilliseconds() {
		Date withMillis = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, "2010-04-22T11:55:09.000Z");
		Date withoutMillis = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, "2010-04-22T11:55:09Z");

		// Both strings give the same instant, and formatting always writes the milliseconds as
		// .000.
		assertEquals(1271937309000L, withMillis.getTime());
		assertEquals(withMillis, withoutMillis);
		assertEquals("2010-04-22T11:55:09.000Z", DateFormatUtil.format(DateFormatUtil.DATE_FORMAT, withMillis));
	}

	@Test
	void aDateIsReadInTheLocaleAskedForAfterAnotherLocaleUsedThePattern() {
		String pattern = "EEE, dd MMM yyyy HH:mm:ss z";
		// Parsing German first and English second with one pattern shows that each call honours
		// its own locale.
		Date german = DateFormatUtil.parse(pattern, "Fr., 04 März 2011 05:06:07 GMT", Locale.GERMANY);
		Date english = DateFormatUtil.parse(pattern, "Fri, 04 Mar 2011 05:06:07 GMT", Locale.US);

		assertEquals(1299215167000L, english.getTime());
		assertEquals(english, german);
	}

	@Test
	void anUnreadableDateFallsBackToNow() {
		long before = System.currentTimeMillis();
		Date parsed = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, "yesterday");
		// The unreadable text must give a time between the two clock readings taken around the
		// call.
		assertTrue(parsed.getTime() >= before && parsed.getTime() <= System.currentTimeMillis());
	}
}
