/*
 * Contract for a call that triggers a query statistics report.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IFetchQueryStatisticsService {

    public void fetchQueryStatistics() throws TeamRepositoryException;
    
}
