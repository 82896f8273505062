/*
 * Remote-service test that triggers the table-size statistics fetch and then sleeps so the
 * scheduled task can print its table sizes. setUp fails the test if the service cannot be
 * obtained.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class AsyncTableSizesStatisticsTestCase extends AbstractRemoteServiceTestCase
{

	private IFetchTableSizesStatisticsService fetchTableSizesStatisticsService;

	public AsyncTableSizesStatisticsTestCase() {
		super();
	}

	public AsyncTableSizesStatisticsTestCase(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		super.setUp();
		// get local reference to service
		fetchTableSizesStatisticsService = (IFetchTableSizesStatisticsService) getService(IFetchTableSizesStatisticsService.class);
		assertNotNull("Cannot continue without a TableSizesStatistics", fetchTableSizesStatisticsService);
	}

	/**
	 * Nothing is asserted about output, so success means the call returned without a
	 * TeamRepositoryException.
	 */
	public void testTableSizes() throws Exception {
		fetchTableSizesStatisticsService.fetchTableSizesStatistics();

		// give time for things to run
		try {
			// A ten-second pause, matching the query statistics test, and an interrupt just cuts
			// it short.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
	}

}
