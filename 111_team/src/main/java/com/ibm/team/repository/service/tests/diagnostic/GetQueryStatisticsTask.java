/*
 * Post-transaction task that prints the collected query statistics to standard output. Both
 * transactionFailed and transactionSucceeded call runTask, so the report appears whatever the
 * outcome of the transaction it follows. runTask opens its own transaction and logs a warning
 * instead of propagating a TeamRepositoryException.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.repository.service.internal.db.util.QueryStatisticsCollector;

import org.eclipse.emf.ecore.EObject;

public class GetQueryStatisticsTask extends AbstractPostOutermostTransactionTask {

    public String getTaskId() {
        return "GetQueryStatisticsTask"; //$NON-NLS-1$
    }

    public void transactionFailed(EObject[] data) {
        runTask();
    }

    public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
        runTask();
    }

    private void runTask() {
        try {
            runInTransaction(true, new ITransactionRunnable() {
                public Object run() throws TeamRepositoryException {
                    // The earlier collecting flag is saved and restored after printing, so only
                    // the print-at-shutdown setting stays changed. For example, if collecting was
                    // off, it is on only around printSummaryAndReset and off again afterwards.
                    boolean save = QueryStatisticsCollector.isCollecting();
                    QueryStatisticsCollector.setCollecting(true);
                    QueryStatisticsCollector.setPrintAtShutdown(true);
                    QueryStatisticsCollector.printSummaryAndReset(System.out);
                    QueryStatisticsCollector.setCollecting(save);
                    return null;
                }
            });
        } catch (TeamRepositoryException e) {
            getLog().warn("Failed to execute query statistics", e);
        }
    }

}
