/*
 * Remote-service test that triggers the query statistics fetch and then pauses ten seconds so the
 * deferred task can print its summary. The only check is that setUp finds the service.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class AsyncQueryStatisticsTestCase extends AbstractRemoteServiceTestCase {

    private IFetchQueryStatisticsService fetchQueryStatisticsService;

    public AsyncQueryStatisticsTestCase() {
		super();
	}
    
	public AsyncQueryStatisticsTestCase(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		super.setUp();
		// get local reference to service
		fetchQueryStatisticsService = (IFetchQueryStatisticsService) getService(IFetchQueryStatisticsService.class);
		assertNotNull("Cannot continue without a FetchQueryStatisticsService",fetchQueryStatisticsService);
	}

	public void testDBLockStatus() throws Exception {
		fetchQueryStatisticsService.fetchQueryStatistics();
		
		// give time for things to run
		try {
			// No output is inspected, so the test passes whenever fetchQueryStatistics returns
			// without throwing. The pause only gives the scheduled task time to print.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
		
	}

	

}
