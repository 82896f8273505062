/*
 * Test diagnostic that reports OK after waiting up to five seconds, polling the progress monitor
 * so that a cancel or interrupt cuts the wait short. The measured wait goes into the long
 * description.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import org.eclipse.core.runtime.IProgressMonitor;

/** Simple test diagnostic. */
public class DelayedOkDiagnostic extends AbstractDiagnostic implements IDiagnostic {

	public static final String ID = "com.ibm.team.repository.service.tests.delayedOkDiagnostic";
	private static final long SLEEP_IN_MS = 5000;
	
	/** Returns that the test passed after delaying for 5 seconds. */
	 protected void executeTest(IDiagnosticTestResult workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
		long actualSleep = sleepUntilDoneOrCancelled(monitor);
	
		workingCopy.setStatus("OK");
		String description = "Delayed for " + actualSleep + " ms before reporting OK.";
		// Any value below the full 5000 ms means the loop ended on cancel or interrupt; for
		// example, a cancel seen after 1200 ms gives "Delayed for 1200 ms before reporting OK.
		// (Detected cancellation.)".
		if (actualSleep != SLEEP_IN_MS) {
			description += "  (Detected cancellation.)";
		}
		workingCopy.setLongStatusDescription(description);
    }

	private long sleepUntilDoneOrCancelled(IProgressMonitor monitor) {
		long startTime = System.currentTimeMillis();
		long awakeTime = startTime + SLEEP_IN_MS;
		while (true) { //really...until our time or cancel or interrupted
			if (monitor.isCanceled()) {
				long endTime = System.currentTimeMillis();
				// Math.min caps the elapsed time at 5000 ms, so a late cancel reads as a full wait
				// and gets no cancellation note.
				return Math.min(endTime - startTime, SLEEP_IN_MS);				
			}
			
			try {
				// Sleeping in 100 ms steps means a cancel is noticed within about one step.
				Thread.sleep(100);		
			} catch (InterruptedException e) {
				long endTime = System.currentTimeMillis();
				return Math.min(endTime - startTime, SLEEP_IN_MS);				
			}
			
			long currentTime = System.currentTimeMillis();
			if (currentTime < awakeTime) {
				continue;
			} else {
				//slept the whole time, return full 5 seconds
				return SLEEP_IN_MS;
			}
		}
	}

	/** Return this diagnostic's unique identifier. */
	 public String getId() {
		return ID;
	}
}
