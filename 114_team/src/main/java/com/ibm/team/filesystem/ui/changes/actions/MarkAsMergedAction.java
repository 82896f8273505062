/*
 * Resolves the selected conflicts as merged in one workspace. selectionChanged enables the action
 * only when the selected conflicts map to exactly one workspace sync context. Running the action
 * enqueues a repository operation with two steps. First it looks for unresolved items that have
 * several conflict items and, if the user confirms a move dialog, runs a move operation for them.
 * Then it gathers the logical changes behind the conflicts and runs a mark-as-merged operation,
 * whose dilemma handler asks the user to confirm the overwrite. Dialogs are opened through
 * syncExec on the display, so the operation waits for the user's answer before it continues.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IMarkAsMergedOperation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.operations.MoveToResolveConflictOperation;
import com.ibm.team.filesystem.client.operations.MarkAsMergedDilemmaHandler;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.DetailsDialog;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.ListDetailsDialog;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnResolveAsMergedUser;
import com.ibm.team.filesystem.ui.changes.dialogs.MoveConflictedItemsDialog;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnMoveUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Marks all selected changes as having been merged with the repository version
 */
public class MarkAsMergedAction extends AbstractActionDelegate {

    /**
     * Enables the action only when the selected conflicts resolve to exactly one workspace
     * context. An empty selection yields no context and conflicts from two workspaces yield two;
     * both leave the action disabled. The cast assumes the selection is structured.
     */
    @Override
	public void selectionChanged(IAction action, ISelection selection) {
    	super.selectionChanged(action, selection);
    	Collection<IConflictItem> conflictItems = ResolveWithProposed.getConflicts((IStructuredSelection)selection);
    	Set<IWorkspaceSyncContext> wscs = ComponentSyncUtil.getWorkspaceContexts(conflictItems);
    	action.setEnabled(wscs.size() == 1);
    }
    
    /**
     * Converts the conflicts to logical changes and runs a single mark-as-merged operation on them
     * against the given workspace connection and conflict report; the problem handler receives the
     * operation's confirmation requests. When no conflict maps to a change, no operation is
     * created and the progress is left unused.
     */
    private void performResolve(final ILogicalConflictReport conflictReport, Collection<IConflictItem> conflicts, final IWorkspaceConnection wc, MarkAsMergedDilemmaHandler problemHandler, SubMonitor progress) throws FileSystemException, TeamRepositoryException {
        Collection<ILogicalChange> changes = ComponentConflictUtil.getChanges(conflicts);
        if (!changes.isEmpty()) {
        	IMarkAsMergedOperation mergedOp = IOperationFactory.instance.getMarkAsMergedOperation(problemHandler);
        	mergedOp.setContext(wc, conflictReport);
        	mergedOp.addChangesToResolve(changes);
        	mergedOp.run(progress);
        }
    }

