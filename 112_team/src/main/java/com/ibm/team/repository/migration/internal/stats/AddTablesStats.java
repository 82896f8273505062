/*
 * Singleton listener that times each component's post-add-tables step and counts the steps that
 * end with ERROR severity. isAddTablesSuccessful is true only while that count is zero.
 */
package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.nls.Messages;

import org.eclipse.core.runtime.IStatus;

public class AddTablesStats extends AbstractMigrationEventListener {

    private static final String NLS_POST_ADD_TABLES_HANDLER_STAT = "_NoId.AddTablesStats.PostAddTablesHandlerStat"; //$NON-NLS-1$
    private static final String NLS_RUNNING_POST_ADD_TABLES_FOR_COMPONENT = "_NoId.AddTablesStats.RunningPostAddTablesForComponent"; //$NON-NLS-1$

    public static final AddTablesStats INSTANCE = new AddTablesStats();
    private long postAddTablesErrorCount = 0;
    /**
     * A single start time is shared by all components, so begin and end calls must not overlap, or
     * a later begin overwrites it.
     */
    private long startPostAddTablesTime = 0;

    private AddTablesStats() {
        ;
    }

    public void fireBeginPostAddTables(String namespaceURI) {
        startPostAddTablesTime = now();
        String message = NLS.bind(Messages.getServerString(NLS_RUNNING_POST_ADD_TABLES_FOR_COMPONENT), namespaceURI);
        logInfo(message);
    }

    public void fireEndPostAddTables(String namespaceURI, IStatus status) {
        // A null status returns before timing, so no stats line is written.
        if (status==null) {
            return;
        }
        if (!status.isOK()) {
            // Warnings are printed but not counted as errors.
            printStatus(status);
            if (status.getSeverity() == IStatus.ERROR) {
                postAddTablesErrorCount++;
            }
        }

        // For example, a begin at 1000 ms and an end at 4500 ms give 3500.
        long postAddTablesTime = now() - startPostAddTablesTime;
        String message = NLS.bind(Messages.getServerString(NLS_POST_ADD_TABLES_HANDLER_STAT), namespaceURI, postAddTablesTime);
        logExtraInfo(message + NEWLINE);
    }

    public long getPostAddTablesErrorCount() {
        return postAddTablesErrorCount;
    }

    public boolean isAddTablesSuccessful() {
        if (postAddTablesErrorCount == 0) {
            return true;
        }
        return false;
    }

 
}
