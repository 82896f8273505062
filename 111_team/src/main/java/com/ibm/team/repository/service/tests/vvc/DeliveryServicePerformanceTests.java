/*
 * Measures DeliveryService timings against streams built with the inherited helpers. Each test
 * creates a component and streams, then repeatedly creates a deliver session, calls getSession
 * and, in some tests, commitSession or getSessionSelectedVersionInfos. The session is deleted in a
 * finally block, so failed iterations leave no session behind. Only the service calls are timed,
 * not setup or cleanup. Results go to the inherited info and debug logging, and setUp makes sure
 * INFO output is enabled.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.vvc.DeliveryService;
import com.ibm.team.repository.service.vvc.DeliverSession;
import com.ibm.team.repository.service.vvc.sdk.internal.FoundationVVCConfigurationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Line-up of {@link DeliveryService} performance tests.
 * 
 * {@link #checkLogging()} is called in {@link #setUp()} to warn about debug
 * logging, which would distort the measured times.
 */
@Secure
public class DeliveryServicePerformanceTests extends AbstractDeliveryServiceTests {
	
	public DeliveryServicePerformanceTests(String name) {
		super(name);
	}
	
	@Override
	public void setUp() throws Exception {
		super.setUp();
		checkLogging();
	}
	
	/**
	 * Debug logging on the two service classes only triggers a warning and is left unchanged. The
	 * inherited logger is set to INFO when it would otherwise drop the info lines that carry the
	 * results.
	 */
	private void checkLogging() {
		if (Logger.getLogger(DeliveryService.class).isDebugEnabled()) {
			warn("DeliveryService debug logging seems to be enabled");
		}
		if (Logger.getLogger(FoundationVVCConfigurationManager.class).isDebugEnabled()) {
			warn("FoundationVVCConfigurationManager debug logging seems to be enabled");
		}
		if (!logger.isInfoEnabled()) {
			warn("Logger not enabled for INFO; changing logger level to %s", Level.INFO);
			logger.setLevel(Level.INFO);
		}
	}
	
	/**
	 * An untimed first call to timeGetSession runs before the measured loop, and its result is
	 * discarded. The loop then repeats until 30 s have passed; for instance, 100 sessions taking
	 * 2000 ms in total report 20 ms per session and 5 ms per getSession call.
	 */
	public void testGetSession() throws Exception {
		info("%s calling getSession() %d times per session for %d sec. ...", getName(), 4, 30L);
		String component = createComponent("component");
		String stream = createRootStream(component, "stream1");
		String change = updateConfiguration(stream, "change", false, false,
				"foo", "foo1",
				"bar", "bar1"
				);
		timeGetSession(stream, change, 4);
		long totalTime = 0;
		int sessionCount = 0;
		long start = System.currentTimeMillis();
		long deadline = start + 30 * 1000;
		while (System.currentTimeMillis() < deadline) {
			totalTime += timeGetSession(stream, change, 4);
			sessionCount += 1;
		}
		info("  ran %d sessions, total time %d ms, average %f ms/session", sessionCount, totalTime, (double)totalTime/sessionCount);
		info("  called getSession() %d times, average %f ms/call", sessionCount*4, (double)totalTime/(sessionCount*4));
	}

	/**
	 * Times only the n getSession calls; creating the session and deleting it in the finally block
	 * fall outside the measured span.
	 */
	private long timeGetSession(String stream, String change, int n) throws TeamRepositoryException {
		long totalTime = 0;
		String sessionId = createSession(DeliverSession.Type.deliver, change, stream, "session");
		try {
			long start = System.currentTimeMillis();
			for (int i = 0; i < n; i++)
				deliveryService.getSession(sessionId);
			long end = System.currentTimeMillis();
			totalTime += end - start;
		} finally {
			deliveryService.deleteSession(sessionId);
		}
		return totalTime;
	}
	
	/**
	 * Each iteration makes a new change with versions suffixed by commitCount (foo0, bar0 and baz0
	 * first), so every delivery carries different versions. deliveryTime spans the four getSession
	 * calls plus the commit, while commitTime covers only the commit. The assertions on the
	 * committed change id and the stream's versions run after the timing is taken.
	 */
	public void testDeliverChangeSetToStream() throws TeamRepositoryException {
		info("%s calling getSession() %d times per delivery for %d sec. ...", getName(), 4, 10L);
		String component = createComponent("component");
		String stream = createRootStream(component, "stream1");
		long deliveryTime = 0, commitTime = 0;
		int commitCount = 0;
		long deadline = System.currentTimeMillis() + 10*1000;
		while (System.currentTimeMillis() < deadline) {
			String foov = "foo"+commitCount, barv = "bar"+commitCount, bazv = "baz"+commitCount;
			String change = updateConfiguration(stream, "change", false, false,
					"foo", foov,
					"bar", barv,
					"baz", bazv
					);
			String session = createSession(DeliverSession.Type.deliver, change, stream, "session");
			try {
				long deliveryStart = System.currentTimeMillis();
				for (int i = 0; i < 4; i++)
					deliveryService.getSession(session);
				long commitStart = System.currentTimeMillis();
				String deliveredChange = deliveryService.commitSession(session, null);
				long end = System.currentTimeMillis();
				deliveryTime += end - deliveryStart;
				commitTime += end - commitStart;
				commitCount += 1;
				assertEquals(change, deliveredChange);
				assertVersions(stream, "foo", foov, "bar", barv, "baz", bazv);
			} finally {
				deleteSession(session);
			}
		}
		info("  %d deliveries, deliveries: %d ms, average %f ms, commits: %d ms, average %f ms",
				commitCount, deliveryTime, (double)deliveryTime/commitCount, commitTime, (double)commitTime/commitCount
				);
	}

	/**
	 * Ten rounds each add 100 concept-version pairs to stream1; for round 3, item 7 the pair is
	 * concept03.07 with version7, and the array alternates concept and version. The session
	 * delivers stream1 to stream2 with only that round's change selected, even though stream1
	 * keeps growing. nanoTime spans are divided by 1e6 to give milliseconds, and dividing the
	 * total by 10 rounds gives the mean.
	 */
	public void testGetSessionSelectedVersionInfos() throws TeamRepositoryException {
		String component = createComponent("component");
		String stream1 = createRootStream(component, "stream1");
		String stream2 = createRootStream(component, "stream2");
		long total = 0L;
		for (int r = 0; r < 10; r++) {
			List<String> cav = new ArrayList<String>();
			for (int i = 0; i < 100; i++) { 
				cav.add(String.format("concept%02d.%02d", r, i));
				cav.add("version"+i);
			}
			String change = updateConfiguration(stream1, "change", cav.toArray(new String[cav.size()]));
			String session = createSession(DeliverSession.Type.deliver, stream1, stream2, "session");
			try {
				deliveryService.setSessionSelectedChangeSets(session, Collections.singletonList(change));
				long start = System.nanoTime();
				deliveryService.getSessionSelectedVersionInfos(session);
				long end = System.nanoTime();
				total += end - start;
				debug("iteration %d: %d ms",r , (end - start)/1000000);
			} finally {
				deleteSession(session);
			}
		}
		double meanMillis = total/10.0/1e6;
		debug("mean: %f ms", meanMillis);
	}

}
