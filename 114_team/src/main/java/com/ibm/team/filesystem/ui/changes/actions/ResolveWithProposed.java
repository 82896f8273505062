/*
 * Resolves the selected conflict items by applying the accepted changes through an apply-accepted
 * operation, and offers static helpers for gathering conflicts from a selection, naming them and
 * listing them in a dialog. The action is enabled only when the selection's conflicts belong to
 * exactly one workspace sync context. After the user confirms, a background repository operation
 * builds the operation from the first item's component context. If some conflicts need a parent
 * folder, the job blocks on a dialog run on the UI thread, records each chosen parent and name,
 * and only then runs the operation.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IApplyAcceptedOperation;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncContext;
import com.ibm.team.filesystem.rcp.ui.internal.util.WarnApplyAcceptedUser;
import com.ibm.team.filesystem.ui.changes.dialogs.MoveConflictedItemsDialog;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IFolderHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.ListDialog;

public class ResolveWithProposed extends AbstractActionDelegate {

	public ResolveWithProposed() {
	}

	@Override
	public void run(final Shell shell, IWorkbenchPage workbenchPage, IStructuredSelection selection) {
		IOperationRunner operationRunner = getOperationRunner();
		resolveWithProposed(shell, operationRunner,selection);
	}
	@Override
	public void selectionChanged(IAction action, ISelection selection) {	
		super.selectionChanged(action, selection);
		// The cast assumes the action is only offered on structured selections.
		Collection conflictItems = getConflicts((IStructuredSelection) selection);
		Set<IWorkspaceSyncContext> wscs = ComponentSyncUtil.getWorkspaceContexts(conflictItems);
		// Zero contexts, from an empty or conflict-free selection, also disable the action, as do
		// conflicts spanning several workspaces.
		action.setEnabled(wscs.size() == 1);
	}

	// Determine a list of Conflict Items based on a list of ILogicalConflicts
	static List<IConflictItem> getConflictItems(Collection<IComponentSyncContext> contexts, Collection<ILogicalConflict> logicalChanges) {
		List<IConflictItem> result = new ArrayList<IConflictItem>();
		// For each conflict, the contexts are scanned in iteration order and the first one holding
		// a matching item wins. Conflicts found in no context are dropped, so the result can be
		// shorter than the input.
		for (ILogicalChange logicalChange: logicalChanges) {
			for (IComponentSyncContext context: contexts) {
				IConflictItem conflictItem = null;
				for (IConflictItem conflictItemTmp: context.getOutgoingActivitySource().getConflictItems()) {
					// Matching is by object identity, not equals, so the logical change must be
					// the very instance the conflict item holds.
					if (conflictItemTmp.getLogicalChange() == logicalChange) {
						conflictItem = conflictItemTmp;
						break;
					}
				}
				if (conflictItem != null) {
					result.add(conflictItem);
					// Stops after the first matching context, so each conflict adds at most one
					// item.
					break;
				}

			}
		}
		return result;
	}

	public static Collection<IConflictItem> getConflicts(IStructuredSelection selection) {
		// Keeps the first collection returned by the filter, the one holding the IConflictItem
		// elements.
		return ComponentSyncUtil.filter(selection.toList(), IConflictItem.class)[0];
	}

	public static String getName(ILogicalConflict conflict, int id) {
		String[] pathHint = conflict.getPathHint();
		// Only a hint of two or more segments is used. A one-segment or empty hint falls through,
		// so id 3 at time 1000 yields "$1000_3".
		if (pathHint.length > 1) {
			return pathHint[pathHint.length -1];
		}
		return "$" + System.currentTimeMillis() + "_" + id; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Builds but does not open a blocking list dialog that labels entries like the workspace
	 * changes view; the caller opens it.
	 */
	public static ListDialog createConflictDialog(Shell shell, Collection<ILogicalChange> conflictItems, String title, String message) {
		ListDialog dialog = new ListDialog(shell);
		dialog.setContentProvider(new ArrayContentProvider());
		dialog.setLabelProvider(new DecoratingLabelProvider(new LocalWorkspaceChangesViewLabelProvider(false), new LocalSynchronizeDecorator(false)));
		dialog.setInput(conflictItems);
		dialog.setBlockOnOpen(true);
		dialog.setMessage(message);
		dialog.setTitle(title);
		return dialog;
	}


	public static void resolveWithProposed(final Shell shell, IOperationRunner operationRunner, IStructuredSelection selection) {
		// Read before the confirmation so the background job captures the selection as it was when
		// the action ran.
		final Collection<IConflictItem> conflictItems = getConflicts(selection);
		// Cancelling returns before anything is enqueued.
		if (!MessageDialog.openConfirm(shell, Messages.ResolveWithProposed_ConfirmProposedTitle, Messages.ResolveWithProposed_ConfirmProposedMessage)) {
			return;
		}

		operationRunner.enqueue(Messages.ResolveWithProposed_ResolveProposedJobName, new RepositoryOperation() {
			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
				// The monitor has 100 units, of which only 90 are later handed to the operation.
				SubMonitor progress = SubMonitor.convert(monitor, Messages.ResolveWithProposed_ResolvingProposedProgressName, 100);

				Set<IComponentSyncContext> contexts = ComponentSyncUtil.getContexts(conflictItems);
				Set<IWorkspaceSyncContext> wscs = ComponentSyncUtil.getWorkspaceContexts(conflictItems);
				// Rechecked because the job runs later than the enablement check; anything other
				// than one workspace context aborts with IllegalStateException.
				if (wscs.size() != 1) {
					throw new IllegalStateException();
				}

				// The first item supplies the connection and conflict report, relying on the
				// single-workspace check above.
				IConflictItem conflictItem = conflictItems.iterator().next();
				ComponentSyncContext context = (ComponentSyncContext) conflictItem.getOutgoingActivitySource().getModel();
				IWorkspaceConnection wc = context.getOutgoingTeamPlace();
				ILogicalConflictReport conflictReport = context.getLogicalConflictReport();
				Collection<ILogicalChange> changes = ComponentConflictUtil.getChanges(conflictItems);
				IApplyAcceptedOperation op = IOperationFactory.instance.getApplyAcceptedOperation(new WarnApplyAcceptedUser(shell, Messages.ResolveWithProposed_ResolveProposedTitle, true));
				op.setContext(wc, conflictReport);
				op.addChangesToResolve(changes);

				Collection<ILogicalConflict> needParentForResolution = op.needParentForResolution();
				// Conflicts whose content is to be removed need no parent, so they are taken out
				// of the returned collection in place.
				needParentForResolution.removeAll(op.needContentToRemoved());
				if (!needParentForResolution.isEmpty()) {
					// A one-element array lets the UI runnable report back to this job, since
					// captured locals must be final.
					final boolean[] doit = new boolean[1];
					final List<IConflictItem> needed = getConflictItems(contexts, needParentForResolution);
					final IApplyAcceptedOperation finalOp = op;
					// syncExec blocks the job until the dialog closes, keeping the dialog on the
					// display thread.
					shell.getDisplay().syncExec(new Runnable() {
						public void run() {
							MoveConflictedItemsDialog dialog = new MoveConflictedItemsDialog(shell, needed);
							// On cancel doit stays false, so the job returns without running the
							// operation.
							if (dialog.open() != Window.OK) {
								return;
							}

							Hashtable<IComponentSyncContext, MoveConflictedItemsDialog.MoveConflictedItemInfo> result = dialog.getResult();
							for (IConflictItem conflictItem : needed) {
								IComponentSyncContext context = (IComponentSyncContext) conflictItem.getOutgoingActivitySource().getModel();
								MoveConflictedItemsDialog.MoveConflictedItemInfo info = result.get(context);
								ILogicalConflict deletedConflict = (ILogicalConflict) conflictItem.getLogicalChange();
								UUID uuid = deletedConflict.item().getItemId();
								// A folder newly chosen in the dialog takes precedence over the
								// item's old folder.
								IFolderHandle parent = info.newFolders.get(uuid);
								if (parent == null) {
									parent = info.oldFolders.get(uuid);
								}
								String name = info.newNames.get(uuid);
								// Without a new name, the item's current resource name is kept.
								if (name == null) {
									name = conflictItem.getResourceName(false);
								}
								finalOp.setParentForResolution(deletedConflict, parent, name);
								// Set only inside the loop, so if no conflict matched an item,
								// needed is empty and the operation is skipped.
								doit[0] = true;
							}
						}
					});
					if (!doit[0]) {
						return;
					}
				}
				op.run(progress.newChild(90));
			}
		});
	}

}
