/*
 * Formats a non-negative millisecond count as readable lower-case units followed by the raw
 * milliseconds.
 */
package com.ibm.rdm.repotools.internal.migration.m06.reporting;

import com.google.common.base.Preconditions;

import java.time.Duration;

/**
 * Wrapper class for displaying millisecond durations in a defined format.
 */
public class DurationToString {

	private final Duration duration;

	public DurationToString(long duration) {
		// A negative duration throws IllegalArgumentException; zero is allowed and prints "0s
		// (0ms)".
		Preconditions.checkArgument(duration >= 0, "Duration can not be negative");
		this.duration = Duration.ofMillis(duration);
	}

	@Override
	public String toString() {
		String durationStr = duration.toString();
		// Example: 3723004 ms gives "PT1H2M3.004S"; dropping "PT" and adding a space after each
		// unit not at the end gives "1h 2m 3.004s (3723004ms)".
		return new StringBuilder().append(
				durationStr.substring(2).replaceAll("(\\d[HMS])(?!$)", "$1 ")
						.toLowerCase()).append(" (").append(duration.toMillis())
				.append("ms)").toString();
	}

}
