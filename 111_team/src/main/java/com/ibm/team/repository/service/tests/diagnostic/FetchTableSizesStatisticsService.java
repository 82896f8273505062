/*
 * Service that, when called, opens a transaction and schedules the repository task
 * GetTableSizeStatisticsTask to run after the outermost transaction, passing null as its data. The
 * table sizes are printed by that deferred task, not by this method.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

public class FetchTableSizesStatisticsService extends AbstractService implements IFetchTableSizesStatisticsService 
{

    public FetchTableSizesStatisticsService()
    {
    }

	public void fetchTableSizesStatistics() throws TeamRepositoryException 
	{
		runInTransaction(true, new ITransactionRunnable<Object>() {
			public Object run() throws TeamRepositoryException
			{
				// The service is looked up inside run, so scheduling happens while the transaction
				// opened above is current.
				ITransactionService service = (ITransactionService) getService(ITransactionService.class);
				service.executeTaskAfterCurrentOutermostTransaction("com.ibm.team.repository", "GetTableSizeStatisticsTask", null);
				return null;
			}});
	}
}
