/*
 * Auto-resolves the selected unresolved changes in a component's current port and enables itself
 * only for selections where that makes sense. The selected nodes are grouped by repository, then
 * workspace item id, then component item id, and a repository operation is enqueued on the given
 * runner. That operation first offers to save dirty compare editors for the nodes. It then runs
 * one update-current-patch operation per component and re-reads the current patch to see which
 * changes ended up resolved. Compare editors for resolved changes are closed if clean, and the
 * user is told when any change stayed unresolved.
 */
package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.OperationFactory;
import com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Attempts to auto-resolve selected {@link VersionableChangeNode}s.
 */
public class AutoResolveVersionableChangeAction extends AbstractAutoResolvePortChangeAction {
	
	/**
	 * Checks whether or not this action is valid for a given {@link ISelection}.  Valid changes must be
	 * unresolved and not dependent on another change.
	 * 
	 * @param selection the selection to check
	 * @return whether or not the selection is valid for this action to run on
	 */
	public static boolean isValidSelection(ISelection selection) {
		// The result stays false for a non-structured or empty selection; otherwise every element
		// must be a node that is neither resolved nor dependent on another change, and the first
		// element failing either test ends the scan.
		boolean isValid = false;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			if(ss.size() > 0) {
				boolean allValidObjects = true;
				for(Object object : ss.toList()) {
					if(!(object instanceof VersionableChangeNode)) {
						allValidObjects = false;
						break;
					}
					VersionableChangeNode node = (VersionableChangeNode) object;
					if(node.isResolved() || node.isDependentOnChange()) {
						allValidObjects = false;
						break;
					}
				}
				isValid = allValidObjects;
			}
		}
		return isValid;
	}
	
	/**
	 * Attempts to auto-resolve a selection of {@link VersionableChangeNode}s using the given {@link IOperationRunner}.
	 * 
	 * @param selection the current selection
	 * @param page the active workspace page
	 * @param shell the active shell
	 * @param runner the {@link IOperationRunner} to use when running the operation
	 */
	public static void autoResolveVersionableChange(IStructuredSelection selection, final IWorkbenchPage page, final Shell shell, IOperationRunner runner) {
		// get the selected version change nodes and group them by repo, workspace and component
		final Set<VersionableChangeNode> allVersionableChangeNodes = new HashSet<VersionableChangeNode>(selection.size());
		// Collecting into a set drops duplicate nodes, and elements that are not nodes are
		// skipped, so this method still works on a selection that was never checked by
		// isValidSelection.
		for (Object object : selection.toList()) {
			if (object instanceof VersionableChangeNode) {
				allVersionableChangeNodes.add((VersionableChangeNode) object);
			}
		}
		// When nothing usable was selected, no job is enqueued at all.
		if (allVersionableChangeNodes.size() > 0) {
			final Map<ITeamRepository, Map<UUID, Map<UUID, List<VersionableChangeNode>>>> versionableChangeNodeMap = 
				new HashMap<ITeamRepository, Map<UUID,Map<UUID,List<VersionableChangeNode>>>>();
			for (VersionableChangeNode versionableChangeNode : allVersionableChangeNodes) {
				ITeamRepository repo = versionableChangeNode.getRepository();
				// Grouping uses the item ids of the resolved workspace and the component, so nodes
				// reached through different handle objects for the same workspace or component
				// land in the same bucket.
				UUID workspaceUUID = versionableChangeNode.getWorkspaceConnection().getResolvedWorkspace().getItemId();
				UUID componentUUID = versionableChangeNode.getComponent().getItemId();
				Map<UUID, Map<UUID, List<VersionableChangeNode>>> workspaceToComponentMap = versionableChangeNodeMap.get(repo);
				// Each level is created on first use and put back into its parent at the end of
				// the loop, which is what links a newly created inner map into the tree;
				// re-putting an existing map changes nothing.
				if (workspaceToComponentMap == null) {
					workspaceToComponentMap = new HashMap<UUID, Map<UUID,List<VersionableChangeNode>>>();
				}
				Map<UUID, List<VersionableChangeNode>> componentToPortMap = workspaceToComponentMap.get(workspaceUUID);
				if (componentToPortMap == null) {
					componentToPortMap = new HashMap<UUID, List<VersionableChangeNode>>();
				}
				List<VersionableChangeNode> versionableChangeNodes = componentToPortMap.get(componentUUID);
				if (versionableChangeNodes == null) {
					versionableChangeNodes = new ArrayList<VersionableChangeNode>();
				}
				versionableChangeNodes.add(versionableChangeNode);
				componentToPortMap.put(componentUUID, versionableChangeNodes);
				workspaceToComponentMap.put(workspaceUUID, componentToPortMap);
				versionableChangeNodeMap.put(repo, workspaceToComponentMap);
			}
			String jobName = Messages.AutoResolveVersionableChangeAction_JOB_NAME;
			// The dilemma handler is built here, on the caller's thread, from the shell, before
			// the job runs.
			final UpdateCurrentPatchDilemmaHandler dilemmaHandler = getUpdateCurrentPortDilemmaHandler(shell);
			// The operation is given the set of repositories involved in the selection.
			runner.enqueue(jobName, new RepositoryOperation(versionableChangeNodeMap.keySet()) {

				@Override
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
						throws TeamRepositoryException, FileSystemException, OperationFailedException {
					int size = allVersionableChangeNodes.size();
					// Work is sized at ten units per node: one unit per node for saving editors,
					// then nine units for each component's run; for example 3 nodes in 2
					// components give 30 units, 3 for saving and 9 + 9 for the runs.
					SubMonitor progress = SubMonitor.convert(monitor, size * 10);
					// Saving happens before any auto-resolve, so the user can save unsaved edits
					// in the compare editors for these changes before their files are touched.
					OpenVersionableChangeInCompareEditorAction.saveOpenCompareEditors(versionableChangeNodeMap, page, shell, progress.newChild(size));
					List<VersionableChangeNode> compareEditorsToClose = new ArrayList<VersionableChangeNode>();
					boolean failedToResolve = false;
					for (Map.Entry<ITeamRepository, Map<UUID, Map<UUID, List<VersionableChangeNode>>>> repoToWorkspaceMapEntry : versionableChangeNodeMap.entrySet()) {
						for (Map.Entry<UUID, Map<UUID, List<VersionableChangeNode>>> workspaceToComponentMap : repoToWorkspaceMapEntry.getValue().entrySet()) {
							for (Map.Entry<UUID, List<VersionableChangeNode>> componentToVersionableChangesMap : workspaceToComponentMap.getValue().entrySet()) {
								List<VersionableChangeNode> versionableChangeNodes = componentToVersionableChangesMap.getValue();
								if (versionableChangeNodes.size() > 0) {
									// All nodes in one bucket share a workspace and component, so
									// the first node supplies the connection and component handle
									// for the whole batch.
									IWorkspaceConnection workspaceConnection = versionableChangeNodes.get(0).getWorkspaceConnection();
									IComponentHandle componentHandle = versionableChangeNodes.get(0).getComponent();
									// One operation per component: every node in the batch is
									// queued for auto-resolve, then the operation runs once.
									IUpdateCurrentPatchOperation op = OperationFactory.getInstance().getUpdateCurrentPortOperation(dilemmaHandler);
									op.setContext(workspaceConnection, componentHandle);
									for(VersionableChangeNode node : versionableChangeNodes) {
										op.autoResolve(node.getVersionable(), null, true);
									}
									op.run(progress.newChild(9));
									
									// The current patch is read again after the run because the
									// node objects still hold their earlier state; only the
									// refreshed change tells whether auto-resolve succeeded.
									ICurrentPatch currentPort = 
										workspaceConnection.getCurrentPatch(componentHandle);
									if (currentPort != null) {
										for (VersionableChangeNode node : versionableChangeNodes) {
											IVersionableChange updatedChange = currentPort.getVersionableChange(node.getVersionableChange().getId());
											// A change whose id no longer appears in the patch
											// counts as neither resolved nor failed, so its editor
											// stays open and no prompt is raised for it.
											if (updatedChange != null) {
												if (updatedChange.isResolved()) {
													compareEditorsToClose.add(node);
												} else {
													failedToResolve = true;
												}
											}
										}
									}
								}
							}
						}
					}
					// Closing and the failure prompt happen only after every component has been
					// processed, so the user gets at most one prompt per run.
					OpenVersionableChangeInCompareEditorAction.closeNonDirtyCompareEditors(compareEditorsToClose, page, shell);
					if (failedToResolve) {
						promptToIndicateFailureToAutoResolve(shell);
					}
					progress.done();
				}
			});
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// The action is enabled only when isValidSelection accepts the new selection.
		action.setEnabled(isValidSelection(selection));
	}

	@Override
	public void run(final Shell shell, final IWorkbenchPage page, IStructuredSelection selection) {
		// The action instance supplies its own operation runner; all grouping and resolving
		// happens in the static method, which other callers can use with their own runner.
		autoResolveVersionableChange(selection, page, shell, getOperationRunner());
	}

}
