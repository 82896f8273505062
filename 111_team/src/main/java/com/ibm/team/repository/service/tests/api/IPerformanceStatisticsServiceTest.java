package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IPerformanceStatisticsService;

public class IPerformanceStatisticsServiceTest extends AbstractRepositoryServiceTest {

    public IPerformanceStatisticsServiceTest(String name){
        super(name);
    }

    /**
     * Checks only that the call succeeds with a non-negative value; no upper bound is asserted
     * because ping time depends on where the database runs.
     */
    public void testGetDatabasePingTime() throws TeamRepositoryException {
    	// WARNING: This is just a basic test to ensure this doesn't throw an exception
    	// Since the result depends on environmental factors such as where the 
    	// database is being hosted, no upper bound can be put on the result
    	IPerformanceStatisticsService performanceStatisticsService = (IPerformanceStatisticsService) getService(IPerformanceStatisticsService.class);
    	int result = performanceStatisticsService.getDatabasePingTime();
    	assertTrue(result >= 0);
    	
    	System.out.println("IPerformanceStatisticsServiceTest testGetDatabasePingTime result=" + result);
    }
}
