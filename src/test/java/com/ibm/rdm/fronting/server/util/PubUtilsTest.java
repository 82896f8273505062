/*
 * Checks fixed inputs and outputs for the date conversions of PubUtils, the Content-Location
 * handling of HttpClientUtil and the label cleaning of Formatter, using the shared PubUtils
 * instance from getInstance.
 */
package com.ibm.rdm.fronting.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class PubUtilsTest {

	private final PubUtils pubUtils = PubUtils.getInstance();

	@Test
	void requestDatesBecomeTheUtcTimestampsOfTheFeeds() throws Exception {
		// The +01:00 offset is taken off, so 10:30 becomes 09:30 UTC, and milliseconds are written
		// with three digits.
		assertEquals("2011-03-01T09:30:00.000Z", pubUtils.convertDateToUTC("2011-03-01T10:30:00+01:00"));
		// The fraction .25 is a quarter second, so it is written as 250.
		assertEquals("2011-03-01T09:30:00.250Z", pubUtils.convertDateToUTC("2011-03-01T09:30:00.25Z"));
		// "no date" is handed back as it came, so callers can still compare it with ""
		String none = "";
		assertSame(none, pubUtils.convertDateToUTC(none));
		// A date that is not in ISO 8601 form throws rather than being returned.
		assertThrows(ParseException.class, () -> pubUtils.convertDateToUTC("01/03/2011"));
	}

	@Test
	void commentDatesBecomeUtcTimestamps() throws Exception {
		assertEquals("2011-03-01T09:30:00.000Z",
				pubUtils.convertDateToTimestamp("Tue, 01 Mar 2011 10:30:00 +0100", "EEE, dd MMM yyyy HH:mm:ss Z"));
		assertThrows(ParseException.class, () -> pubUtils.convertDateToTimestamp("Tue 01 Mar 2011", "EEE, dd MMM yyyy HH:mm:ss Z"));
	}

	@Test
	void zonelessFeedDatesAreUtc() throws Exception {
		assertEquals(PubUtils.parseDate("2011-03-01T09:30:00Z"), pubUtils.parseToUTCDate("2011-03-01T09:30:00"));
	}

	@Test
	void aContentLocationWithoutQueryBecomesTheRequestUri() {
		// When the second URI has no query, the result is the first URI with its trailing slash
		// removed.
		assertEquals("https://h/rm/resources/1", HttpClientUtil.normaliseContentLocation("https://h/rm/resources/1/", "https://jfs/storage/abc"));
		// When the second URI has a query, that query is appended to the first URI.
		assertEquals("https://h/rm/resources/1?revision=2",
				HttpClientUtil.normaliseContentLocation("https://h/rm/resources/1", "https://jfs/storage/abc?revision=2"));
	}

	@Test
	void onlyALanguageTagIsTakenOffALabel() {
		assertEquals("Satisfies", Formatter.removeLanguage("Satisfies@en-GB"));
		// An @ inside an e-mail address is kept, so only a tag such as @en-GB is removed.
		assertEquals("Ask bob@example.com", Formatter.removeLanguage("Ask bob@example.com"));
	}
}
