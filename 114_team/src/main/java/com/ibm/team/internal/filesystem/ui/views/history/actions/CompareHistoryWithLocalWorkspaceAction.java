/*
 * Compares the static namespace of a selected history entry with the workspace tracked for it. In
 * an enqueued operation it resolves that workspace, and if one is found it opens the change
 * explorer on a snapshot comparison of the two.
 */
package com.ibm.team.internal.filesystem.ui.views.history.actions;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.ShareablesUtil;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangesViewConverter;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.SnapshotCompareInput;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Allows compare with local workspace when a static namespace is selected in the history view.
 */
public class CompareHistoryWithLocalWorkspaceAction extends AbstractActionDelegate {

	@Override
	public void run(final Shell shell, final IWorkbenchPage page, IStructuredSelection selection) {
		// Only the first selected element is used, and it is cast to IHistoryEntry.
		compareHistory(getOperationRunner(), shell, page, (IHistoryEntry) selection.getFirstElement());
	}
	
	public static void compareHistory(final IOperationRunner runner, final Shell shell, 
			final IWorkbenchPage page, final IHistoryEntry entry) {
		// Captured on the calling thread before enqueueing, because Display.getCurrent returns
		// null on a thread that has no display; the operation body needs it to resolve the
		// workspace and to open the explorer.
		final Display display = Display.getCurrent();
		runner.enqueue(Messages.CompareHistoryWithLocalWorkspaceAction_compareConfigurationsJobName, new RepositoryOperation() {
			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
					throws TeamRepositoryException, OperationFailedException {
				SubMonitor progress = SubMonitor.convert(monitor, 100);
		  		final ItemNamespace staticNamespace = entry.getStaticNamespace();
		   		// Resolving the tracked workspace takes 20 of the 100 units and is given the
		   		// display and shell captured above.
		   		final ItemNamespace whereToCollaborate = ShareablesUtil.getTrackedWorkspaceFor(display, shell, staticNamespace, progress.newChild(20));
		   		// With no tracked workspace, nothing is opened and no message is shown here.
		   		if (whereToCollaborate == null) {
		   			return;
		   		}
		   		// The compare input is built and the change explorer opened on the captured
		   		// display, not on the operation's thread.
		   		SWTUtil.greedyExec(display, new Runnable() {
					@Override
					public void run() {
						SnapshotCompareInput input = SnapshotCompareInput.create(staticNamespace, whereToCollaborate);
						ChangesViewConverter.openChangeExplorer(page, input);
					}
		   		});
			}
		});
	}

}
