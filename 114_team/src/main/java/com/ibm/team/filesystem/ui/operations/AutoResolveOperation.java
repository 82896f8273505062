/*
 * Queues every given conflict item into one auto-resolve operation and runs it under the
 * repository operation framework. Each item's outgoing activity source supplies the local
 * workspace connection and the logical conflict report, which are queued with the item's logical
 * change. The queued work then runs in a single pass, and the resolved count is kept for callers
 * to read afterwards.
 */
package com.ibm.team.filesystem.ui.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.operations.AutoResolveConflictsDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IAutoResolveConflictsOperation;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class AutoResolveOperation extends RepositoryOperation {

	private final AutoResolveConflictsDilemmaHandler problemHandler;
	private Collection<IConflictItem> items;
	/**
	 * Added to on each run and never reset, so two runs over the same instance sum their counts.
	 */
	private int conflictsResolvedCount;

	public AutoResolveOperation(Collection<IConflictItem> items, AutoResolveConflictsDilemmaHandler problemHandler) {
		super();
		// Null is rejected, but an empty collection is accepted and runs with zero progress ticks.
		if (items == null) {
			throw new IllegalArgumentException();
		}
		if (problemHandler == null) {
			throw new IllegalArgumentException();
		}
		this.items = items;
		this.problemHandler = problemHandler;
	}

	public void repositoryRun(final IProgressMonitor monitor, final IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
		final SubMonitor progress = SubMonitor.convert(monitor, items.size());
		
		final TeamRepositoryException[] teamRepositoryExceptions = new TeamRepositoryException[1];
			try {
				// A single operation collects all items, so conflict dilemmas for the whole batch
				// go to the same handler.
				IAutoResolveConflictsOperation autoResolveConflictsOperation = IOperationFactory.instance.getAutoResolveConflictsOperation(problemHandler, IRepositoryResolver.EXISTING_SHARED);
				for (IConflictItem conflict : items) {
					IComponentSyncContext model = conflict.getOutgoingActivitySource().getModel();
					IWorkspaceConnection workspaceConnection = model.getWorkspaceSyncContext().getLocal();
					ILogicalConflictReport conflictReport = model.getLogicalConflictReport();
					autoResolveConflictsOperation.autoResolveConflict(workspaceConnection, conflictReport, conflict.getLogicalChange());
				}
				// Runs only after every item is queued, giving the child monitor the full item
				// count as its work.
				autoResolveConflictsOperation.run(progress.newChild(items.size()));
				conflictsResolvedCount += autoResolveConflictsOperation.numberOfConflictsResolved();
			} catch (final FileSystemException e) {
				// FileSystemException is held as a TeamRepositoryException and rethrown once the
				// try block ends.
				teamRepositoryExceptions[0] = e;
			}
		if (teamRepositoryExceptions[0] != null) {
			throw teamRepositoryExceptions[0];
		}
	}

	/**
	 * Returns 0 until repositoryRun has completed a run.
	 */
	public int numberOfConflictsResolved() {
		return conflictsResolvedCount;
	}

}
