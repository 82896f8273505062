package com.ibm.team.filesystem.ide.ui.internal.actions.port;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.OperationFactory;
import com.ibm.team.filesystem.client.operations.IUpdateCurrentPatchOperation;
import com.ibm.team.filesystem.client.operations.UpdateCurrentPatchDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action that undoes or marks as unresolved the selected change detail nodes, grouping them so
 * each workspace and component gets one update operation.
 */
public class UndoChangeDetailAction extends AbstractUndoPortChangeAction {
	
	/**
	 * True only for a non-empty structured selection in which every element is an
	 * AbstractChangeDetailNode that is resolved; any other element or an unresolved node disables
	 * the action.
	 */
	public static boolean isValidSelection(ISelection selection) {
		boolean isValid = false;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			if (ss.size() > 0) {
				boolean allValidObjects = true;
				for (Object object: ss.toList()) {
					if (object instanceof AbstractChangeDetailNode) {
						AbstractChangeDetailNode node = (AbstractChangeDetailNode) object;
						if (!node.isResolved()) {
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
	 * @param selection the selection to undo the changes for
	 * @param shell the shell to open any dialogs on
	 * @param runner the operation runner on which to run the undo operation
	 */
	public static void undoChangeDetail(
			IStructuredSelection selection, 
			Shell shell, 
			IOperationRunner runner) {
		
		// Elements that are not AbstractChangeDetailNode are silently dropped here, so a mixed
		// selection still proceeds with the matching nodes only.
		List<AbstractChangeDetailNode> allAbstractChangeDetailNodes = new ArrayList<AbstractChangeDetailNode>(selection.size());
		for (Object object: selection.toList()) {
			if (object instanceof AbstractChangeDetailNode) {
				AbstractChangeDetailNode node = (AbstractChangeDetailNode) object;
				allAbstractChangeDetailNodes.add(node);
			}
		}
		
		// Check that this selection container any nodes which are successfully added (and valid) for the undo command execution
		if (allAbstractChangeDetailNodes.size() > 0) {
			// Prompt if for undo confirmation: Can just remove the selected item (mark as unresolved), or
			// Change the file state itself on disk (undo the change)
			UndoPortChangeDialog dialog = new UndoPortChangeDialog(shell, MarkChangeDetailAsUnresolvedAction.isValidSelection(selection));

			// 0 undoes the changes, 2 marks them as unresolved
			int userSelection = dialog.open();
			// Any result other than 1 proceeds, so results besides 0 and 2 also enqueue a job
			// whose inner calls then do nothing; compare the isValidResult check in
			// UndoVersionableChangeAction.
			if (userSelection != 1) {
				//Organize all of the entries into a map of handles
				//First key is repository handle
				//Second key is workspace UUID
				//Third key is component UUID
				//Final list of key is all of the change detail nodes
				Map<ITeamRepository, Map<UUID, Map<UUID, List<AbstractChangeDetailNode>>>> changeDetailNodeMap = new HashMap<ITeamRepository, Map<UUID, Map<UUID, List<AbstractChangeDetailNode>>>>();
				// Each node is filed under repository, then workspace item id, then component item
				// id, so nodes sharing a workspace and component end up in one list and are
				// handled by one operation.
				for (AbstractChangeDetailNode changeDetailNode: allAbstractChangeDetailNodes) {
					ITeamRepository repo = changeDetailNode.getRepository();
					UUID workspaceUUID = changeDetailNode.getWorkspaceConnection().getResolvedWorkspace().getItemId();
					UUID componentUUID = changeDetailNode.getComponent().getItemId();
					// Missing levels are created on demand and written back with put below, so the
					// first node for a new repository, workspace or component creates its whole
					// branch.
					Map<UUID, Map<UUID, List<AbstractChangeDetailNode>>> workspaceToComponentMap = changeDetailNodeMap.get(repo);
					if (workspaceToComponentMap == null) {
						workspaceToComponentMap = new HashMap<UUID, Map<UUID,List<AbstractChangeDetailNode>>>();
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
				
				// Any choice other than 0 is labelled as mark as unresolved.
				String jobName = (userSelection == 0) ? getUndoJobName() : getMarkAsUnresolvedJobName();
				// The repository set is the key set of the grouped map, so the job covers exactly
				// the repositories of the selected nodes.
				runner.enqueue(jobName, new RepositoryOperation(changeDetailNodeMap.keySet()) {

					public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException ,OperationFailedException {
						//	First key is repository handle
						//	Second key is workspace UUID
						//	Third key is component UUID
						//	Final list of key is all of the change detail nodes
						for (Map.Entry<ITeamRepository, Map<UUID, Map<UUID, List<AbstractChangeDetailNode>>>> repoToWorkspaceMapEntry : changeDetailNodeMap.entrySet()) {
							for (Map.Entry<UUID, Map<UUID, List<AbstractChangeDetailNode>>> workspaceToComponentMap : repoToWorkspaceMapEntry.getValue().entrySet()) {
								for (Map.Entry<UUID, List<AbstractChangeDetailNode>> componentToVersionableChangesMap : workspaceToComponentMap.getValue().entrySet()) {
									List<AbstractChangeDetailNode> changeDetailNodes = componentToVersionableChangesMap.getValue();
									if (changeDetailNodes.size() > 0) {
										// Every node in this list shares workspace and component
										// by construction of the map, so the first node supplies
										// the context for all of them.
										IWorkspaceConnection workspaceConnection = changeDetailNodes.get(0).getWorkspaceConnection();
										IComponentHandle componentHandle = changeDetailNodes.get(0).getComponent();
										
										// A fresh dilemma handler and operation are created per
										// component group, and the operation is run once after all
										// of the group's nodes are queued.
										UpdateCurrentPatchDilemmaHandler dilemmaHandler = getUpdateCurrentPortDilemmaHandler(shell);
										IUpdateCurrentPatchOperation op = OperationFactory.getInstance().getUpdateCurrentPortOperation(dilemmaHandler);
										op.setContext(workspaceConnection, componentHandle);
										for (AbstractChangeDetailNode node: changeDetailNodes) {
											// Nodes with no parent versionable node are skipped,
											// since the change is addressed through its
											// versionable.
											VersionableChangeNode versionableChangeNode = node.getParentNode();
											if (versionableChangeNode != null) {
												IVersionableHandle versionable = versionableChangeNode.getVersionable();
												if (userSelection == 0) {
													// Only this node's own change detail id is passed,
													// so other changes on the same versionable stay
													// untouched.
													op.undoChanges(versionable, Collections.singleton(node.getChangeDetail().getId()), true);
												} else if (userSelection == 2) {
													op.markAsUnresolved(versionable, Collections.singleton(node.getChangeDetail().getId()));
												}
											}
										}
										op.run(monitor);
									}
								}
							}
						}
					}
				});  
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		// Enablement follows the same rule as isValidSelection.
		action.setEnabled(isValidSelection(selection));
	}

	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		undoChangeDetail(selection, shell, getOperationRunner());
	}
}
