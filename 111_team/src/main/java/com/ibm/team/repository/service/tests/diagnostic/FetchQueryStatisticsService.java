/*
 * Service that, when called, opens a transaction and schedules the repository task named
 * GetQueryStatisticsAsyncTask to run after the outermost transaction, passing null as its data.
 * The statistics come from that deferred task, not from this call.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

public class FetchQueryStatisticsService extends AbstractService implements IFetchQueryStatisticsService {

    public FetchQueryStatisticsService()
    {
    }

    public void fetchQueryStatistics() throws TeamRepositoryException {
		this.runInTransaction(true, new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException
			{
				// The service is looked up inside run, so scheduling happens while the transaction
				// opened above is current.
				ITransactionService service = (ITransactionService) getService(ITransactionService.class);
				service.executeTaskAfterCurrentOutermostTransaction("com.ibm.team.repository", "GetQueryStatisticsAsyncTask", null);
				return null;
			}});
	}

}
