/*
 * Checks how each TraceType formats an argument array into a StringBuilder.
 */
package com.ibm.rdm.core.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TraceTypeTest {

	private static String capture(TraceType type, Object... args) {
		StringBuilder b = new StringBuilder();
		type.captureArgs(b, args);
		return b.toString();
	}

	@Test
	void argumentsAreSeparatedAndWrappedPerType() {
		// ENTERING wraps comma-separated arguments in parentheses, and INFO pads them with spaces.
		// An empty array still gives "()", while a null array gives nothing for LEAVING.
		assertEquals("(1, x)", capture(TraceType.ENTERING, 1, "x"));
		assertEquals(" 1, x ", capture(TraceType.INFO, 1, "x"));
		assertEquals("()", capture(TraceType.ENTERING));
		assertEquals("", capture(TraceType.LEAVING, (Object[]) null));
	}
}
