/*
 * Picks up to four diagnostic tests, hands each to the execution service to run asynchronously,
 * and then asks the email service to send the admin mail. runTask sets the has-run flag; the value
 * setTaskHasRun returns is taken to mean the task ran before. On the first run only tests whose
 * stored result for this node is not "OK" are picked. Later runs pick tests that never ran or
 * whose period has elapsed. Candidates are sorted most overdue first, with ties broken by id, and
 * then cut to the limit. Subclasses supply test scope and where the flag is kept.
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
import com.ibm.team.repository.service.internal.util.LoggedStackTraceTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A task which runs diagnostics.  It decides which tests to run, and then
 * runs them. Each individual test's results are reported separately, so this task
 * class itself is designed to handle all possible tests.
 */
@AwareOfApplicationMigrationMode
public abstract class AbstractDiagnosticTask extends AbstractAutoScheduledTask
{
	private static final String NLS_ERROR_DURING_TEST_EXECUTION = "DiagnosticTask.ErrorDuringExectuion"; //$NON-NLS-1$



	/**
	 * Upper bound on how many tests one run of the task starts.
	 */
	private static final int MAX_TESTS_TO_RUN = 4;

	/**
	 * Sorts descending by overdue time, so a test overdue by 120 seconds comes before one overdue
	 * by 30; equal times fall back to ascending id, so the order is fully determined.
	 */
	private class MostOverdueComparator implements Comparator<TestDescriptorStruct>
	{
		public int compare(TestDescriptorStruct desc1, TestDescriptorStruct desc2)
		{
			if (desc1.overdueTimeInSeconds > desc2.overdueTimeInSeconds)
				return -1;
			else if (desc2.overdueTimeInSeconds > desc1.overdueTimeInSeconds)
				return 1;
			return desc1.descriptor.getId().compareTo(desc2.descriptor.getId());
		}
	}



	private LoggedStackTraceTracker loggedStackTraceTracker = new LoggedStackTraceTracker();

	private class TestDescriptorStruct
	{
		public DiagnosticDescriptor descriptor;
		public int overdueTimeInSeconds;

		public TestDescriptorStruct(DiagnosticDescriptor descriptor, int overdueTimeInSeconds)
		{
			this.descriptor = descriptor;
			this.overdueTimeInSeconds = overdueTimeInSeconds;
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.async.AbstractAutoScheduledTask#runTask()
	 */
	@Override
	protected void runTask() throws TeamRepositoryException
	{
		// Setting the flag before computing tests also makes getFixedDelay switch from 0 to the
		// normal delay for later runs.
		boolean runBefore = setTaskHasRun(true);	//tasks shall only be run at startup and specification time. runBefore means startup has already run
		boolean firstRun = !runBefore;

		List<DiagnosticDescriptor> testsToRun = computeTestsToRun(firstRun);
		executeTests(testsToRun);

		getDiagnosticEmailService().sendBackgroundTaskAdminEmail();
	}

	private List<DiagnosticDescriptor> computeTestsToRun(boolean firstRun) throws TeamRepositoryException
	{
		List<TestDescriptorStruct> overdue = getDescriptorStructsToRun(firstRun);
		Collections.sort(overdue, new MostOverdueComparator());
		return extractTestsToRun(overdue);
	}

	private List<DiagnosticDescriptor> extractTestsToRun(List<TestDescriptorStruct> overdueTests)
	{
		int listSize = Math.min(overdueTests.size(), MAX_TESTS_TO_RUN);
		List<DiagnosticDescriptor> testsToRun = new ArrayList<DiagnosticDescriptor>(listSize);
		for (int i = 0; i < listSize; i++) {
			testsToRun.add(overdueTests.get(i).descriptor);
		}
		return testsToRun;
	}

	private List<TestDescriptorStruct> getDescriptorStructsToRun(boolean firstRun) throws TeamRepositoryException
	{
		DiagnosticDescriptor[] descriptors;
		try {
			descriptors = DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions();
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}

		List<TestDescriptorStruct> toRun = new ArrayList<TestDescriptorStruct>(descriptors.length);

		long currentTime = System.currentTimeMillis();

		for (DiagnosticDescriptor descriptor : descriptors)
		{
			if (!isCorrectlyScoped(descriptor))
				continue;

			String id = descriptor.getId();
			DiagnosticTestResultItem result = getDiagnosticResultService().getResultForThisNode(id);

			// First-run candidates all get overdue 0, so the comparator orders them by id alone.
			// Tests with no stored result are not rerun here.
			if (firstRun) // only run failing tests
			{
				if (result != null && !result.getStatus().equals("OK")) //$NON-NLS-1$
				{
					toRun.add(new TestDescriptorStruct(descriptor, 0));
				}
			}
			else
			{
				int testPeriod = descriptor.getPeriod();
				// A period of -1 keeps the test out of periodic runs.
				if (testPeriod == -1)
					continue;

				if (result == null)
				{
					// A test with no stored result gets the largest overdue value, so it sorts
					// ahead of every test that has one.
					toRun.add(new TestDescriptorStruct(descriptor, Integer.MAX_VALUE)); //TODO set this below any partially executed
					continue;
				}

				long executionTime = result.getExecutionTime().getTime();
				long msSinceExecution = currentTime - executionTime;
				int secondsSinceExecution = (int) (msSinceExecution / 1000);
				// The period is in minutes. With a 15-minute period (900 s) and a run 1000 s ago,
				// the test is 100 s overdue. A run exactly 900 s ago is due with overdue 0.
				int periodInSeconds = testPeriod * 60;

				if (secondsSinceExecution >= periodInSeconds)
				{
					int overdueTimeInSeconds = secondsSinceExecution - periodInSeconds;
					toRun.add(new TestDescriptorStruct(descriptor, overdueTimeInSeconds));
				}
			}
		}
		return toRun;
	}

	protected abstract boolean isCorrectlyScoped(DiagnosticDescriptor descriptor);

	private void executeTests(List<DiagnosticDescriptor> testsToRun)
	{
		// A registry or repository failure for one test is logged and the loop goes on to the next
		// test.
		for (DiagnosticDescriptor testToRun : testsToRun)
		{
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

	protected abstract boolean getTaskHasRun();

	protected abstract boolean setTaskHasRun(boolean hasRun);

	@Override
	public long getFixedDelay()
	{
		// Returns no delay until the flag is set, so the first scheduling runs at once.
		if (getTaskHasRun())
		{
			return super.getFixedDelay();
		}
		else
		{
			return 0;
		}
	}

	private void logTestFailure(DiagnosticDescriptor test, Exception e)
	{
		String pattern = Messages.getServerString(NLS_ERROR_DURING_TEST_EXECUTION);
		String message = NLS.bind(pattern, test.getTitle());
		// Hands the message and exception to the task's stack-trace tracker, which writes them to
		// this task's log.
		loggedStackTraceTracker.logUniqueStack(getLog(), message, e);
	}

	private IDiagnosticEmailService getDiagnosticEmailService()
	{
		return getService(IDiagnosticEmailService.class);
	}

	private IDiagnosticExecutionService getDiagnosticExecutionService()
	{
		return getService(IDiagnosticExecutionService.class);
	}

	private IDiagnosticResultService getDiagnosticResultService()
	{
		return getService(IDiagnosticResultService.class);
	}
}
