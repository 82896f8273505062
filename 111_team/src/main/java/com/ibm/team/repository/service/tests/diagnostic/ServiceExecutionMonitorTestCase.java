/*
 * Checks that ExecutingServiceMonitor lists service calls while they are still running. Each test
 * submits calls to blocking service methods on a thread pool. It waits until the service reports
 * that many calls blocked, then counts the monitor's entries by service class and method name.
 * tearDown unblocks the calls so the pool threads can finish, then shuts the pool down.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.diagnostics.ExecutingServiceMonitor;
import com.ibm.team.repository.service.internal.diagnostics.RootServiceData;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceExecutionMonitorTestCase extends AbstractRemoteServiceTestCase {

    private ThreadPoolExecutor executor;

	public ServiceExecutionMonitorTestCase(String method)
	{
		super(method);
	}
	
	protected void setUp() throws Exception
	{
		super.setUp();
		// With an unbounded queue the pool never grows past its 5 core threads, so at most 5 calls
		// can block at once. The largest test submits 4 calls; a sixth would sit in the queue and
		// never start.
		BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		executor = new ThreadPoolExecutor(5, 100, 1,
                TimeUnit.SECONDS, queue);
		
	}
	protected void tearDown() throws Exception {
		// Unblocks first, because shutdown does not interrupt running tasks; awaitTermination then
		// waits up to 10 seconds for them to end.
		getService(IBlockingMethodService.class).unblock();
		executor.shutdown();
		executor.awaitTermination(10, TimeUnit.SECONDS);
		super.tearDown();
	}
	
	public void testSingleService() throws TeamRepositoryException
	{
		//Start off with the most simple test case 
		scheduleMethod1();
		
		//wait until the service blocks
		waitForActiveCount(1);
		
		RootServiceData[] data = ExecutingServiceMonitor.getCurrentlyExecutionServices();
		List<RootServiceData> method1s = findMethods(data, 1);
		assertEquals(1, method1s.size());
	}
	
	public void testTwoCallsToSameService() throws TeamRepositoryException
	{
		scheduleMethod1();
		scheduleMethod1();
		
		waitForActiveCount(2);

		RootServiceData[] data = ExecutingServiceMonitor.getCurrentlyExecutionServices();
		List<RootServiceData> method1s = findMethods(data, 1);
		assertEquals(2, method1s.size());
	}
	
	public void testManyCallsService() throws TeamRepositoryException
	{
		scheduleMethod1();
		scheduleMethod1();
		scheduleMethod2();
		scheduleMethod3();
		
		waitForActiveCount(4);

		RootServiceData[] data = ExecutingServiceMonitor.getCurrentlyExecutionServices();
		List<RootServiceData> method1s = findMethods(data, 1);
		assertEquals(2, method1s.size());
		assertEquals(1, findMethods(data, 2).size());
		assertEquals(1, findMethods(data, 3).size());
		
	}
	
	private List<RootServiceData> findMethods(RootServiceData[] data, int methodNum) {
		List<RootServiceData> result = new ArrayList<RootServiceData>();
		for (RootServiceData entry : data) {
			// Matches on the service class name and on "method" plus the number, e.g. 3 gives
			// method3.
			if(entry.getService().equals(BlockingMethodService.class.getName())
					&& entry.getMethod().getName().equals("method" + methodNum)) //$NON-NLS-1$
			{
				result.add(entry);
			}
		}
		return result;
	}

	private void waitForActiveCount(int count)
			throws TeamRepositoryException {
		// Returns once the service reports count calls blocked, so the monitor snapshot below is
		// taken while all of them are still executing.
		getService(IBlockingMethodService.class).waitForBlocked(count);
	}

	private void scheduleMethod1() {
		this.executor.submit(new Runnable() {
			public void run() {
				try {
					getService(IBlockingMethodService.class).method1();
				} catch (TeamRepositoryException e) {
					// Failures are only printed, not reported to the test thread.
					e.printStackTrace();
				}
			}
		});
	}
	
	private void scheduleMethod2() {
		this.executor.submit(new Runnable() {
			public void run() {
				try {
					getService(IBlockingMethodService.class).method2();
				} catch (TeamRepositoryException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void scheduleMethod3() {
		this.executor.submit(new Runnable() {
			public void run() {
				try {
					getService(IBlockingMethodService.class).method3();
				} catch (TeamRepositoryException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
