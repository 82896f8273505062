package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.OperationFactory;
import com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentChangeDetailNode;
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
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableChange;

import java.util.ArrayList;
import java.util.Collections;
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
 * Action to automatically resolve conflicts for port change detail nodes
 *
 */
public class AutoResolveChangeDetailAction extends AbstractAutoResolvePortChangeAction {

	/**
	 * Checks if an ISelection represents a valid selection for auto-resolving conflicts
	 * for port change detail nodes
	 *
	 * @param selection ISelection to check
	 * @return whether the ISelection represents a valid selection
	 */
	public static boolean isValidSelection(ISelection selection) {
		// The selection is valid only if it is non-empty, every element is a change detail node,
		// and none is already resolved. One unresolvable element disables the whole selection.
		boolean isValid = false;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection)selection;

			if (ss.size() > 0) {
				boolean allValidObjects = true;
				for (Object object : ss.toList()) {
					if (object instanceof AbstractChangeDetailNode) {
						AbstractChangeDetailNode node = (AbstractChangeDetailNode)object;
						if (node.isResolved()) {
							allValidObjects = false;
							break;
						}
					} else {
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
	 * Autoresolve change detail nodes against a Current port
	 *
	 * @param selection to find change detail nodes for
	 * @param page Workbench page for compare editor
	 * @param shell Shell for dialogs
	 * @param runner operation runner
	 */
	public static void autoResolveChangeDetail(IStructuredSelection selection, final IWorkbenchPage page, final Shell shell, IOperationRunner runner) {

		// The sets drop duplicate selections, so each node is auto-resolved at most once.
		final Set<AbstractChangeDetailNode> allAbstractChangeDetailNodes = new HashSet<AbstractChangeDetailNode>(selection.size());
		final Set<ContentChangeDetailNode> contentChangeDetailNodes = new HashSet<ContentChangeDetailNode>();
		for (Object object: selection.toList()) {
			if (object instanceof AbstractChangeDetailNode) {
				allAbstractChangeDetailNodes.add((AbstractChangeDetailNode) object);
			}
			// This check is not an else: a content detail node lands in both sets, because its
			// editors need saving and it also has to be resolved.
			if (object instanceof ContentChangeDetailNode) {
				contentChangeDetailNodes.add((ContentChangeDetailNode) object);
			}
		}

		// If the selection holds no change detail nodes, no job is queued.
		if (allAbstractChangeDetailNodes.size() > 0) {
			// Nodes are grouped by repository, then workspace item ID, then component item ID.
			// This yields one update operation per workspace/component pair.
			final Map<ITeamRepository, Map<UUID, Map<UUID, List<AbstractChangeDetailNode>>>> changeDetailNodeMap =
					new HashMap<ITeamRepository, Map<UUID, Map<UUID, List<AbstractChangeDetailNode>>>>();

			for (AbstractChangeDetailNode changeDetailNode : allAbstractChangeDetailNodes) {
				ITeamRepository repo = changeDetailNode.getRepository();
				UUID workspaceUUID = changeDetailNode.getWorkspaceConnection().getResolvedWorkspace().getItemId();
				UUID componentUUID = changeDetailNode.getComponent().getItemId();

				Map<UUID, Map<UUID, List<AbstractChangeDetailNode>>> workspaceToComponentMap = changeDetailNodeMap.get(repo);
				// Missing inner maps and lists are created here and stored by the put calls at the
				// end of the loop. Re-putting an existing entry changes nothing.
				if (workspaceToComponentMap == null) {
					workspaceToComponentMap = new HashMap<UUID, Map<UUID, List<AbstractChangeDetailNode>>>();
				}

				Map<UUID, List<AbstractChangeDetailNode>> componentToPortMap = workspaceToComponentMap.get(workspaceUUID);
				if (componentToPortMap == null) {
					componentToPortMap = new HashMap<UUID, List<AbstractChangeDetailNode>>();
				}

				List<AbstractChangeDetailNode> changeDetailNodes = componentToPortMap.get(componentUUID);
				if (changeDetailNodes == null) {
					changeDetailNodes = new ArrayList<AbstractChangeDetailNode>();
				}

				changeDetailNodes.add(changeDetailNode);
				componentToPortMap.put(componentUUID, changeDetailNodes);
				workspaceToComponentMap.put(workspaceUUID, componentToPortMap);
				changeDetailNodeMap.put(repo, workspaceToComponentMap);
			}

			final String jobName = Messages.AutoResolveChangeDetailAction_JOB_NAME;
			final UpdateCurrentPatchDilemmaHandler dilemmaHandler = getUpdateCurrentPortDilemmaHandler(shell);

			runner.enqueue(jobName, new RepositoryOperation(changeDetailNodeMap.keySet()) {
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {

					int size = allAbstractChangeDetailNodes.size();
					// The budget is 10 units per node plus 1 per content node. However, op.run
					// consumes 10 per component group, not per node. Example: 3 nodes in one
					// component, 2 of them content nodes, gives a total of 32. Saving uses 2 and
					// the operation uses 10; progress.done() covers the remaining 20.
					SubMonitor progress = SubMonitor.convert(monitor, size * 10 + contentChangeDetailNodes.size());

					// Compare editors for the affected versionables are saved before the current
					// port is changed.
					for (ContentChangeDetailNode contentChangeDetailNode : contentChangeDetailNodes) {
						OpenVersionableChangeInCompareEditorAction.saveOpenCompareEditors(contentChangeDetailNode.getParentNode(), page, shell, progress.newChild(1));
					}

					// Keep track of those VCNs for which we want to close any open compare editors
					List<VersionableChangeNode> compareEditorsToClose = new ArrayList<VersionableChangeNode>();

					// Keep track of if there is at least one change detail that failed to resolve
					boolean failedToResolve = false;

					for (Map.Entry<ITeamRepository, Map<UUID, Map<UUID, List<AbstractChangeDetailNode>>>> repoToWorkspaceMapEntry : changeDetailNodeMap.entrySet()) {
						for (Map.Entry<UUID, Map<UUID, List<AbstractChangeDetailNode>>> workspaceToComponentMap : repoToWorkspaceMapEntry.getValue().entrySet()) {
							for (Map.Entry<UUID, List<AbstractChangeDetailNode>> componentToVersionableChangesMap : workspaceToComponentMap.getValue().entrySet()) {
								List<AbstractChangeDetailNode> changeDetailNodes = componentToVersionableChangesMap.getValue();
								if (changeDetailNodes.size() > 0) {
									// Get the workspace connection and component from the first change detail
									IWorkspaceConnection workspaceConnection = changeDetailNodes.get(0).getWorkspaceConnection();
									IComponentHandle componentHandle = changeDetailNodes.get(0).getComponent();

									// Create the operation to update the Current port, and set the workspace connection and component
									IUpdateCurrentPatchOperation op = OperationFactory.getInstance().getUpdateCurrentPortOperation(dilemmaHandler);
									op.setContext(workspaceConnection, componentHandle);

									// Add all the change detail nodes we want to attempt to auto-resolve to the operation
									for (AbstractChangeDetailNode node : changeDetailNodes) {
										// Each node contributes only its own change detail ID, so
										// sibling details of the same versionable are not
										// auto-resolved unless they were selected.
										op.autoResolve(node.getParentNode().getVersionable(), Collections.singleton(node.getChangeDetail().getId()), true);
									}

									// Run the operation
									op.run(progress.newChild(10));

									// Check what changes were resolved by the operation, and keep track of any VCNs to close
									// compare editors for and if any change detail failed to resolve
									ICurrentPatch currentPort = workspaceConnection.getCurrentPatch(componentHandle);
									// With no current port, nothing is closed and no failure is
									// reported for this group.
									if (currentPort != null) {
										for (AbstractChangeDetailNode node : changeDetailNodes) {
											// Only content detail nodes are checked, so other
											// detail kinds never close editors or count as
											// failures.
											if (!(node instanceof ContentChangeDetailNode)) {
												continue;
											}

											VersionableChangeNode versionableChangeNode = node.getParentNode();
											if (versionableChangeNode != null) {
												IVersionableChange versionableChange = currentPort.getVersionableChange(versionableChangeNode.getVersionableChange().getId());
												if (versionableChange != null) {
													IChangeDetail changeDetail = versionableChange.getChangeDetail(node.getChangeDetailID());
													// A detail missing from the updated port counts as
													// neither resolved nor failed.
													if (changeDetail != null) {
														if (changeDetail.isResolved()) {
															// A versionable can be added more than once when
															// several of its details resolved.
															compareEditorsToClose.add(versionableChangeNode);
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
						}
					}

					// Close any non-dirty compare editors for VCNs that had their change details resolved
					OpenVersionableChangeInCompareEditorAction.closeNonDirtyCompareEditors(compareEditorsToClose, page, shell);

					// A single prompt covers every failed detail across all groups.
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
		// Enablement is decided entirely by isValidSelection, overriding whatever the base class
		// set.
		action.setEnabled(isValidSelection(selection));
	}

	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		autoResolveChangeDetail(selection, page, shell, getOperationRunner());
	}
}
