/*
 * Checks the duration format: hours, minutes and seconds, then the total in milliseconds; leading
 * zero units are left out, and negative durations are rejected.
 */
package com.ibm.rdm.repotools.internal.migration.m06.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DurationToStringTest {

	@Test
	void showsHoursMinutesSecondsAndMilliseconds() {
		// 3723000 ms = 3600000 (1h) + 120000 (2m) + 3000 (3s).
		assertEquals("1h 2m 3s (3723000ms)", new DurationToString(3723000).toString());
		assertEquals("0s (0ms)", new DurationToString(0).toString());
		assertThrows(IllegalArgumentException.class, () -> new DurationToString(-1));
	}
}
