/*
 * Transfers the selected locks, which must all come from one repository, to a contributor the user
 * picks, then reopens the lock search. The run method groups the selection by repository and
 * refuses a mixed selection. It then prompts for the new owner and enqueues a background
 * RepositoryOperation. That operation calls transfer for each lock entry and then a single run on
 * one transfer operation. The selectionChanged method enables the action only when every selected
 * lock that has an owner is owned by the user logged in to that lock's repository.
 */
package com.ibm.team.internal.filesystem.ui.views.search.lock.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.operations.ITransferLockOperation;
import com.ibm.team.filesystem.ide.ui.internal.actions.search.AbstractSearchAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.search.SearchForLocksAction;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.ContributorPicker;
import com.ibm.team.internal.filesystem.ui.util.WarnLockUser;
import com.ibm.team.internal.filesystem.ui.views.search.lock.LockEntry;
import com.ibm.team.internal.filesystem.ui.views.search.lock.LockSearchCriteria;
import com.ibm.team.internal.filesystem.ui.views.search.lock.LockSearchView;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Transfers the selected locks to a chosen contributor.
 */
public class LockTransferAction extends LockSearchUnlockAction {

	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		// An empty map means nothing in the selection resolved to a lock entry, so the action
		// returns before any prompt.
		final Map<ITeamRepository, List<LockEntry>> repoBatch = LockEntry.getLockEntriesBatchedByRepo(selection.toList());
		if (repoBatch.isEmpty()) {
			return;
		}
		// The contributor picker is opened against a single repository, so a selection that spans
		// two or more repositories is rejected with a message.
		if (repoBatch.size() > 1) {
			JFaceUtils.showMessage(Messages.LockTransferAction_0, Messages.LockTransferAction_1, 1);
			return;
		}
		
		ItemId<IContributor> contributor = null;
		final ITeamRepository repo = repoBatch.keySet().iterator().next();
		// Cancelling the picker throws OperationCanceledException, and returning here leaves every
		// lock unchanged.
		try {
			contributor = ContributorPicker.pickContributor(getContext(), Messages.LockTransferAction_2, Messages.LockTransferAction_3,
				repo, Collections.EMPTY_LIST);
		} catch (OperationCanceledException e) {
			return;
		}
		final IContributorHandle contributorHandle = (IContributorHandle) contributor.toHandle();
		// The context is captured on the calling thread so that the background operation can
		// reopen the search view after the transfer.
		final UIContext context = getContext();
		getOperationRunner().enqueue(Messages.LockTransferAction_0, new RepositoryOperation(repoBatch.keySet()) {
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
				ITransferLockOperation transferLockOperation = IOperationFactory.instance.getTransferLockOperation(new WarnLockUser());
				LockSearchCriteria criteria = null;
				// Every entry is handed to the same operation with its current owner and the new
				// owner, and nothing runs until run(monitor) below. The search criteria are taken
				// from the first entry only.
				for (List<LockEntry> lockEntries : repoBatch.values()) {
					for (LockEntry lockEntry : lockEntries) {
						transferLockOperation.transfer(lockEntry.getWorkspaceConnection(monitor), lockEntry.getComponent(),
							lockEntry.getVersionable(), lockEntry.getContributor(), contributorHandle);
						if (criteria == null) {
							criteria = lockEntry.getLockSearchCriteria();
						}
					}
				}
				transferLockOperation.run(monitor);
				
				// The search is reopened only when a context exists and at least one entry was
				// processed, because criteria stays null for an empty batch.
				if (context != null && criteria != null) {
					AbstractSearchAction.openSearch(context, SearchForLocksAction.ARGS.searchViewImage, criteria, LockSearchView.class);
				}
			}
		});
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// The action starts enabled and is turned off at the first lock owned by someone else, so
		// an empty or non-structured selection leaves it enabled.
		action.setEnabled(true);
		
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection sSelection = (IStructuredSelection)selection;
			// check that this only applies to your own locks
			Map<ITeamRepository, List<LockEntry>> repoBatch = LockEntry.getLockEntriesBatchedByRepo(sSelection.toList());
			for (Iterator iterator = repoBatch.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<ITeamRepository, List<LockEntry>> entry = (Map.Entry<ITeamRepository, List<LockEntry>>) iterator.next();
				ITeamRepository repo = entry.getKey();
				for (LockEntry lockEntry : entry.getValue()) {
					// A lock with no contributor does not block the action. For example, if one
					// selected lock has a null owner and a second is owned by another user, the
					// second lock disables the action.
					if (lockEntry.getContributor() != null && !lockEntry.getContributor().sameItemId(repo.loggedInContributor())) {
						action.setEnabled(false);
						return;
					}
				}
			}
		}
	}
}
