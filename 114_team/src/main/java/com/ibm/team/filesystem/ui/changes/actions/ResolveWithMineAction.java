/*
 * Resolves the selected conflicts by keeping the local side, using a mark-as-merged operation.
 * selectionChanged enables the action only when the selected conflicts belong to exactly one
 * workspace sync context. The static resolveWithMine takes the shell and operation runner as
 * arguments and queues the work. That work reads the workspace connection and conflict report from
 * the first conflict, and installs a handler that asks the user on the display thread. It then
 * marks all the changes from the selected conflicts as merged.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IMarkAsMergedOperation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.ListDetailsDialog;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncContext;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnResolveAsMergedUser;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class ResolveWithMineAction extends AbstractActionDelegate {

	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		resolveWithMine(shell, getOperationRunner(), selection);
	}

	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// Assumes a structured selection; the conflicts are gathered by the same helper that
		// resolveWithMine uses.
		Collection<IConflictItem> conflictItems = ResolveWithProposed.getConflicts((IStructuredSelection) selection);
		Set<IWorkspaceSyncContext> wscs = ComponentSyncUtil.getWorkspaceContexts(conflictItems);
		// No conflicts yields an empty set and disables the action; conflicts from two workspace
		// contexts also disable it.
		action.setEnabled(wscs.size() == 1);
	}

	public static void resolveWithMine(final Shell shell, IOperationRunner operationRunner, IStructuredSelection selection) {
		final Collection<IConflictItem> conflictItems = ResolveWithProposed.getConflicts(selection);
		// With no conflicts, nothing is queued and the method returns silently.
		if (conflictItems.isEmpty()) {
			return;
		}

		operationRunner.enqueue(Messages.ResolveWithMineAction_2, new RepositoryOperation() {

			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
				SubMonitor progress = SubMonitor.convert(monitor, Messages.ResolveWithMineAction_3, 100);
				// Connection and report come from the first conflict only. The enablement check
				// limits this action's own selections to one workspace context, so the first item
				// stands for them all.
				IConflictItem conflictItem = conflictItems.iterator().next();
				// The model must be a ComponentSyncContext; any other model type throws
				// ClassCastException inside the operation.
				ComponentSyncContext context = (ComponentSyncContext) conflictItem.getOutgoingActivitySource().getModel();
				IWorkspaceConnection wc = context.getOutgoingTeamPlace();
				ILogicalConflictReport conflictReport = context.getLogicalConflictReport();
				
				WarnResolveAsMergedUser problemHandler = new WarnResolveAsMergedUser(shell, Messages.ResolveWithMineAction_4) {
					// This may be called away from the UI thread. syncExec runs the dialog on the
					// workbench display and blocks until it closes, so the answer is ready before
					// return.
					public int confirmMarkAsMerged(Collection<ILogicalChange> changes) {
						// A one-element array lets the runnable write its answer back, since a
						// captured local must be final.
						final int result[] = new int[] { 1 };
						Display display = PlatformUI.getWorkbench().getDisplay();
						display.syncExec(new Runnable() {
							public void run() {
								ListDetailsDialog dialog = new ListDetailsDialog(shell,
										Messages.ResolveWithMineAction_0,
										Messages.ResolveWithMineAction_1,
										4,
										DetailsDialog.ButtonBar.YesNoDetails,
										changes); 
								dialog.setDefaultButtonId(3);
								dialog.setLabelProvider(new DecoratingLabelProvider(new LocalWorkspaceChangesViewLabelProvider(false), new LocalSynchronizeDecorator(false)));
								dialog.create();
								// A dialog result of 2 maps to 0; any other result, including
								// closing the dialog, maps to 1.
								if (dialog.open() == 2) {
									result[0] = 0;
								} else {
									result[0] = 1;
								}
							}
						});
						return result[0];
					}
				};
				
				Collection<ILogicalChange> changes = ComponentConflictUtil.getChanges(conflictItems);
				// If the conflicts carry no logical changes, the operation ends without running
				// mark-as-merged.
				if (changes.isEmpty()) {
					return;
				}
				IMarkAsMergedOperation mergedOp = IOperationFactory.instance.getMarkAsMergedOperation(problemHandler);
				mergedOp.setContext(wc, conflictReport);
				mergedOp.addChangesToResolve(changes);
				// Only 90 of the 100 progress units go to the operation; the remaining 10 are
				// never used here.
				mergedOp.run(progress.newChild(90));
			}
		});
	}
}
