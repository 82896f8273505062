/*
 * Checks the distributed signal from IDistributedOperationService: waiters on helper threads must
 * wake soon after a trigger, and a timed wait must not return early. spawnWaitForThread runs
 * waitFor on a new thread and reports back through shared arrays, one slot per thread. Each test
 * reads those arrays only after joining the threads.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IDistributedOperationService;

public class DistributedOperationServiceTest extends AbstractRemoteServiceTestCase {

	public DistributedOperationServiceTest(String name) {
		super(name);
	}

	/**
	 * Tests that a signal wakes the waitFor method.
	 */
	public void testDistributedSignal() throws Throwable {
		// A generated UUID in the name gives each run its own signal.
		String signalName = DistributedOperationServiceTest.class.getName() + ".testDistributedSignal." + UUID.generate().getUuidValue(); //$NON-NLS-1$
		final IDistributedOperationService.IDistributedSignal signal = getService(IDistributedOperationService.class).getSignal(signalName);

		final String [] failureMessage = new String[1];
		final Throwable [] thrown = new Exception[1];
		Thread th = spawnWaitForThread(signal, failureMessage, thrown, 0);

		try {
			// Sleeping before the trigger gives the helper thread time to reach waitFor.
			Thread.sleep(100); // Give the helper thread a chance to start.
			signal.trigger();
		} finally {
			// Joining in finally waits for the helper even if sleep or trigger throws. It also
			// makes the helper's writes to the arrays visible here before they are read.
			th.join();
		}
		// Errors thrown by waitFor are rethrown before any timing failure is reported.
		for (Throwable t : thrown) {
			if (t != null)
				throw t;
		}
		for (String fm : failureMessage) {
			if (fm != null)
				fail(fm);
		}
	}

	/**
	 * Tests that a signal triggers multiple waiting threads.
	 */
	public void testDistributedSignal2() throws Throwable {
		String signalName = DistributedOperationServiceTest.class.getName() + ".testDistributedSignal." + UUID.generate().getUuidValue(); //$NON-NLS-1$

		final IDistributedOperationService.IDistributedSignal signal = getService(IDistributedOperationService.class).getSignal(signalName);
		// Both handles come from the same name, so one trigger on the first must also wake the
		// waiter holding the second.
		final IDistributedOperationService.IDistributedSignal signal2 = getService(IDistributedOperationService.class).getSignal(signalName);

		final String [] failureMessage = new String[2];
		final Throwable[] thrown = new Exception[2];
		Thread th = spawnWaitForThread(signal, failureMessage, thrown, 0);
		Thread th2 = spawnWaitForThread(signal2, failureMessage, thrown, 1);

		try {
			Thread.sleep(100);
			signal.trigger();
		} finally {
			th.join();
			th2.join();
		}
		for (Throwable t : thrown) {
			if (t != null)
				throw t;
		}
		for (String fm : failureMessage) {
			if (fm != null)
				fail(fm);
		}
	}

	/**
	 * errorIndex picks this thread's slot in both arrays, so two waiters never write the same
	 * slot; a slot left null means no error.
	 */
	private Thread spawnWaitForThread(final IDistributedOperationService.IDistributedSignal signal, final String [] failureMessage, final Throwable [] thrown, final int errorIndex) {

		Runnable r = new Runnable() {
			public void run() {
				long startTime = System.currentTimeMillis();
				try {
					signal.waitFor();
				} catch (Throwable e) {
					thrown[errorIndex] = e;
					return;
				}
				long endTime = System.currentTimeMillis();
				long elapsedTime = endTime - startTime;
				// A wake-up more than 1000 ms after waitFor begins counts as a failure; for
				// example, 1200 ms elapsed records the message with 1200 ms.
				if (elapsedTime > 1000)
					failureMessage[errorIndex] = "waitFor timed out after " + elapsedTime + " ms"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		};

		Thread th = new Thread(r);
		th.start();
		return th;
	}

	/**
	 * Verifies that a timeout on waitFor works.
	 */
	public void testSignalTimeout() throws Exception {
		String signalName = DistributedOperationServiceTest.class.getName() + ".testSignalTimeout." + UUID.generate().getUuidValue(); //$NON-NLS-1$
		IDistributedOperationService.IDistributedSignal signal = getService(IDistributedOperationService.class).getSignal(signalName);

		long startTime = System.currentTimeMillis();
		signal.waitFor(500); // wait up to 0.5 seconds unless the signal is triggered.
		long endTime = System.currentTimeMillis();
		long elapsedTime = endTime - startTime;
		// The bound is 450 ms, leaving 50 ms below the 500 ms timeout passed to waitFor.
		assertTrue("Did not wait long enough for signal", elapsedTime > 450); //$NON-NLS-1$
	}
}
