/*
 * Auto-resolves the conflicts found under a selection in the changes navigator. Change sources,
 * unresolved sources, folders and items are expanded into their conflict items. If any of those
 * items has type 3, the user must confirm in a dialog before anything runs. The operation is then
 * queued: it drops items that are no longer conflicted, runs the auto-resolve, and warns if
 * conflicts remain. getConflictedItems reads the current conflicts of all connected sync contexts,
 * both before and after the resolve.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.ui.internal.util.StandardAutoResolveDilemmaHandler;
import com.ibm.team.filesystem.ui.operations.AutoResolveOperation;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * An action which adds auto-resolve to the changes navigator
 */
public class AutoResolveAction extends AbstractActionDelegate
{
    public AutoResolveAction()
    {
    }

	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		Collection<IConflictItem> conflictItems = getConflictItems(selection);
		UIContext context = getContext();
		autoResolve(context, conflictItems);
	}

	/**
	 * Static so that callers outside the action can start an auto-resolve with their own UI
	 * context.
	 */
	public static void autoResolve(final UIContext context, final Collection<IConflictItem> items) {
	    
		// An empty collection shows an error and queues nothing.
		if (items.size() == 0)
		{
			MessageDialogFactory.showMessage(context.getShell(), Messages.AutoResolveAction_0, StatusUtil.newStatus(AutoResolveAction.class, IStatus.ERROR, Messages.AutoResolveAction_1));
			return;
		}
		
		Collection<IConflictItem> autoResolveItems = NewCollection.arrayList();
		for (IConflictItem conflict : items) {
			// Only type-3 conflicts need confirmation. If there are none, the operation is queued
			// without a dialog.
			if (conflict.getType() == 3) {
				autoResolveItems.add(conflict);
			}
		}
		if (autoResolveItems.size() > 0) {
			// The singular or plural text is picked by count, and then a shared suffix is added.
			String message = autoResolveItems.size() > 1 ? Messages.AutoResolveAction_2 : Messages.AutoResolveAction_3;
			message += Messages.AutoResolveAction_4;
			ArrayList<ILogicalChange> autoResolveChanges = new ArrayList<ILogicalChange>(autoResolveItems.size());
			for (IConflictItem autoResolveItem : autoResolveItems) {
				autoResolveChanges.add(autoResolveItem.getLogicalChange());
			}
			Dialog dialog = ResolveWithProposed.createConflictDialog(context.getShell(), autoResolveChanges, Messages.AutoResolveAction_5, message);
			// Goes on only when the first button (index 0) is chosen. Any other result, including
			// closing the dialog, cancels.
			if (dialog.open() != 0) {
				return;
			}
		}

		/* get a dilemma handler for the auto resolver */
		final StandardAutoResolveDilemmaHandler dilemmaHandler = new StandardAutoResolveDilemmaHandler(context, true);
		
		context.getUserOperationRunner().enqueue(Messages.AutoResolveAction_6, new RepositoryOperation() {

			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException,
					FileSystemException, OperationFailedException {
				
                // Filters again at run time because the conflicts may have changed since the
                // operation was queued. Items no longer listed by a connected context are dropped,
                // and contains compares with equals.
                List<IConflictItem> filtered = new ArrayList<IConflictItem>();
				List<IConflictItem> conflictedItems = getConflictedItems();
				for (IConflictItem item : items) {
					if (conflictedItems.contains(item)) {
						filtered.add(item);
					}
				}
				if (filtered.isEmpty()) return;
				AutoResolveOperation autoResolveOp = new AutoResolveOperation(filtered, dilemmaHandler);
				autoResolveOp.repositoryRun(monitor, problems);
				
				final int result = autoResolveOp.numberOfConflictsResolved();
				
				// Remaining conflicts are checked only when fewer were resolved than tried. For
				// example, 2 resolved out of 3 leads to the check.
				if (result < filtered.size()) {
					boolean stillHasConflict = false;
					Iterator<IConflictItem> iter1 = filtered.iterator();
					while(!stillHasConflict && iter1.hasNext()) {
						IVersionableHandle one = iter1.next().getItem();
						Iterator<IConflictItem> iter2 = getConflictedItems().iterator();
						while(!stillHasConflict && iter2.hasNext()) {
							IVersionableHandle two = iter2.next().getItem();
							// A null handle on either side counts as still conflicted. Otherwise a
							// match on item ID does.
							if (one == null || two == null || one.getItemId().equals(two.getItemId())) {
								stillHasConflict = true;
							}
						}
					}
					// If no filtered item matches a current conflict, no warning is shown, even
					// though the count was short.
					if (!stillHasConflict) {
						return;
					}
					// The warning is posted through the context because this code runs inside the
					// queued operation.
					context.asyncExec(new Runnable() {
						public void run() {
							// Zero resolved gives one warning, and a partial result gives the
							// other.
							if (result == 0) {
								MessageDialog.openWarning(context.getShell(), Messages.AutoResolveAction_7, Messages.AutoResolveAction_8);
							} else {
								MessageDialog.openWarning(context.getShell(), Messages.AutoResolveAction_9, Messages.AutoResolveAction_10);
							}
						}
					});
				}
			}
		});
	}

	public static List<IConflictItem> getConflictedItems() {
		List<IConflictItem> conflictedItems = new ArrayList<IConflictItem>();
		// Conflicts from disconnected sync contexts are left out.
		for (IComponentSyncContext context : FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncContexts()) {
			if (!ComponentSyncUtil.isDisconnected(context))
				conflictedItems.addAll(context.getOutgoingActivitySource().getConflictItems());
		}
		return conflictedItems;
	}


	/**
	 * Get the conflict items under the selection. If the selection
	 * contains an unresolved folder then the content of the folder is included.
	 * 
	 * @param selection
	 * @return the set of conflicts in the selection
	 */
	public static Collection<IConflictItem> getConflictItems(IStructuredSelection selection) {
		List itemsInSelection = selection.toList();
		return getConflictItems(itemsInSelection);
	}

	public static Collection<IConflictItem> getConflictItems(List itemsInSelection) {
		// A set removes duplicates when the selection overlaps, such as a folder together with one
		// of its items. Elements of any other type add nothing.
		Set<IConflictItem> items = NewCollection.hashSet();
		for (Iterator iterator = itemsInSelection.iterator(); iterator.hasNext();) {
			Object next =  iterator.next();
			// A whole change source adds every conflict of its outgoing activity source.
			if (next instanceof ILocalChangeSource) {
			    ILocalChangeSource lcs = (ILocalChangeSource) next;
				IComponentSyncContext context = lcs.getModel();
				items.addAll(context.getOutgoingActivitySource().getConflictItems());
			} else if (next instanceof IUnresolvedSource) {
			    IUnresolvedSource unresolved = (IUnresolvedSource)next;
			    for (IUnresolvedFolder folder : unresolved.getFolders()) {
			        items.addAll(getConflicts(folder));
			    }
			} else if (next instanceof IConflictItem) {
			    IConflictItem conflictItem = (IConflictItem) next;
			    items.add(conflictItem);
			} else if (next instanceof IUnresolvedItem) {
			    IUnresolvedItem ui = (IUnresolvedItem) next;
			    items.addAll(ui.getConflictItems());
			} else if (next instanceof IUnresolvedFolder) {
			    IUnresolvedFolder uf = (IUnresolvedFolder) next;
                items.addAll(getConflicts(uf));
			}
		}
		return items;
	}

	private static List<IConflictItem> getConflicts(IUnresolvedFolder uf) {
        List<IConflictItem> conflicts = NewCollection.arrayList();
        // Collects the conflicts of the unresolved items the folder returns directly.
        for (IUnresolvedItem item : uf.getItems()) {
            conflicts.addAll(item.getConflictItems());
        }
        return conflicts;
    }

    public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		IStructuredSelection ss = (IStructuredSelection) selection;
		Collection<IConflictItem> items = Collections.emptyList();
	
		// Overwrites the empty default, so the action is enabled only when the expansion found at
		// least one conflict item.
		items = getConflictItems(ss);

		// enable only if the selection holds conflict items
		action.setEnabled(!items.isEmpty());
	}
}
