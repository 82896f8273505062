/*
 * Runs as an automatically scheduled task that starts the most overdue diagnostics in the
 * background. Each run reads every descriptor, works out which scheduled tests are due from their
 * last stored result, sorts them from most to least overdue and starts at most four. Tests are
 * handed to IDiagnosticExecutionService to run asynchronously, so the task does not wait for them.
 * A failure to find or start one test is logged, and the remaining tests still start.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@AwareOfApplicationMigrationMode
public class DiagnosticTask extends AbstractAutoScheduledTask {

	private static final String TASK_ID = "DiagnosticTask"; //$NON-NLS-1$
	private static final String NLS_ERROR_DURING_TEST_EXECUTION = "DiagnosticTask.ErrorDuringExectuion"; //$NON-NLS-1$
	/**
	 * Limits how many tests a single run of the task starts; the rest wait for later runs and stay
	 * overdue.
	 */
	private static final int MAX_TESTS_TO_RUN = 4;

	/**
	 * Sorts larger overdue times first and breaks ties by descriptor id, so the order is fixed
	 * from one run to the next.
	 */
	private class MostOverdueComparator implements Comparator<TestDescriptorStruct> {

		public int compare(TestDescriptorStruct desc1, TestDescriptorStruct desc2) {
			if (desc1.overdueTimeInSeconds > desc2.overdueTimeInSeconds) {
				return -1;
			} else if (desc2.overdueTimeInSeconds > desc1.overdueTimeInSeconds) {
				return 1;
			} else {
				return desc1.descriptor.getId().compareTo(desc2.descriptor.getId());
			}
		}

	}

	/**
	 * Pairs a descriptor with how far past its period it is, in seconds.
	 */
	private class TestDescriptorStruct {
		public TestDescriptorStruct(DiagnosticDescriptor descriptor,
				int overdueTimeInSeconds) {
			this.descriptor = descriptor;
			this.overdueTimeInSeconds = overdueTimeInSeconds;
		}
		public DiagnosticDescriptor descriptor;
		public int overdueTimeInSeconds;
	}

	public DiagnosticTask() {
	}

	public String getTaskId() {
		return TASK_ID;
	}

	protected void runTask() throws TeamRepositoryException {
		List<DiagnosticDescriptor> testsToRun = computeTestsToRun();
		executeTests(testsToRun);
	}

	private List<DiagnosticDescriptor> computeTestsToRun() throws TeamRepositoryException {
		List<TestDescriptorStruct> overdueTests = getOverdueTests();
		Collections.sort(overdueTests, new MostOverdueComparator());
		return extractTestsToRun(overdueTests);
	}

	private List<DiagnosticDescriptor> extractTestsToRun(List<TestDescriptorStruct> overdueTests) {
		// With seven overdue tests, listSize is 4, so only the first four of the sorted list are
		// taken.
		int listSize = Math.min(overdueTests.size(), MAX_TESTS_TO_RUN);
		List<DiagnosticDescriptor> testsToRun = new ArrayList<DiagnosticDescriptor>(listSize);
		for (int i = 0; i < listSize; i++) {
			testsToRun.add(overdueTests.get(i).descriptor);
		}
		return testsToRun;
	}

	private List<TestDescriptorStruct> getOverdueTests() throws TeamRepositoryException {
		DiagnosticDescriptor[] descriptors;
		try {
			descriptors = DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions();
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}
		List<TestDescriptorStruct> overdueTests = new ArrayList<TestDescriptorStruct>(descriptors.length);
		long currentTime = System.currentTimeMillis();
		for (DiagnosticDescriptor descriptor : descriptors) {
			int testPeriod = descriptor.getPeriod();
			// A period of -1 marks a test that is not scheduled, so the task never starts it.
			if (testPeriod != -1) {
				String id = descriptor.getId();
				DiagnosticTestResultItem result = getDiagnosticResultService().getResult(id);
				if (result == null) {
					// A test with no stored result gets the largest possible overdue time, so it
					// sorts ahead of every test that has run.
					overdueTests.add(new TestDescriptorStruct(descriptor, Integer.MAX_VALUE));
				} else {
					long executionTime = result.getExecutionTime().getTime();
					long msSinceExecution = currentTime - executionTime;
					int secondsSinceExecution = (int)(msSinceExecution / 1000);
					// The period is counted in minutes. With a period of 30 (1800 seconds) and a
					// last run 2000 seconds ago, the test is 200 seconds overdue; a run 1000
					// seconds ago leaves it out.
					int periodInSeconds = testPeriod * 60;
					if (secondsSinceExecution >= periodInSeconds) {
						int overdueTimeInSeconds = secondsSinceExecution - periodInSeconds;
						overdueTests.add(new TestDescriptorStruct(descriptor, overdueTimeInSeconds));
					}
				}
			}
		}
		return overdueTests;
	}

	private void executeTests(List<DiagnosticDescriptor> testsToRun) {
		for (DiagnosticDescriptor testToRun : testsToRun) {
			String id = testToRun.getId();
			try {
				IDiagnostic diagnostic = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id);
				getDiagnosticExecutionService().executeAsynchronously(diagnostic);
			} catch (TeamServiceRegistryException e) {
				logTestFailure(testToRun, e);
			} catch (TeamRepositoryException e) {
				logTestFailure(testToRun, e);
			}
		}
	}

	private void logTestFailure(DiagnosticDescriptor test, Exception e) {
		String pattern = Messages.getServerString(NLS_ERROR_DURING_TEST_EXECUTION);
		// The message pattern is loaded by key from the server messages, and the test title fills
		// its placeholder.
		String message = NLS.bind(pattern, test.getTitle());
		getLog().error(message, e);
	}

	private IDiagnosticExecutionService getDiagnosticExecutionService() {
		return getService(IDiagnosticExecutionService.class);
	}

	private IDiagnosticResultService getDiagnosticResultService() {
		return getService(IDiagnosticResultService.class);
	}

}
