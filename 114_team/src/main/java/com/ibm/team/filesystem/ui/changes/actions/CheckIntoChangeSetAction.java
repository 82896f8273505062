/*
 * Commits a collection of local changes into a target outgoing activity and then refreshes the
 * sync context, as one queued repository operation. The operation uses the repository of the
 * target's model, and any repository failure is reported to the problem collector.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnCommitUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.swt.widgets.Shell;

public class CheckIntoChangeSetAction {

    public static void run(final Shell shell, final IComponentSyncContext context, final IOutgoingRemoteActivity target,
        final Collection<ILocalChange> changes) {
        JobRunner runner = new JobRunner(true);
        // The operation is bound to the local team repository of the target activity's model.
        runner.enqueue(Messages.ChangesDropTargetAdapter_3, new RepositoryOperation(
                target.getActivitySource().getModel().localTeamRepository()) {
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                    throws TeamRepositoryException, OperationFailedException {

                try {
                    // The 100 units are split evenly, with 50 for the commit and 50 for the
                    // refresh.
                    monitor.beginTask(Messages.ChangesDropTargetAdapter_4, 100);
                    context.commitLocalChanges(target, changes, new WarnCommitUser(shell, Messages.ChangesDropTargetAdapter_3),
                            new SubProgressMonitor(monitor, 50));

                    // The refresh runs only if the commit did not throw.
                    context.refresh(false, new SubProgressMonitor(monitor, 50));
                } catch (TeamRepositoryException e) {
                    // Failures are recorded in the collector instead of being thrown, and the
                    // finally block closes the monitor in every case.
                    problems.reportException(e);
                    problems.setProblemSummary(Messages.ChangesDropTargetAdapter_3, e.getMessage());
                } finally {
                    monitor.done();
                }
            }
        });
    }
}
