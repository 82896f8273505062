/*
 * Replaces a workspace, or components selected within it, with the state of its flow target.
 * selectionChanged enables the action from three checks on the selection and relabels it with the
 * target's name. run refuses selections with component context twins and asks for conflict
 * confirmation. It then queues a repository operation that passes the whole selection to
 * WorkspaceUpdateUtil.accept, together with a WarnWorkspaceUpdate handler. That handler skips the
 * multiple-hierarchy prompt when a single workspace node was chosen.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.WorkspaceUpdateUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class ReplaceWorkspaceWithFlowTarget extends AbstractActionDelegate {


	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// The cast assumes the selection is structured; any other ISelection throws
		// ClassCastException here.
		List list = ((IStructuredSelection) selection).toList();
		Set[] filter = ComponentSyncUtil.filter(list, new Class[] {IComponentSyncContext.class, Object.class });
		// All three checks must hold: the second set returned by filter is empty, the selection
		// maps to exactly one workspace context, and allType holds for the first set with argument
		// 2.
		boolean enable = filter[1].isEmpty() && ComponentSyncUtil.getWorkspaceContexts(list).size() == 1 && ComponentSyncUtil.allType(filter[0], 2);
		action.setEnabled(enable);
		// The label is rebuilt on every selection change, so the target name shown always follows
		// the current selection.
		action.setText(NLS.bind(Messages.ReplaceWorkspaceWithFlowTarget_0, DeliverAndOverrideAction.getTargetName(list)));
	}

	
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		final List selectionToReplace = selection.toList();
		// True only for exactly one element that is an IWorkspaceSyncContext. One workspace node
		// gives true, while a workspace node plus a component gives false. The flag is captured by
		// the handler below.
		final boolean replacingAll = selectionToReplace.size() == 1 && selectionToReplace.get(0) instanceof IWorkspaceSyncContext;

		// Cannot replace components which may involve contexts with a twin component
        Set[] filter = ComponentSyncUtil.filter(selectionToReplace, new Class[] {IComponentSyncContext.class, Object.class });
        // When twins are found, a message is shown and run returns before the confirmation prompt
        // or any repository work.
        if (ComponentSyncUtil.hasComponentContextTwins(filter[0])) {
            JFaceUtils.showMessage(Messages.ReplaceWorkspaceWithFlowTarget_3, Messages.ContextTwinsSelected_0, 2);
            return;
        }
        
		if (!WorkspaceUtil.confirmUnresolvedAndConflictsForReplace(shell, selectionToReplace))
			return;

		// The operation covers the team repositories of every selected element, not just one,
		// because the selection can span several.
		getOperationRunner().enqueue(Messages.ReplaceWorkspaceWithFlowTarget_1, new RepositoryOperation(ComponentSyncUtil.getTeamRepositories(selectionToReplace)) {
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {

				WarnWorkspaceUpdate warnWorkspaceUpdate = new WarnWorkspaceUpdate(ReplaceWorkspaceWithFlowTarget.this.getContext(),
						Messages.ReplaceWorkspaceWithFlowTarget_1) {
					
					@Override
					public int noBackupBaselineForComponent(Collection<ConfigurationFacade> configurations, IProgressMonitor monitor) {
						return noBackupBaselineForReplace(configurations, monitor);
					}

					@Override
					public int componentInMultipleHierarchies(IWorkspaceConnection workspace, Collection<IComponentHandle> selectedComponents, Collection<IComponentHandle> subcomponents, IProgressMonitor monitor) {
						// When the whole workspace is being replaced, the multiple-hierarchy
						// question is answered with 0 without asking. Otherwise the shared replace
						// handling decides, given the original selection.
						if (replacingAll) {
							return 0;
						}
						return componentInMultipleHierarchiesForReplace(workspace, selectedComponents, subcomponents, selectionToReplace, monitor);
					}

				};
				// The entire original selection and the handler go to accept, which runs under
				// this operation's monitor.
				WorkspaceUpdateUtil.accept(selectionToReplace, warnWorkspaceUpdate, true, true, monitor);
			}
		});
	}
}