    @Override
    public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
    	// Runs with the delegate's UI context rather than the passed shell, so every dialog below
    	// is parented to the context's shell.
    	doRun(getContext(), selection);
    }
    private void doRun(final UIContext context, IStructuredSelection selection) {
    	final Shell shell = context.getShell();
        // Conflicts are read from the selection on the calling thread; all repository work happens
        // later inside the enqueued operation.
        final Collection<IConflictItem> conflictItems = ResolveWithProposed.getConflicts(selection);
        IOperationRunner runner = context.getUserOperationRunner();
        runner.enqueue(Messages.MarkAsMergedAction_ResovlveAsMergedJobName, new RepositoryOperation() {
            @Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                SubMonitor progress = SubMonitor.convert(monitor, Messages.MarkAsMergedAction_ResolvingMergedProgressName, 100);
                if (conflictItems.size() > 0) {
                	// Only the first conflict's sync context supplies the workspace connection and
                	// the conflict report. selectionChanged enabled the action only for selections
                	// from one workspace context, so the other conflicts are treated as sharing
                	// it.
                	IConflictItem conflictItem = conflictItems.iterator().next();
                	IComponentSyncContext context = conflictItem.getOutgoingActivitySource().getModel();
                	IWorkspaceConnection wc = context.getOutgoingTeamPlace();
                	ILogicalConflictReport conflictReport = context.getLogicalConflictReport();
					// Of the 100 units, 30 go to the move step and 30 to the mark-as-merged
					// operation; the remaining 40 are never claimed.
					progress.setWorkRemaining(100);
					
                	// first resolve any conflicts that require the conflicting item
                	// to be moved to another location
                	if (!resolveRequiredConflicts(shell, conflictItems, progress.newChild(30))) {
                		return;
                	}
                	
                	// user resolution handler does the confirmation dialogs
                	WarnResolveAsMergedUser problemHandler = new WarnResolveAsMergedUser(shell, Messages.MarkAsMergedAction_ResolveAsMergedTitle) {
						// syncExec runs the dialog on the display thread and blocks the caller
						// until it closes, so result[0] is set before it is returned.
						@Override
						public int confirmMarkAsMerged(final Collection<ILogicalChange> changes) {
							// 0 proceeds with the merge, 1 cancels it
							final int[] result = { 1 };
							Display display = PlatformUI.getWorkbench().getDisplay();
							display.syncExec(new Runnable() {
								@Override
								public void run() {
									ListDetailsDialog dialog = new ListDetailsDialog(shell, 
											Messages.MarkAsMergedAction_ConfirmResolveAsMergedTitle,
											Messages.MarkAsMergedAction_ConfirmOverwriteMessage, 
											MessageDialog.WARNING, DetailsDialog.ButtonBar.YesNoDetails, changes);
									// No is the default button, so pressing Enter cancels rather
									// than overwrites.
									dialog.setDefaultButtonId(IDialogConstants.NO_ID);
									// The listed changes are labelled and decorated the way the
									// local workspace changes view shows them.
									dialog.setLabelProvider(new DecoratingLabelProvider(new LocalWorkspaceChangesViewLabelProvider(false), new LocalSynchronizeDecorator(false)));
									dialog.create();
									if (dialog.open() == IDialogConstants.YES_ID) {
										result[0] = 0;
									} else {
										result[0] = 1;
									}
								}
							});
							return result[0];
						}
                	};
                	problemHandler.setAllowUnmerged(false);
                	performResolve(conflictReport, conflictItems, wc, problemHandler, progress.newChild(30));
                }
            }
        });
    }
    
    /**
     * Collects the unresolved items behind the given conflicts. Where an unresolved item
     * has more than one conflict item, the user is prompted to move the conflicting item
     * to another location and the move is run.
     * 
     * @param conflictItems
     * @param monitor
     * @return always true
     */
    private boolean resolveRequiredConflicts(final Shell shell, Collection<IConflictItem> conflictItems, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException {
    	// The first 50 units are reported once the scan for unresolved items finishes.
    	SubMonitor progress = SubMonitor.convert(monitor, 100);
    	// A set, so two conflicts that lead to the same unresolved item produce one entry;
    	// conflicts with no unresolved item are dropped.
    	HashSet<IUnresolvedItem> unresolvedItems = new HashSet<IUnresolvedItem>();
    	
		// Collect the unresolved items of the conflicts
		for (Iterator iterator = conflictItems.iterator(); iterator.hasNext();) {
			IConflictItem conflictItem = (IConflictItem) iterator.next();
			IUnresolvedItem unresolvedItem = ComponentSyncUtil.findUnresolvedItem(conflictItem);
			if (unresolvedItem != null) {
				unresolvedItems.add(unresolvedItem);
			}
		}
		progress.worked(50);
		
		final List<IConflictItem> required = new ArrayList<IConflictItem>();
		for (Iterator iterator = unresolvedItems.iterator(); iterator.hasNext();) {
			IUnresolvedItem item = (IUnresolvedItem) iterator.next();
			Collection<IConflictItem>items = item.getConflictItems();
			// An unresolved item with, say, three conflict items contributes one entry: its first
			// conflict item in the collection's iteration order. Items with a single conflict add
			// nothing.
			if (items.size() > 1) {
				// unresolved so we need to move the conflicting item
				IConflictItem ci = items.iterator().next();
				required.add(ci);
			}
		}
		if (!required.isEmpty()) {
			// The one-element array lets the Runnable hand the chosen operation back. It stays
			// null unless the dialog closes with OK, in which case no move runs and the caller
			// still goes on to the merge step.
			final MoveToResolveConflictOperation op[] = new MoveToResolveConflictOperation[1];
			shell.getDisplay().syncExec(new Runnable() {
				public void run() {
					MoveConflictedItemsDialog dialog = new MoveConflictedItemsDialog(shell, required);
					if (dialog.open() !=  Window.OK) {
						return;
					}
					op[0] = dialog.getMoveOperation(new WarnMoveUser(shell, Messages.MarkAsMergedAction_MoveConflictedItemTitle, Messages.MarkAsMergedAction_MoveConflictedItemMessage));
				}
			});
			if (op[0] != null) {
				// Runs after syncExec has returned, so the move happens outside the display
				// runnable.
				op[0].run(monitor);
			}
		}
		return true;
    }


	/**
	 * Returns null when there is no active workbench window.
	 */
	static Shell getActiveShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window != null ? window.getShell() : null;
	}
}
