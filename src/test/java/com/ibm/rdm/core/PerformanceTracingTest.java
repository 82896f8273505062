/*
 * Checks the timing helpers in com.ibm.rdm.core. Performance.end notifies listeners only on the
 * thread that called start, and only once per start. Tracing's performance test indents messages
 * logged inside it and reports when the target time is exceeded.
 */
package com.ibm.rdm.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PerformanceTracingTest {

	@Test
	void endFiresOnlyOnTheThreadThatStartedTheMessage() throws Exception {
		List<String> events = new ArrayList<String>();
		// Records each event as "message:whether the elapsed time was non-negative".
		Performance.PerformanceListener listener = (message, time) -> events.add(message + ":" + (time >= 0));
		// Performance is a shared singleton, so the listener is removed in the finally block to
		// keep it from seeing other tests' events.
		Performance perf = Performance.getInstance();
		perf.addPerformanceListener(listener);
		try {
			perf.start("load");
			// An end on a thread that did not start "load" must not notify anything.
			Thread other = new Thread(() -> perf.end("load"));
			other.start();
			other.join();
			assertTrue(events.isEmpty());

			perf.end("load");
			// The second end has no matching start left, so the list still holds only one event.
			perf.end("load");
			assertEquals(List.of("load:true"), events);
		} finally {
			perf.removePerformanceListener(listener);
		}
	}

	@Test
	void performanceTestIndentsInnerMessagesAndReportsTheTarget() {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Redirects standard output so the trace lines can be checked, and restores it in the
		// finally block.
		System.setOut(new PrintStream(out, true));
		try {
			Tracing.startPerformanceTest("index");
			Tracing.message("inner");
			// A target of Long.MAX_VALUE cannot be exceeded. The target of -1 below always is,
			// which produces the "target exceeded" line.
			Tracing.endPerformanceTest("index", Long.MAX_VALUE);
			Tracing.startPerformanceTest("slow");
			Tracing.endPerformanceTest("slow", -1);
			Tracing.message("after");
		} finally {
			System.setOut(saved);
		}
		String text = out.toString();
		assertTrue(text.contains(":\t---Starting: index---"), text);
		// Messages between start and end get one extra tab. Once the test ends, "after" is back to
		// a single tab.
		assertTrue(text.contains(":\t\tinner"), text);
		assertTrue(text.contains(":\t---Completed: index in ("), text);
		assertTrue(text.contains(":\t***Performance target exceeded***"), text);
		assertTrue(text.contains(":\tafter"), text);
	}
}
