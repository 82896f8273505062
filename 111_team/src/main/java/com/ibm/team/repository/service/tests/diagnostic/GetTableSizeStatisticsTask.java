/*
 * Post-transaction task that prints a tab-delimited listing of table sizes to standard output.
 * Either transaction outcome triggers runTask. runTask looks up the component metadata, component
 * and connection pool services, then builds a TableSizeStatisticsCollector from them inside a new
 * transaction. Failures are logged as warnings rather than rethrown.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.diagnostics.TableSizeStatisticsCollector;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;

import org.eclipse.emf.ecore.EObject;

public class GetTableSizeStatisticsTask extends
		AbstractPostOutermostTransactionTask {

	public String getTaskId() {
		return "GetTableSizeStatisticsTask"; //$NON-NLS-1$
	}

	public void transactionFailed(EObject[] data) {
		runTask();
	}

	public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
		runTask();
	}

	public void runTask() {

		// The services are resolved before the transaction starts and are captured by the
		// anonymous runnable, which is why they are declared final.
		final IComponentMetadataProviderManagerService cmpms = 
			(IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class);
		final IComponentService componentService = 
			(IComponentService) this.getService(IComponentService.class);
		final IConnectionPoolService poolService = 
			(IConnectionPoolService) getService(IConnectionPoolService.class);
		try {
			runInTransaction(true, new ITransactionRunnable() {
				public Object run() throws TeamRepositoryException {
					TableSizeStatisticsCollector tc = 
						new TableSizeStatisticsCollector(cmpms, componentService, poolService);
					// A new collector is created on every run and writes straight to standard
					// output.
					tc.printTabDelimitedTableSizes(System.out);
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			getLog().warn("Failed to get table statistics", e);
		}
	}
}
