/*
 * Accepts the change sets behind the selected history entries into the workspace. selectionChanged
 * enables the action only when the selection is non-empty and every element is an IHistoryEntry
 * with change semantics. run groups the entries' change sets by the repository of each entry's
 * static namespace, then enqueues one operation that handles each repository in turn. For each one
 * it converts the change sets to item ids and locators and calls AcceptPatchAction.acceptChanges
 * with a workspace-update warning and a dilemma handler built from this action's context.
 */
package com.ibm.team.internal.filesystem.ui.views.history.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.RepositoryNamespace;
import com.ibm.team.filesystem.ui.changes.actions.AcceptPatchAction;
import com.ibm.team.filesystem.ui.changes.actions.StandardAcceptDilemmaHandler;
import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class HistoryAcceptAction extends AbstractActionDelegate {
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// The base class receives the selection before enablement is computed here.
		super.selectionChanged(action, selection);
		boolean isEnabled = false;
		// An empty or non-structured selection leaves the action disabled.
		if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			boolean allValidObjects = true;
			for (Object object : ss.toList()) {
				// A single element that is not an IHistoryEntry, or lacks change semantics,
				// disables the action for the whole selection; three entries with one invalid stay
				// disabled.
				if (!(object instanceof IHistoryEntry) || !((IHistoryEntry) object).hasChangeSemantics()) {
					allValidObjects = false;
					break;
				}
			}
			isEnabled = allValidObjects;
		}
		action.setEnabled(isEnabled);
	}

	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection ss) {
		final Map<ITeamRepository, List<IChangeSet>> repoToChangeSets = new HashMap<ITeamRepository, List<IChangeSet>>();
		// run does not re-check change semantics; it only skips elements that are not entries and
		// entries whose getChangeSet is null.
		for (Object object : ss.toList()) {
			if (object instanceof IHistoryEntry) {
				IHistoryEntry historicEntry = (IHistoryEntry) object;
				ChangeSetWrapper changeSet = historicEntry.getChangeSet();
				if (changeSet != null) {
					ITeamRepository repo = historicEntry.getStaticNamespace().getRepository();
					// The put after add stores newly created lists; two entries from repository A
					// and one from B give A mapped to two change sets and B to one.
					List<IChangeSet> changeSets = repoToChangeSets.get(repo);
					if (changeSets == null) {
						changeSets = new ArrayList<IChangeSet>();
					}
					changeSets.add(changeSet.getChangeSet());
					repoToChangeSets.put(repo, changeSets);
				}
			}
		}
		
		// When no entry yielded a change set, no operation is enqueued at all.
		if (repoToChangeSets.size() > 0) {
			final String name = Messages.HistoryAcceptAction_acceptingJobName;
			getOperationRunner().enqueue(name, new RepositoryOperation() {
				@Override
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
					// Repositories are processed one after another in HashMap order with the same
					// monitor, so an exception from one repository skips the ones not yet handled.
					for (Map.Entry<ITeamRepository, List<IChangeSet>> entry : repoToChangeSets.entrySet()) {
						ITeamRepository repo = entry.getKey();
						List<IChangeSet> changeSets = entry.getValue();
						List<ItemId<IChangeSet>> changeSetItemIds = ItemLists.handlesToIds(changeSets);
						// Fresh handlers are created for each repository, and the job name is
						// reused for the workspace-update warning.
						WarnWorkspaceUpdate warnWorkspaceUpdate = new WarnWorkspaceUpdate(HistoryAcceptAction.this.getContext(), name);
													
						StandardAcceptDilemmaHandler dilemmaHandler = new StandardAcceptDilemmaHandler(HistoryAcceptAction.this.getContext());
						
						// Item ids are turned into locators within a namespace created for that
						// entry's repository.
						AcceptPatchAction.acceptChanges(warnWorkspaceUpdate, dilemmaHandler,
							ItemLocator.idsToLocators(RepositoryNamespace.create(repo), changeSetItemIds), monitor);
					}
				}
			});
		}
	}
}
